/*
 * Opens the default Realm, and if its schema needs migration, deletes the database and opens it
 * again empty.
 */
package com.mivodor.mobile.android.db;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmMigrationNeededException;

public class shared {

    public static Realm getSafeInstance(Context context)
    {
        Realm realm = null;
        try
        {
            realm = Realm.getDefaultInstance();

        }
        catch(RealmMigrationNeededException e)
        {
            try {
                // Deletes the file of a configuration built with the builder's defaults, which
                // discards all stored records instead of migrating them.
                Realm.deleteRealm(new RealmConfiguration.Builder().build());
                //Realm file has been deleted.
                realm = Realm.getDefaultInstance();
            } catch (Exception ex){
                throw ex;
            }
        }
        return realm;
    }
}
