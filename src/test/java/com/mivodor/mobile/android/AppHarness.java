package com.mivodor.mobile.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import mssmstub.MSSMServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plays the host: the MSSM stand-in, a fresh store, the apiUrl setting and Firebase's start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    protected static MSSMServer server;
    protected Application app;
    protected Realm realm;

    @Before
    public void startHost() throws Exception {
        if (server == null) server = new MSSMServer();
        server.reset();
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiUrl", server.apiUrl()).commit();
        MSSMAdapter.initialize(app);
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        realm = Realm.getDefaultInstance();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    protected void waitForRequests(final String endpoint, final int count) throws Exception {
        waitFor(() -> server.requests(endpoint).size() >= count);
    }

    /** The device's ID, as a phone would have it once READ_PHONE_STATE is granted. */
    protected void grantDeviceId() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** A registered account, stored from the server's info and settings, with its device registered. */
    protected AccountObject registered(String friendlyName) {
        grantDeviceId();
        MSSMAdapter.setHardwareID(app);
        realm.beginTransaction();
        AccountObject account = realm.createObject(AccountObject.class, MSSMAdapter.getAccountInfo(friendlyName).getId());
        account.setFriendlyName(friendlyName);
        account.setRegistered(true);
        AccountHelpers.updateAccountInfo(realm, null, account, MSSMAdapter.getAccountInfo(friendlyName));
        AccountHelpers.updateSettings(realm, account, MSSMAdapter.getSettings(friendlyName));
        realm.commitTransaction();
        MSSMAdapter.register("Ann", "Lee", friendlyName, "device-1", "5550100");
        return account;
    }

    /** A push as FCM hands it to the app. */
    protected static Map<String, String> push(String id, Object acctID) {
        Map<String, String> data = new HashMap<>();
        data.put("ID", id);
        if (acctID != null) data.put("acctID", String.valueOf(acctID));
        return data;
    }
}
