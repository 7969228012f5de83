/*
 * Drives PushListenerService and the list screen with Firebase data messages, and checks what
 * reaches Realm, the open list and the stub server. A good push is downloaded, stored with its
 * first message and HTML file, reported and shown. A push with no account goes to the first
 * registered one. Pushes with an unknown account, an unknown id or an incomplete package store
 * nothing. Tapped-notification intents and push token updates are covered too.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.mivodor.mobile.android.activity.NotificationListActivity;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.MessageObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppHarness {

    private PushListenerService service() {
        // create() runs the service's onCreate, after which the tests call its callbacks directly.
        return Robolectric.buildService(PushListenerService.class).create().get();
    }

    private static RemoteMessage message(Map<String, String> data) {
        // Copies each entry of the push map into the message's data, the form in which the service
        // receives it.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("fcm");
        for (Map.Entry<String, String> entry : data.entrySet()) builder.addData(entry.getKey(), entry.getValue());
        return builder.build();
    }

    @Test
    public void pushDownloadsStoresAndReportsTheNotificationAndTheListShowsIt() throws Exception {
        registered("lakeside");
        // The list is opened before the push so the test can see it update on its own, to a header
        // plus one row.
        final ListView list = Robolectric.buildActivity(NotificationListActivity.class).setup().get().findViewById(R.id.listView);

        service().onMessageReceived(message(push("fire-drill", 7)));

        NotificationObject notification = NotificationHelpers.getNotification(realm, "fire-drill");
        assertEquals("Fire drill", notification.getTitle());
        assertEquals("Leave by the east stairs.", notification.getBody());
        // The sent date is compared as epoch milliseconds.
        assertEquals(1772438400000L, notification.getDateSent().getTime());
        assertTrue(notification.isAckRequired());
        assertTrue(new File(notification.getHtmlFilePath()).isFile());
        assertEquals("Message Received", notification.getMessages().get(0).getText());
        assertEquals(1, AccountHelpers.getAccount(realm, 7).getNotifications().size());
        // The push must be reported as one type-1 and one type-2 event, each naming fire-drill.
        waitFor(() -> events(1).equals(Arrays.asList("fire-drill")) && events(2).equals(Arrays.asList("fire-drill")));
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void pushWithoutAccountGoesToTheFirstRegisteredOneAndFailedPushesStoreNothing() throws Exception {
        registered("lakeside");
        PushListenerService service = service();

        // A null account id falls back to Lakeside, the only registered account, id 7.
        service.onMessageReceived(message(push("lockdown", null)));
        assertEquals(7, NotificationHelpers.getNotification(realm, "lockdown").getAccountID());

        service.onMessageReceived(message(push("fire-drill", 99)));
        assertNull(NotificationHelpers.getNotification(realm, "fire-drill"));
        service.onMessageReceived(message(push("missing", 7)));
        assertNull(NotificationHelpers.getNotification(realm, "missing"));
        // its package lacks a field: the half-made notification is rolled back
        service.onMessageReceived(message(push("no-tracking-flag", 7)));
        assertNull(NotificationHelpers.getNotification(realm, "no-tracking-flag"));
        // Of the four pushes only lockdown survives, with its single message, so each failure left
        // no rows behind.
        assertEquals(1, realm.where(NotificationObject.class).findAll().size());
        assertEquals(1, realm.where(MessageObject.class).findAll().size());
        // The pause gives any late report time to arrive before checking that the refused push was
        // never reported.
        Thread.sleep(300);
        assertFalse(events(1).contains("fire-drill"));
    }

    @Test
    public void tappedNotificationIsFetchedByTheRunningListAndOneOfAnUnknownAccountIsIgnored() throws Exception {
        registered("lakeside");
        ActivityController<NotificationListActivity> list = Robolectric.buildActivity(NotificationListActivity.class).setup();
        // The account id travels as a string extra.
        Intent tapped = new Intent("OPEN_NOTIFICATION").putExtra("ID", "lockdown").putExtra("acctID", "7");

        list.newIntent(tapped);
        waitFor(() -> NotificationHelpers.getNotification(realm, "lockdown") != null);

        list.newIntent(new Intent("OPEN_NOTIFICATION").putExtra("ID", "fire-drill").putExtra("acctID", "99"));
        // The unknown account 99 is given time to be handled, and the notification must still be
        // absent afterwards.
        Thread.sleep(500);
        waitFor(() -> true);
        assertNull(NotificationHelpers.getNotification(realm, "fire-drill"));
    }

    @Test
    public void newTokenIsSentOnceTheDeviceIsRegistered() throws Exception {
        // Before any registration, a new token sends nothing.
        service().onNewToken("token-1");
        Thread.sleep(300);
        assertTrue(server.requests("updatePushID").isEmpty());

        registered("lakeside");
        service().onNewToken("token-2");
        waitForRequests("updatePushID", 1);
        // The request carries the new token and the registered hardware id.
        assertEquals("token-2", server.requests("updatePushID").get(0).body.getString("pushID"));
        assertEquals("device-1", server.requests("updatePushID").get(0).body.getString("hardwareID"));

        // offline, Firebase cannot give a token: the failure is logged
        PushTokenUpdate.update(app);
        waitFor(() -> !ShadowLog.getLogsForTag("PushTokenUpdate").isEmpty());
        // The failed update adds no second request.
        assertEquals(1, server.requests("updatePushID").size());
    }
}
