package com.mivodor.mobile.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.firebase.provider.FirebaseInitProvider;
import com.mivodor.mobile.android.activity.AddAccountActivity;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.mssm.AccountInfoResponse;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mssmstub.MSSMServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;

/** Plays the host: the MSSM stand-in, a fresh store, the apiUrl setting and Firebase's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public abstract class AppHarness {
    /**
     * One stub server for the whole test run, reset before each test.
     */
    protected static MSSMServer server;
    protected Application app;
    protected Realm realm;

    @Before
    public void startHost() throws Exception {
        if (server == null) server = new MSSMServer();
        server.reset();
        // Each test starts from an empty default store; deleting needs every instance of it
        // closed, so it comes before getDefaultInstance.
        Realm.deleteRealm(new RealmConfiguration.Builder().build());
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the stub's address is stored before
        // MSSMAdapter.initialize runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("apiUrl", server.apiUrl()).commit();
        MSSMAdapter.initialize(app);
        // Created by hand so Firebase starts in every test.
        Robolectric.buildContentProvider(FirebaseInitProvider.class).create();
        realm = Realm.getDefaultInstance();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        // The 20 ms sleep lets worker threads progress between runs of the main looper.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out");
    }

    /** Runs what is due, then waits for the next task that another thread posts to the main looper and runs it. */
    protected void runNextPost() {
        ShadowPausedLooper looper = Shadow.extract(Looper.getMainLooper());
        looper.idle();
        // Blocks up to 10 s for a post from another thread; the idle calls around it run what is
        // already due and what that post queues.
        looper.poll(10000);
        looper.idle();
    }

    protected void waitForRequests(final String endpoint, final int count) throws Exception {
        waitFor(() -> server.requests(endpoint).size() >= count);
    }

    /** The device's ID, as a phone would have it once READ_PHONE_STATE is granted. */
    protected void grantDeviceId() {
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        // This ID is what the registerdevice requests carry as hardwareID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    /** A registered account, stored from the server's info and settings, with its device registered. */
    protected AccountObject registered(String friendlyName) {
        grantDeviceId();
        MSSMAdapter.setHardwareID(app);
        AccountInfoResponse info = MSSMAdapter.getAccountInfo(friendlyName);
        realm.beginTransaction();
        // The server's id becomes the primary key.
        AccountObject account = realm.createObject(AccountObject.class, info.getId());
        account.setFriendlyName(friendlyName);
        account.setRegistered(true);
        AccountHelpers.updateAccountInfo(realm, null, account, info);
        AccountHelpers.updateSettings(realm, account, MSSMAdapter.getSettings(friendlyName));
        realm.commitTransaction();
        MSSMAdapter.register("Ann", "Lee", friendlyName, "device-1", "5550100");
        return account;
    }

    /** A push as FCM hands it to the app. */
    protected static Map<String, String> push(String id, Object acctID) {
        Map<String, String> data = new HashMap<>();
        data.put("ID", id);
        // A null acctID leaves the key out, as in a push with no account.
        if (acctID != null) data.put("acctID", String.valueOf(acctID));
        return data;
    }

    /** The notification ids of the device events of this type that the server took. */
    protected List<String> events(int deviceEventType) {
        List<String> ids = new ArrayList<>();
        for (MSSMServer.Request request : server.requests("setDeviceEvent")) {
            // optInt gives 0 for a missing type, so such requests match only type 0.
            if (request.body.optInt("deviceEventType") == deviceEventType) ids.add(request.body.optString("notificationInstanceID"));
        }
        return ids;
    }

    /** Types a sign-up code on Add Account and presses Enter; returns the screen. */
    protected AddAccountActivity enterCode(String code) {
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        EditText editText = add.findViewById(R.id.editText);
        editText.setText(code);
        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return add;
    }

    /** Adds an account through Add Account; returns the intent that opens its Edit Account. */
    protected Intent addViaScreen(String code) throws Exception {
        final AddAccountActivity add = enterCode(code);
        waitFor(() -> shadowOf(add).peekNextStartedActivity() != null);
        return shadowOf(add).getNextStartedActivity();
    }

    /** Holds a finger on the view for this long (on the main looper's clock). */
    protected void hold(View view, long seconds) {
        long t = SystemClock.uptimeMillis();
        // Down and up both carry time t; the hold comes from idleFor advancing the looper clock,
        // which lets long-press timers fire.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 900, 0));
    }

    /** A left swipe across the row at this position. */
    protected void swipeLeft(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible rows, hence the offset by the first visible position.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // From 90% to 10% of the list width at the row's middle, over 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() * 0.5f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list.getWidth() * 0.1f, y, 0));
    }

    /** Taps the view showing this text in the latest dialog. */
    protected void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = find(dialog.getWindow().getDecorView(), text);
        if (view == null) fail("no '" + text + "' in the dialog");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first; the first view whose text matches exactly wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
