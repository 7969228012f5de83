// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
