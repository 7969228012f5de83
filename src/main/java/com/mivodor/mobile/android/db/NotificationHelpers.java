/*
 * Static helpers that take a notification through its lifecycle. A download fetches a zipped
 * package from the account's base address and unpacks it under the app's files directory. It then
 * reads the package's .meta JSON and stores a NotificationObject together with a first RECEIVED
 * MessageObject. Deletion is soft: it marks rows isDeleted and removes the unpacked folder on a
 * background thread, and removeAllDeleted later purges the marked rows. expireMessages chains
 * these steps: it collects IDs by age and count rules, soft-deletes them, then purges. Realm
 * writes run inside begin/commit on either the caller's Realm or one opened through
 * shared.getSafeInstance.
 */
package com.mivodor.mobile.android.db;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.DeviceEventProcessor;
import com.mivodor.mobile.android.mssm.GetWelcomeResponse;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class NotificationHelpers {

    private final static String TAG = "NotificationHelpers";

    /**
     * Matches on the instanceID field and returns findFirst's null when nothing matches, which
     * downloadNotification reads as "not downloaded yet".
     */
    public static NotificationObject getNotification(Realm realm, String notificationInstanceID) {
        return realm.where(NotificationObject.class).equalTo("instanceID", notificationInstanceID).findFirst();
    }

    /**
     * Returns true when the notification already exists or was fully stored. Any exception,
     * including a missing account, unreachable URL or malformed meta JSON, is logged and returns
     * false.
     */
    public static boolean downloadNotification(Context context, Realm realm, int accountID, String notificationInstanceID, Location location) {
        boolean result = false;

        NotificationObject existingNotification = getNotification(realm, notificationInstanceID);
        if (existingNotification != null) {
            Crashlytics.log(Log.INFO, TAG, "NotificationObject already downloaded: " + notificationInstanceID);
            return true;
        }

        try {
            AccountObject account = AccountHelpers.getAccount(realm, accountID);
            // A base address B and ID X give the URL B/X.saa, and the same name is used for the
            // local zip file.
            String notificationURL = account.getBaseAddress() + "/" + notificationInstanceID + ".saa";
            Crashlytics.log(Log.INFO, TAG, "downloading notificationObject at URL: " + notificationURL );
            URL aURL = new URL(notificationURL);
            InputStream is = aURL.openStream();
            // The zip is written to the files directory root and deleted after unpacking, before
            // the commit.
            String zipFilePath = context.getFilesDir().getAbsoluteFile() + File.separator + notificationInstanceID + ".saa";
            FileOutputStream outputStream = new FileOutputStream(zipFilePath);
            byte[] buffer = new byte[8192];
            int length;

            while ((length = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.close();
            is.close();

            // Now unzip file into proper context
            String basePath = context.getFilesDir().getAbsolutePath() + File.separator + notificationInstanceID + File.separator;
            NotificationHelpers.unZip(zipFilePath, basePath);
            // The package must contain X.meta at its root. unZip only logs its own failures, so a
            // bad archive shows up here as a FileNotFoundException and the method returns false.
            String metaFilePath = basePath + notificationInstanceID + ".meta";


            FileInputStream metaInputStream = new FileInputStream(metaFilePath);
            JSONObject notificationJSON = new JSONObject(new JSONTokener(convertStreamToString(metaInputStream)));
            metaInputStream.close();

            String htmlFilePath = basePath + notificationInstanceID + ".htm";
            // The icon and audio file names come from the meta JSON and are relative to basePath.
            // A missing key throws JSONException and aborts the download before any write starts.
            String iconFilePath = basePath + notificationJSON.getString("icon");
            String audioFilePath = basePath + notificationJSON.getString("audio");

            // The write starts only now, so the download does not hold up other writers.
            realm.beginTransaction();
            // The instance ID is the primary key, and the early return above keeps this from
            // meeting an existing key.
            NotificationObject notificationObject = realm.createObject(NotificationObject.class, notificationInstanceID);
            notificationObject.setAccount(account);
            notificationObject.setAccountID(account.getId());
            notificationObject.setIsDeleted(false);
            notificationObject.setHtmlFilePath(htmlFilePath);
            notificationObject.setIconFilePath(iconFilePath);
            notificationObject.setAudioFilePath(audioFilePath);
            notificationObject.setIsMsgTrackingRequired(notificationJSON.getBoolean("MsgTracking"));
            notificationObject.setIsAckRequired(notificationJSON.getBoolean("ACKReq"));

            // Linking into the account's list happens in the same transaction, so a failure later
            // on rolls the link back too.
            account.getNotifications().add(notificationObject);

            Crashlytics.log(Log.INFO, TAG, "notificationJSON: " + notificationJSON.toString());

            // The "body" key separates the two package formats. Without it, all four text fields
            // get the upgrade notice and the sent date becomes now.
            if (notificationJSON.has("body")) {
                notificationObject.setBody(notificationJSON.getString("body"));
                notificationObject.setTitle(notificationJSON.getString("title"));
                notificationObject.setDescription(notificationJSON.getString("description"));
                notificationObject.setPrompt(notificationJSON.getString("prompt"));

                // Expects text like yyyy-MM-ddTHH:mm:ss.SSSZ, with the Z taken as a literal and
                // the time read as GMT. A ParseException cancels the whole transaction.
                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
                isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                Date sentDate = isoFormat.parse(notificationJSON.getString("sentDate"));
                Log.i(TAG, "Parsed date: " + sentDate);
                notificationObject.setDateSent(sentDate);
            } else {
                notificationObject.setBody("Mobile Notifier Upgrade Required");
                notificationObject.setTitle("Mobile Notifier Upgrade Required");
                notificationObject.setDescription("Mobile Notifier Upgrade Required");
                notificationObject.setPrompt("Mobile Notifier Upgrade Required");
                notificationObject.setDateSent(new Date());
            }

            notificationObject.setDateReceived(new Date());

            // Every stored notification starts with exactly one RECEIVED message.
            MessageObject messageObject = realm.createObject(MessageObject.class);
            messageObject.setText("Message Received");
            messageObject.setType(MessageObject.Type.RECEIVED.getValue());
            messageObject.setNotification(notificationObject);
            messageObject.setDate(new Date());
            notificationObject.getMessages().add(messageObject);

            File zipFile = new File(zipFilePath);
            zipFile.delete();

            // Reported before the commit: if this call throws, the catch cancels the transaction
            // and nothing is stored, though the zip is already deleted.
            DeviceEventProcessor.msgDownloaded(notificationInstanceID, context, location, null);

            realm.commitTransaction();
            result = true;

        } catch(Exception ex) {
            // The failure may come before beginTransaction, during download or unzip, so the
            // cancel is only done when a transaction is open.
            if (realm.isInTransaction()) realm.cancelTransaction();
            Crashlytics.log(Log.ERROR, TAG, "Exception downloading instanceID: " + notificationInstanceID + "\n" + Log.getStackTraceString(ex));
            Crashlytics.logException(ex);
            result = false;
        }

        return result;
    }

    /**
     * The \A delimiter matches only at the start of input, so the single token is the whole
     * stream. An empty stream yields "".
     */
    public static String convertStreamToString(java.io.InputStream is) {
        java.util.Scanner s = new java.util.Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * The Toast is posted to the main looper's Handler, so this can be called from a background
     * thread.
     */
    private static void postMessageToUIThread(final Context context) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Your Syn-Apps account is not setup correctly.  Please contact an administrator", Toast.LENGTH_LONG).show();
            }
        };

// Pass in a handler to attach it to the main thread
        final Looper mainLooper = Looper.getMainLooper();
        final Handler handler = new Handler(mainLooper);

        handler.post(myRunnable);
    }

    /**
     * Extracts every entry under location, creating folders as needed. Exceptions are logged and
     * not rethrown, so callers see a failure only through missing files.
     */
    private static void unZip(String zipFile, String location) {
        try {
            File f = new File(location);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                Log.v(TAG, "Unzipping " + ze.getName());

                // Entries whose resolved path leaves location, such as a name containing "../",
                // are skipped rather than written.
                if (!isWithinDirectory(f, new File(location + ze.getName()))) {
                    Crashlytics.log(Log.INFO, TAG, "Skipping zip entry outside target folder: " + ze.getName());
                    continue;
                }

                if(ze.isDirectory()) {
                    File unzipFile = new File(location + ze.getName());
                    if(!unzipFile.isDirectory()) {
                        unzipFile.mkdirs();
                    }
                }
                else {
                    String path = location + ze.getName();
                    File unzipFile = new File(path);

                    // Create missing folders if necessary
                    File parentDir = unzipFile.getParentFile();
                    // File entries may arrive without a directory entry for their folder, so the
                    // parent chain is created first.
                    parentDir.mkdirs();

                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    byte[] buffer = new byte[1000000];
                    int length;
                    while ( (length = zin.read(buffer)) != -1) {
                        fout.write(buffer, 0, length);
                    }
                    fout.close();
                    // Ends the current entry so that getNextEntry moves on to the next one.
                    zin.closeEntry();
                }
            }
            zin.close();
        } catch (Exception e) {
            Crashlytics.log(Log.INFO, TAG, "Exception occurred unzipping file:" + Log.getStackTraceString(e));
            Crashlytics.logException(e);
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator suffix stops a
     * sibling from matching: with base /f/abc, the target /f/abc2/x fails, but /f/abc/x passes.
     */
    private static boolean isWithinDirectory(File baseDir, File target) throws java.io.IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Soft delete. The folder removal runs on its own thread while the event report and the
     * isDeleted marking go ahead. If no row matches the ID, the files and the event are still
     * handled.
     */
    public static void deleteNotification(final Context context, Realm realm, final String notificationInstanceID, Location location) {
        Thread clean = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String basePath = context.getFilesDir().getAbsolutePath() + File.separator + notificationInstanceID + File.separator;

                    File file = new File(basePath);

                    deleteDirectory(file);
                    file.delete();
                } catch (Exception ex) {
                    Crashlytics.log(Log.INFO, TAG, "Exception occurred deleting notification:" + Log.getStackTraceString(ex));
                    Crashlytics.logException(ex);
                }
            }
        });

        // A daemon thread, so a pending cleanup does not keep the process alive.
        clean.setDaemon(true);
        clean.start();

        DeviceEventProcessor.msgDeleted(notificationInstanceID, context, location, null);

        NotificationObject notificationObject = getNotification(realm, notificationInstanceID);
        if (notificationObject != null) {
            // The notification and all of its messages are marked in one transaction. The rows
            // stay until removeAllDeleted.
            realm.beginTransaction();

            // Set all the messages to be deleted as well.
            for(MessageObject message : notificationObject.getMessages()) {
                message.setIsDeleted(true);
            }

            notificationObject.setIsDeleted(true);

            realm.commitTransaction();
        }
    }

    /**
     * Soft-deletes each of the account's notifications, then empties the account's list. Each
     * notification object stays as an isDeleted row.
     */
    public static void deleteNotifications(final Context context, Realm realm, AccountObject account, Location location) {
        // IDs are collected first so that the deletion loop does not walk the account's live list
        // while each call commits its own transaction.
        List<String> notificationInstanceIDs = new ArrayList<String>();
        for(NotificationObject notification : account.getNotifications())
            notificationInstanceIDs.add(notification.getInstanceID());

        for(String instanceID : notificationInstanceIDs) {
            deleteNotification(context, realm, instanceID, location);
        }

        realm.beginTransaction();

        if (account.getNotifications() != null)
            account.getNotifications().clear();

        realm.commitTransaction();


    }

    /**
     * Depth-first: children are removed before the directory that holds them, and the given path
     * is deleted last.
     */
    private static void deleteDirectory(File path) {
        if( path!=null && path.isDirectory())
        {
            File[] files = path.listFiles();
            for( File file : files )
            {
                deleteDirectory(file);
            }
        }
        path.delete();

    }

    /**
     * Downloads only when the result reads SUCCESS, in any letter case. Each GUID goes through
     * downloadNotification, whose false return is ignored, so one failure does not stop the rest.
     */
    public static void downloadWelcomeMessages(Context context, String accountID, Location location) {
        GetWelcomeResponse response = MSSMAdapter.getWelcomeMessages(accountID);
        if (response.getResult().equalsIgnoreCase("SUCCESS")) {
             Realm realm = shared.getSafeInstance(context);
             AccountObject account = AccountHelpers.getAccount(realm, accountID);
             for(String messageGUID : response.getMessageGuids()) {
                 Crashlytics.log(Log.INFO, TAG,"Starting downloading notification: " + messageGUID);
                 NotificationHelpers.downloadNotification(context, realm, account.getId(), messageGUID, location);
                 Crashlytics.log(Log.INFO, TAG, "Finished downloading notification " + messageGUID);
             }

            // This Realm is opened here, so it is closed here once every GUID has been tried.
            realm.close();
        } else {
            Crashlytics.log(Log.INFO, TAG,"Could not get Welcome Messages.  MSSM responded with:" + response.getResult());
        }
    }

    /**
     * Applies two rules per account, each turned off by a value of zero or less. expireDays drops
     * notifications received before the cutoff, and expireMessages keeps only the newest N. IDs
     * are collected across all accounts and soft-deleted, then the rows are purged.
     */
    public static void expireMessages(Context context, Location location) {
        Realm realm = shared.getSafeInstance(context);
        // Loop through all accounts
        RealmResults<AccountObject> accounts = realm.where(AccountObject.class).findAll();

        // Account IDs are copied out first, and each account is looked up again by ID inside the
        // loop.
        List<Integer> accountIDs = new ArrayList<Integer>();
        List<String> notificationsToExpire = new ArrayList<String>();

        for(AccountObject account : accounts) {
            accountIDs.add(account.getId());
        }

        for(Integer accountID : accountIDs) {

            AccountObject account = AccountHelpers.getAccount(realm, accountID);
            int expireDays = account.getExpireDays();
            int expireMsgs = account.getExpireMessages();

            Crashlytics.log(Log.INFO, TAG,"Expiring: " + expireDays + " days, " + expireMsgs + " messages." );

            if (expireDays > 0) {
                Calendar cal = Calendar.getInstance(); // creates calendar
                // With expireDays 30 the cutoff is now minus 30 days. Because lessThan is strict,
                // something received exactly at the cutoff survives.
                cal.add(Calendar.DATE, -expireDays);

                Date dateToExpire = cal.getTime();

                RealmResults<NotificationObject> notifications = realm.where(NotificationObject.class).equalTo("account.id", account.getId()).equalTo("isDeleted",false).lessThan("dateReceived", dateToExpire).findAll();

                for (NotificationObject notificationToExpire : notifications) {
                    Crashlytics.log(Log.INFO, TAG, "Expiring: " + notificationToExpire.getInstanceID() + " dateReceived " + notificationToExpire.getDateReceived());
                    notificationsToExpire.add(notificationToExpire.getInstanceID());
                }
            }

            if (expireMsgs > 0) {
                // Sorted newest first, and i is the 1-based position. With expireMsgs 5, positions
                // 6 onward expire.
                RealmResults<NotificationObject> notifications = realm.where(NotificationObject.class).equalTo("account.id", account.getId()).equalTo("isDeleted",false).sort("dateReceived", Sort.DESCENDING).findAll();
                int i = 1;
                for (NotificationObject notificationToExpire : notifications) {
                    // One already expired by age is not listed, and so not reported, twice.
                    if (i > expireMsgs && !notificationsToExpire.contains(notificationToExpire.getInstanceID())) {
                        Crashlytics.log(Log.INFO, TAG, "Expiring: " + notificationToExpire.getInstanceID());
                        notificationsToExpire.add(notificationToExpire.getInstanceID());
                    }
                    i++;
                }
            }
        }

        // Now remove all the expired messages.
        for(String instanceID : notificationsToExpire) {
            NotificationHelpers.deleteNotification(context, realm, instanceID, location);
        }

        // Closed before the purges below, which open Realm instances of their own.
        realm.close();

        // Messages are purged before the notifications that own them.
        MessageHelpers.removeAllDeleted(context);
        NotificationHelpers.removeAllDeleted(context);

    }


    /**
     * Hard-deletes every notification marked isDeleted. IDs are collected outside the transaction,
     * then each is fetched again and removed inside one transaction.
     */
    public static void removeAllDeleted(Context context) {
        Realm realm = shared.getSafeInstance(context);
        List<String> deletedNotificationIDs = new ArrayList<String>();
        RealmResults<NotificationObject> allDeletedNotifications = realm.where(NotificationObject.class).equalTo("isDeleted", true).findAll();
        for(NotificationObject deletedNotification : allDeletedNotifications) {
            deletedNotificationIDs.add(deletedNotification.getInstanceID());
        }

        realm.beginTransaction();


        for(String notificationID : deletedNotificationIDs) {
            NotificationObject notificationObject = NotificationHelpers.getNotification(realm, notificationID);
            if (notificationObject != null) {
                Crashlytics.log(Log.INFO, TAG, "Removing: " + notificationID);
                // Removes the notification row only. Message rows are purged separately by
                // MessageHelpers.removeAllDeleted.
                notificationObject.deleteFromRealm();
            }
        }

        realm.commitTransaction();
        realm.close();
    }

    /**
     * Cancels all status-bar notifications this app has posted through NotificationManager.
     */
    public static void clearNotifications(Context context) {
        NotificationManager nMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nMgr.cancelAll();
    }

}
