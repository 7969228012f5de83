/*
 * Binds a notification's messages to list rows, choosing text or image by message type and showing
 * the date in each row.
 */
package com.mivodor.mobile.android.db;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.mivodor.mobile.android.R;

import io.realm.RealmBaseAdapter;
import io.realm.RealmList;

import java.io.File;

/**
 * One row per message of a notification: photo and video messages show their stored image (their
 * text is its path), the others their text; each with its date.
 */
public class MessageListAdapter extends RealmBaseAdapter<MessageObject> implements ListAdapter {

    private Context context;

    /**
     * The base adapter holds the list and answers getItem and the row count from it.
     */
    public MessageListAdapter(Context context, RealmList<MessageObject> messages) {
        super(messages);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.listview_item_message, parent, false);
        }

        MessageObject message = getItem(position);
        TextView textView = convertView.findViewById(R.id.messageText);
        ImageView imageView = convertView.findViewById(R.id.messageImage);

        // The type is stored as an int and compared with each enum constant's value; only PHOTO
        // and VIDEO count as images.
        boolean image = message.getType() == MessageObject.Type.PHOTO.getValue()
                || message.getType() == MessageObject.Type.VIDEO.getValue();
        // Both views are set every time because rows are recycled: a row last used for an image
        // must hide that image again when it shows text.
        textView.setVisibility(image ? View.GONE : View.VISIBLE);
        imageView.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image) {
            // For images, the text field holds a local file path that Picasso reads from.
            Picasso.with(context).load(new File(message.getText())).into(imageView);
        } else {
            textView.setText(message.getText());
        }
        ((TextView) convertView.findViewById(R.id.messageDate)).setText(message.getDate().toString());

        return convertView;
    }
}
