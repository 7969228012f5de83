// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

import android.widget.BaseAdapter;

import java.util.List;

/** A BaseAdapter over an ordered collection of stored objects (results or a list). */
public abstract class RealmBaseAdapter<T> extends BaseAdapter {

    protected final List<T> adapterData;

    /**
     * Unlike Realm, this never calls notifyDataSetChanged when the data changes.
     */
    public RealmBaseAdapter(List<T> data) {
        this.adapterData = data;
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
