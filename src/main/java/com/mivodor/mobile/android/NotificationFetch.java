package com.mivodor.mobile.android;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.shared;

import io.realm.Realm;

import java.util.Map;

/**
 * Downloads the notification named in a push payload; returns the notification ID on success and
 * null on any failure.
 */
public class NotificationFetch extends AsyncTask<Map<String, String>, Void, String> {

    private final String TAG = "NotificationFetch";

    private Context context;
    private Location location;

    public NotificationFetch(Context ctx, Location location) {
        this.context = ctx;
        this.location = location;
    }

    /**
     * Only the first payload map is used.
     */
    protected String doInBackground(Map<String, String>... payload) {
        return fetch(payload[0]);
    }

    /**
     * Can be called directly, as PushListenerService does, which runs the download on the caller's
     * thread and skips onPostExecute.
     */
    public String fetch(Map<String, String> payload) {

        String notification_id = payload.get("ID");
        String acctID = payload.get("acctID"); //this can be null if a local notification is generated.

        String ret = notification_id;

        Realm realm = shared.getSafeInstance(this.context);

        int accountID = 0;

        // A payload with no acctID falls back to the first registered account; if none exists
        // accountID stays 0 and is left to validAccount to reject.
        if (acctID == null) {
            //Plan B ... if they don't send me an accountID, then I'll grab the first registered account.
            AccountObject acct = realm.where(AccountObject.class).equalTo("registered", true).findFirst();
            if (acct != null)
                accountID = acct.getId();
        } else {
            // A non-numeric acctID throws NumberFormatException, which is not caught here.
            accountID = Integer.parseInt(acctID);
        }

        //check to see if the account is valid.
        if (!AccountHelpers.validAccount(accountID)) {
            Crashlytics.log(Log.ERROR, TAG, "Notification for non-existant account: " + notification_id);
            // The Realm must be closed on every return path, including both early exits.
            realm.close();
            return null;
        }

        //report that the push was received, then download the notification
        DeviceEventProcessor.receivedPush(notification_id, this.context, this.location, null);

        Crashlytics.log(Log.INFO, TAG, "Starting downloading notification");
        if (!NotificationHelpers.downloadNotification(this.context, realm, accountID, notification_id, this.location)) {
            Crashlytics.log(Log.ERROR, TAG, "Unable to download notification: " + notification_id);
            ret = null;
            realm.close();
            return ret;
        }
        Crashlytics.log(Log.INFO, TAG, "Finished downloading notification");
        realm.close();

        return ret;
    }

    @Override
    protected void onPostExecute(String s) {
        // Posts the downloaded notification's ID on the application event bus; a failed fetch (null)
        // posts nothing. The cast assumes the application class is SAApplication.
        SAApplication app = (SAApplication)this.context.getApplicationContext ();
        if (s != null) app.getBus().post(s);
    }

}
