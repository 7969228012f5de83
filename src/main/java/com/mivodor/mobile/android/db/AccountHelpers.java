/*
 * Reads and writes accounts in Realm: lookups by id or friendly name, merging the server's account
 * info, settings and registration fields into a stored account, background refresh, deletion, and
 * queries for the assistance account and for branding. The update methods only change fields, so
 * the caller must already have a transaction open. refreshAccounts makes its network calls first
 * on a worker thread, then opens its own Realm and one transaction per account. Methods that take
 * a Realm use the caller's instance and leave it open; validAccount, updateAllAccounts and the
 * worker open and close their own.
 */
package com.mivodor.mobile.android.db;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.Setting;
import com.mivodor.mobile.android.mssm.AccountInfoResponse;
import com.mivodor.mobile.android.mssm.GetMetaDataResponse;
import com.mivodor.mobile.android.mssm.GetSettingsResponse;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AccountHelpers {

    private final static String TAG = "AccountHelpers";

    public static AccountObject getAccount(Realm realm, int accountID) {
        // findFirst gives null when no account has this id; the id is the primary key, so at most
        // one row can match.
        return realm.where(AccountObject.class).equalTo("id", accountID).findFirst();
    }

    public static AccountObject getAccount(Realm realm, String friendlyName) {
        // The friendly name is not a key: with duplicates the first match is returned, and null
        // when there is none.
        return realm.where(AccountObject.class).equalTo("friendlyName", friendlyName).findFirst();
    }

    /**
     * An account with this id exists and is registered. Opens and closes its own Realm, so any
     * thread may call it.
     */
    public static boolean validAccount(int accountID) {
        Realm realm = Realm.getDefaultInstance();
        AccountObject account = getAccount(realm, accountID);
        // Both checks are read before close, since a managed object cannot be used once its Realm
        // is closed.
        boolean valid = account != null && account.getRegistered();
        realm.close();
        return valid;
    }

    public static boolean registeredAccount(Realm realm) {
        // True when at least one stored account has finished registration.
        return realm.where(AccountObject.class).equalTo("registered", true).findFirst() != null;
    }

    /**
     * The following update methods run inside the caller's transaction, and change nothing when
     * the reply is not SUCCESS.
     */
    public static void updateAccountInfo(Realm realm, Activity activity, AccountObject account, AccountInfoResponse info) {
        // The result is compared ignoring case, so "success" passes as well.
        if (!info.getResult().equalsIgnoreCase("SUCCESS")) return;
        account.setCompanyName(info.getCompanyName());
        account.setBaseAddress(info.getBaseAddress());
        account.setBrandingAddress(info.getBrandingAddress());
        account.setIconAddress(info.getIconAddress());
    }

    public static void updateSettings(Realm realm, AccountObject account, GetSettingsResponse settingsResponse) {
        if (!settingsResponse.getResult().equalsIgnoreCase("SUCCESS")) return;
        // Each setting is matched by its exact, case-sensitive type name; unlisted types are
        // logged and skipped, and a later setting of the same type overwrites an earlier one.
        for (Setting setting : settingsResponse.getSettingsList()) {
            String value = setting.getValue();
            switch (setting.getType()) {
                case "ExpireDays":
                    // "30" stores 30; Integer.parseInt throws NumberFormatException on text such
                    // as "30 days", which ends the loop and this method.
                    account.setExpireDays(Integer.parseInt(value));
                    break;
                case "ExpireMessages":
                    account.setExpireMessages(Integer.parseInt(value));
                    break;
                case "RequestAssistanceEnable":
                    // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1"
                    // store false.
                    account.setRequestAssistanceEnable(Boolean.parseBoolean(value));
                    break;
                case "RequestAssistanceButtonText":
                    account.setRequestAssistanceButtonText(value);
                    break;
                case "EnableReply":
                    account.setEnableReply(Boolean.parseBoolean(value));
                    break;
                default:
                    Crashlytics.log(Log.INFO, TAG, "Ignoring setting " + setting.getType());
            }
        }
    }

    public static void addMetaData(Realm realm, AccountObject account, String key, String type) {
        // createObject needs an open transaction on this Realm; the field starts with an empty
        // value until the user's entry is stored.
        MetaDataObject metaData = realm.createObject(MetaDataObject.class);
        metaData.setKey(key);
        metaData.setType(type);
        metaData.setValue("");
        // The link is set on both sides: the field points at its account, and the field is
        // appended to the end of the account's list, so fields keep the order in which they were
        // added.
        metaData.setAccount(account);
        account.getMetaData().add(metaData);
    }

    /**
     * Adds the server's fields that the account does not have yet; the values already entered stay.
     */
    public static void updateMetaData(Realm realm, AccountObject account, GetMetaDataResponse metaDataResponse) {
        if (!metaDataResponse.getResult().equalsIgnoreCase("SUCCESS")) return;
        // Each server entry maps a field name to its type, and the type is what addMetaData
        // stores.
        for (Map.Entry<String, String> entry : metaDataResponse.getMetaData().entrySet()) {
            boolean known = false;
            // Linear scan with exact equals; for example, stored First Name plus server First Name
            // and Last Name adds only Last Name, with an empty value.
            for (MetaDataObject metaData : account.getMetaData()) {
                known |= metaData.getKey().equals(entry.getKey());
            }
            if (!known) addMetaData(realm, account, entry.getKey(), entry.getValue());
        }
    }

    public static void updateAccount(Activity activity, String friendlyName) {
        // A single name goes through the same background path as a full refresh.
        refreshAccounts(activity, Collections.singletonList(friendlyName));
    }

    public static void updateAllAccounts(Context context) {
        // Names are copied to plain strings before close, because the account objects belong to
        // this thread's Realm and cannot be used after close or on the worker thread.
        Realm realm = shared.getSafeInstance(context);
        List<String> friendlyNames = new ArrayList<String>();
        for (AccountObject account : realm.where(AccountObject.class).findAll()) {
            friendlyNames.add(account.getFriendlyName());
        }
        realm.close();
        refreshAccounts(context, friendlyNames);
    }

    /**
     * Fetches info, settings and metadata for each account off the main thread, where Android
     * allows network calls, and stores them in a Realm of that thread.
     */
    private static void refreshAccounts(final Context context, final List<String> friendlyNames) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Accounts are refreshed one at a time, in list order.
                for (String friendlyName : friendlyNames) {
                    // All three calls block on the network and finish before the transaction
                    // opens, so the write lock is not held while they run.
                    AccountInfoResponse info = MSSMAdapter.getAccountInfo(friendlyName);
                    GetSettingsResponse settings = MSSMAdapter.getSettings(friendlyName);
                    GetMetaDataResponse metaData = MSSMAdapter.getAccountMetaData(friendlyName);

                    // Realm instances are tied to the thread that opens them, so the worker opens
                    // its own.
                    Realm realm = shared.getSafeInstance(context);
                    realm.beginTransaction();
                    // The account is looked up again by name because it may have been deleted
                    // while the calls ran; in that case nothing is written, but the empty
                    // transaction still commits.
                    AccountObject account = getAccount(realm, friendlyName);
                    if (account != null) {
                        updateAccountInfo(realm, null, account, info);
                        updateSettings(realm, account, settings);
                        updateMetaData(realm, account, metaData);
                    }
                    realm.commitTransaction();
                    realm.close();
                    Crashlytics.log(Log.INFO, TAG, "Updated account " + friendlyName + ": " + info.getResult());
                }
            }
        });
        // As a daemon, the thread does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Deletes the account's notifications (reporting each as deleted), then its fields and the
     * account itself.
     */
    public static void deleteAccount(Context context, Realm realm, AccountObject account, Location location) {
        // Called with the same Realm before this method's own transaction opens.
        NotificationHelpers.deleteNotifications(context, realm, account, location);

        realm.beginTransaction();
        // The list is copied because deleting a field also removes it from the account's live
        // list, which would shift the loop's place.
        for (MetaDataObject metaData : new ArrayList<MetaDataObject>(account.getMetaData())) {
            metaData.deleteFromRealm();
        }
        // Fields are deleted before the account, since the account's list cannot be read once the
        // account itself is deleted.
        account.deleteFromRealm();
        realm.commitTransaction();
    }

    public static AccountObject panicAccount(Realm realm) {
        // The first registered account with the assistance setting on; null when none has it, and
        // with several the first match wins.
        return realm.where(AccountObject.class).equalTo("registered", true).equalTo("requestAssistanceEnable", true).findFirst();
    }

    public static boolean panicButtonEnabled(Realm realm) {
        return panicAccount(realm) != null;
    }

    public static String getFriendlyNameForPanicButton(Realm realm) {
        AccountObject account = panicAccount(realm);
        return account == null ? null : account.getFriendlyName();
    }

    /**
     * The branding address of a registered account picked at random, or the literal "" when none
     * has one (the caller compares with ==).
     */
    public static String getRandomBrandingAddress(Realm realm) {
        List<String> addresses = new ArrayList<String>();
        for (AccountObject account : realm.where(AccountObject.class).equalTo("registered", true).findAll()) {
            // Null and empty addresses are skipped.
            if (account.getBrandingAddress() != null && account.getBrandingAddress().length() > 0)
                addresses.add(account.getBrandingAddress());
        }
        if (addresses.isEmpty()) return "";
        // With two addresses, nextInt(2) returns 0 or 1, so each one is picked about half the
        // time.
        return addresses.get(new Random().nextInt(addresses.size()));
    }
}
