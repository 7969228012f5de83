/*
 * Feeds a list view from a live RealmResults of notifications, inflating one row layout per item.
 * Each row is filled with an icon from a local file, the title, the body, the sent date and three
 * status markers. Rows for missing items or items without an account are hidden rather than drawn.
 */
package com.mivodor.mobile.android.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.mivodor.mobile.android.R;

import io.realm.RealmBaseAdapter;
import io.realm.RealmResults;

import java.io.File;
import java.util.Date;

public class NotificationListAdapter extends RealmBaseAdapter<NotificationObject> implements ListAdapter {

    private final String TAG = "NotificationListAdapter";
    private Context context;

    /**
     * The context must be an Activity, because getView casts it to reach the layout inflater.
     */
    public NotificationListAdapter(Context context,
                            RealmResults<NotificationObject> realmResults,
                            boolean automaticUpdate) {
        super(realmResults);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and only when none is given is a fresh one inflated.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.listview_item_notification, parent, false);

        }

        final NotificationObject notificationObject = getItem(position);

        // Detect an error in the model and don't display any notification: the row is hidden
        if (notificationObject == null || notificationObject.getAccount() == null) {
            convertView.setVisibility(View.GONE);
            return convertView;
        }
        // Reset explicitly, because a recycled row may have been hidden for an earlier bad item.
        convertView.setVisibility(View.VISIBLE);


        Crashlytics.log(Log.INFO, TAG, "Showing: " + notificationObject.getTitle() + " - " + notificationObject.getDescription() + " - " + notificationObject.getBody() + " - " + notificationObject.getIconFilePath() + " - " + notificationObject.getDateSent() + " - " + notificationObject.isViewed() + ", " + notificationObject.isConfirmed() + ", " + notificationObject.isReplied());

        ImageView iconImageView = convertView.findViewById(R.id.icon);
        String iconFilePath = notificationObject.getIconFilePath();
        // The null check keeps new File from receiving a null path.
        Picasso.with(context).load(iconFilePath == null ? null : new File(iconFilePath)).into(iconImageView);

        TextView titleTextView = convertView.findViewById(R.id.title);
        titleTextView.setText(notificationObject.getTitle());

        TextView descTextView = convertView.findViewById(R.id.description);
        // The description view shows the body field, not getDescription.
        descTextView.setText(notificationObject.getBody());

        Date date = notificationObject.getDateSent();
        TextView dateTextView = convertView.findViewById(R.id.date);
        // Date.toString uses the device's default time zone. A null date shows as empty.
        dateTextView.setText(date == null ? "" : date.toString());

        final ImageView statusUnread = convertView.findViewById(R.id.statusUnread);
        final ImageView statusConfirmed = convertView.findViewById(R.id.statusConfirmed);
        final ImageView statusReplied = convertView.findViewById(R.id.statusReplied);

        // The unread marker shows until the item is viewed. INVISIBLE rather than GONE keeps each
        // icon's space, so the row layout does not shift.
        statusUnread.setVisibility(notificationObject.isViewed() ? View.INVISIBLE : View.VISIBLE);
        statusConfirmed.setVisibility(notificationObject.isConfirmed() ? View.VISIBLE : View.INVISIBLE);
        statusReplied.setVisibility(notificationObject.isReplied() ? View.VISIBLE : View.INVISIBLE);

        return convertView;

    }
}
