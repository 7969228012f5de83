// Stand-in for Realm (io.realm), part of the in-memory store in Realm.java; see README.
package io.realm;

public class RealmConfiguration {

    public static class Builder {
        /**
         * Builds a configuration with no settings, unlike Realm's, which holds them.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
