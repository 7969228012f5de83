// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/** Live results: each read runs the query again, so they follow the store. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.run().get(index);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    @Override
    public Iterator<E> iterator() {
        return query.run().iterator();
    }
}
