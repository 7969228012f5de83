/*
 * Binds each stored account to a list row showing its company name and icon, drawing rows from a
 * RealmResults held by the base adapter.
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
import io.realm.RealmResults;

/**
 * One row per account, with its company name and icon.
 */
public class AccountListAdapter extends RealmBaseAdapter<AccountObject> implements ListAdapter {

    private Context context;
    private int layout;

    /**
     * The results go to the base adapter, which supplies getItem and the row count.
     */
    public AccountListAdapter(Context context, int layout,
                              RealmResults<AccountObject> realmResults,
                              boolean automaticUpdate) {
        super(realmResults);
        this.context = context;
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated only when there is no recycled one to reuse; context must be an
            // Activity for this cast.
            convertView = ((Activity) context).getLayoutInflater().inflate(layout, parent, false);
        }

        AccountObject account = getItem(position);

        ((TextView) convertView.findViewById(R.id.companyName)).setText(account.getCompanyName());
        // Picasso fetches the icon from its address and sets it into the image view once loaded.
        Picasso.with(context).load(account.getIconAddress()).into((ImageView) convertView.findViewById(R.id.companyIcon));

        return convertView;
    }
}
