/*
 * Deletes the stored messages that are marked deleted, using its own Realm instance and a single
 * transaction.
 */
package com.mivodor.mobile.android.db;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class MessageHelpers {

    private final static String TAG = "MessageHelpers";

    /**
     * Removes the messages marked deleted from the database, as NotificationHelpers.removeAllDeleted
     * does for notifications.
     */
    public static void removeAllDeleted(Context context) {
        Realm realm = shared.getSafeInstance(context);
        RealmResults<MessageObject> allDeletedMessages = realm.where(MessageObject.class).equalTo("isDeleted", true).findAll();
        // Copied into a plain list so the loop walks a fixed set while rows are deleted from the
        // database.
        List<MessageObject> deletedMessages = new ArrayList<MessageObject>(allDeletedMessages);

        realm.beginTransaction();
        for (MessageObject message : deletedMessages) {
            // The text is logged before the delete, because a deleted object can no longer be
            // read.
            Crashlytics.log(Log.INFO, TAG, "Removing message: " + message.getText());
            message.deleteFromRealm();
        }
        realm.commitTransaction();
        realm.close();
    }
}
