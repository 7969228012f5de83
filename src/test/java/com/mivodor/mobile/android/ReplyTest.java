/*
 * Tests the reply screen for one stored notification: text replies, confirmation from the floating
 * menu, and photo and video replies taken with a faked camera and uploaded to a local Azurite blob
 * service. Each reply is checked three ways: the toast, the device event the stub server records
 * with its value, and the message added to the notification in Realm. Azurite runs once for the
 * class. Before each test the storage connection string is set, Lakeside is registered, lockdown
 * is fetched and MessageActivity is opened on it.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.mivodor.mobile.android.activity.MessageActivity;
import com.mivodor.mobile.android.db.MessageObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import mssmstub.MSSMServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Replies; photo and video go to Azurite, started here as the blob host. */
public class ReplyTest extends AppHarness {
    /**
     * One Azurite process shared by every test in the class.
     */
    private static Process azurite;
    private ActivityController<MessageActivity> controller;
    private MessageActivity activity;
    private NotificationObject notification;

    @BeforeClass
    public static void startAzurite() throws Exception {
        // A fresh temporary directory gives each run empty blob storage.
        File location = Files.createTempDirectory("azurite").toFile();
        azurite = new ProcessBuilder("node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", "10000",
                "--location", location.getPath(), "--silent", "--disableTelemetry").inheritIO().start();
        // Polls port 10000 every 100 ms until a connection succeeds. After 20 seconds the last
        // connect failure is thrown, which fails the whole class.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("127.0.0.1", 10000)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
            }
        }
    }

    @AfterClass
    public static void stopAzurite() {
        azurite.destroy();
    }

    @Before
    public void openReplies() {
        // UseDevelopmentStorage=true is Azure Storage's shorthand for the local emulator, which is
        // the Azurite started above on its default blob port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storageConnectionString", "UseDevelopmentStorage=true").commit();
        registered("lakeside");
        new NotificationFetch(app, null).fetch(push("lockdown", 7));
        notification = NotificationHelpers.getNotification(realm, "lockdown");
        controller = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("NotificationInstanceID", "lockdown")).setup();
        // These fields are rebuilt for every test, so each test starts from one notification
        // holding one message.
        activity = controller.get();
    }

    /** The value of the latest device event of this type. */
    private String lastEvent(int type) throws Exception {
        // Waits for at least one event of the type, then keeps overwriting value so that the last
        // matching request wins.
        waitFor(() -> !events(type).isEmpty());
        String value = null;
        for (MSSMServer.Request request : server.requests("setDeviceEvent")) {
            if (request.body.getInt("deviceEventType") == type) value = request.body.getString("value");
        }
        return value;
    }

    @Test
    public void textIsSentStoredAndMarksTheNotificationReplied() throws Exception {
        EditText text = activity.findViewById(R.id.sendText);
        // A send with the field empty must report nothing.
        activity.findViewById(R.id.sendButton).performClick();
        Thread.sleep(300);
        assertTrue(events(10).isEmpty());

        text.setText("On my way");
        activity.findViewById(R.id.sendButton).performClick();
        waitFor(() -> "Text sent successfully".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("On my way", lastEvent(10));
        // Index 0 is the received message, so the text reply is the second.
        MessageObject message = notification.getMessages().get(1);
        assertEquals("On my way", message.getText());
        assertEquals(MessageObject.Type.TEXT.getValue(), message.getType());
        assertTrue(notification.isReplied());
        // A successful send clears the input.
        assertEquals("", text.getText().toString());
    }

    @Test
    public void confirmFromTheFloatingMenu() throws Exception {
        // The handler is called directly with a null View.
        activity.buttonConfirm(null);
        waitFor(() -> "Confirmation successful".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("lockdown"), events(4));
        assertTrue(notification.isConfirmed());
        assertEquals("Message Confirmed", notification.getMessages().get(1).getText());
    }

    /** The device's media scanner, which Android asks for a Uri of a file:// camera output (targetSdk < 30). */
    public static class MediaScanner extends ContentProvider {
        /**
         * Hands back the path given in arg as a file Uri under EXTRA_STREAM.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        /**
         * The remaining methods do nothing; only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }

    /** Plays the camera: writes the file that the app asked for and answers RESULT_OK. */
    private void capture(String action, byte[] content) throws Exception {
        // No data Intent is needed with RESULT_OK, because the output was already written to the
        // file named in the request.
        shadowOf(activity).receiveResult(shoot(action, content), Activity.RESULT_OK, null);
    }

    /** Plays the camera up to its answer: writes the file that the app asked for; returns the request. */
    private Intent shoot(String action, byte[] content) throws Exception {
        // The camera and storage permissions are granted up front so no permission prompt
        // interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registering a resolvable activity for the capture action lets the app find a camera to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        // Installs the scanner above under the media authority.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The public Pictures and Movies folders are created so an output file can be placed in
        // either.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).mkdirs();

        if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) activity.buttonSendPhoto(null);
        else activity.buttonSendVideo(null);

        // The started request carries EXTRA_OUTPUT, a file Uri whose path is written here the way
        // a camera would write it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(content);
        }
        // Returning the request lets a caller deliver the result later, even to a different
        // activity instance.
        return request.intent;
    }

    private static String fetch(String url) throws Exception {
        // Downloads a blob through its URL so it can be compared with the captured bytes.
        try (InputStream in = new URL(url).openStream()) {
            return NotificationHelpers.convertStreamToString(in);
        }
    }

    @Test
    public void photoAndVideoAreUploadedAndTheirBlobUrlsReported() throws Exception {
        String photo = "a photo";
        capture(MediaStore.ACTION_IMAGE_CAPTURE, photo.getBytes());
        waitFor(() -> "Picture sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        String url = lastEvent(8);
        // The URL points into Azurite's devstoreaccount1 account and replies container, with a
        // picture_ name prefix.
        assertTrue(url, url.startsWith("http://127.0.0.1:10000/devstoreaccount1/replies/picture_"));
        assertEquals(photo, fetch(url));
        assertEquals(MessageObject.Type.PHOTO.getValue(), notification.getMessages().get(1).getType());
        assertTrue(notification.isReplied());

        String video = "a video";
        capture(MediaStore.ACTION_VIDEO_CAPTURE, video.getBytes());
        waitFor(() -> "Video sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The video is reported as a type-7 event whose URL serves the same bytes. Its message is
        // the third, after the photo's.
        assertEquals(video, fetch(lastEvent(7)));
        assertEquals(MessageObject.Type.VIDEO.getValue(), notification.getMessages().get(2).getType());
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRecreatedIsStillSent() throws Exception {
        // The request comes from the first instance and the result goes to the recreated one, and
        // the photo must still be sent.
        Intent request = shoot(MediaStore.ACTION_IMAGE_CAPTURE, "a photo".getBytes());
        activity = controller.recreate().get();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> "Picture sent successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aReplyAnsweredAfterTheScreenClosedIsStillShown() throws Exception {
        ((EditText) activity.findViewById(R.id.sendText)).setText("On my way");
        // Holding server.gate across destroy makes the reply's answer arrive only after the screen
        // is gone.
        server.gate.lock();
        activity.findViewById(R.id.sendButton).performClick();
        controller.pause().stop().destroy();
        server.gate.unlock();
        waitFor(() -> "Text sent successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aFailedUploadIsShownAndNothingIsReported() throws Exception {
        // An unparsable connection string makes the upload fail.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("storageConnectionString", "not a connection string").commit();
        capture(MediaStore.ACTION_IMAGE_CAPTURE, "a photo".getBytes());
        waitFor(() -> "Upload was unsuccessful. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(events(8).isEmpty());
        // Only the received message remains, and the progress bar and text field are back in their
        // idle state.
        assertEquals(1, notification.getMessages().size());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.sendText).isEnabled());
    }
}
