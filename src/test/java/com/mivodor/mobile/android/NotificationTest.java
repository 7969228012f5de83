/*
 * Tests the notification detail screen, opened by instance id. The screen loads the stored HTML,
 * marks the notification viewed and reports the view, and its menu confirms and opens the history.
 * Confirmation is checked for being sent once, for a refused request, for an id with nothing
 * stored, and for an answer that arrives after the screen is destroyed.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.mivodor.mobile.android.activity.MessageActivity;
import com.mivodor.mobile.android.activity.NotificationActivity;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class NotificationTest extends AppHarness {

    /**
     * The screen reads the notification from the NotificationInstanceID extra and is run through
     * setup, so it has loaded before the controller is returned.
     */
    private ActivityController<NotificationActivity> open(String id) {
        return Robolectric.buildActivity(NotificationActivity.class,
                new Intent(app, NotificationActivity.class).putExtra("NotificationInstanceID", id)).setup();
    }

    @Test
    public void viewingShowsTheHtmlReportsItOnceAndConfirmAndHistoryWork() throws Exception {
        registered("lakeside");
        new NotificationFetch(app, null).fetch(push("fire-drill", 7));
        ActivityController<NotificationActivity> controller = open("fire-drill");
        NotificationActivity activity = controller.get();

        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/fire-drill/fire-drill.htm"));
        NotificationObject notification = NotificationHelpers.getNotification(realm, "fire-drill");
        assertTrue(notification.isViewed());
        // Stopping and restarting runs onStart again, yet fire-drill must still appear only once
        // among the type-3 events.
        controller.stop().start();
        waitFor(() -> events(3).equals(Arrays.asList("fire-drill")));

        shadowOf(activity).clickMenuItem(R.id.Confirm);
        waitFor(() -> "Confirmation successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(notification.isConfirmed());
        // Message 0 is the received note, so the confirmation is the second message.
        assertEquals("Message Confirmed", notification.getMessages().get(1).getText());
        assertEquals(Arrays.asList("fire-drill"), events(4));

        shadowOf(activity).clickMenuItem(R.id.History);
        // History must pass the same instance id on to MessageActivity.
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("fire-drill", history.getStringExtra("NotificationInstanceID"));
    }

    @Test
    public void confirmIsSentOnceAndAFailedConfirmIsShown() throws Exception {
        registered("lakeside");
        new NotificationFetch(app, null).fetch(push("fire-drill", 7));
        new NotificationFetch(app, null).fetch(push("lockdown", 7));
        NotificationActivity activity = open("fire-drill").get();
        // The second tap comes before the first answer and the third after it. After a 300 ms wait
        // there must still be a single type-4 event.
        shadowOf(activity).clickMenuItem(R.id.Confirm);
        shadowOf(activity).clickMenuItem(R.id.Confirm);
        waitFor(() -> "Confirmation successful".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity).clickMenuItem(R.id.Confirm);
        Thread.sleep(300);
        assertEquals(Arrays.asList("fire-drill"), events(4));

        server.reset(); // the server no longer knows this device
        activity = open("lockdown").get();
        shadowOf(activity).clickMenuItem(R.id.Confirm);
        waitFor(() -> "Confirmation failed.\nPlease try again later.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused confirm leaves the stored flag false.
        assertEquals(false, NotificationHelpers.getNotification(realm, "lockdown").isConfirmed());
    }

    @Test
    public void theMenuOfADeletedNotificationDoesNothing() {
        // Nothing is stored under this id, so neither menu item may act or start an activity.
        NotificationActivity activity = open("deleted").get();
        shadowOf(activity).clickMenuItem(R.id.Confirm);
        shadowOf(activity).clickMenuItem(R.id.History);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aConfirmationAnsweredAfterTheScreenClosedIsStillShown() throws Exception {
        registered("lakeside");
        new NotificationFetch(app, null).fetch(push("fire-drill", 7));
        ActivityController<NotificationActivity> controller = open("fire-drill");
        // Locking server.gate before the tap and unlocking it only after destroy makes the answer
        // reach a screen that is gone, yet the toast must still appear.
        server.gate.lock();
        shadowOf(controller.get()).clickMenuItem(R.id.Confirm);
        controller.pause().stop().destroy();
        server.gate.unlock();
        waitFor(() -> "Confirmation successful".equals(ShadowToast.getTextOfLatestToast()));
    }
}
