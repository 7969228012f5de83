// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
