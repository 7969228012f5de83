// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

import java.util.ArrayList;

/** An ordered list of stored objects, held by a field of another stored object. */
public class RealmList<E> extends ArrayList<E> {
}
