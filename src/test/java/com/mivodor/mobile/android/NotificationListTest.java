/*
 * Exercises the notification list screen against accounts and notifications stored in Realm
 * through NotificationFetch. The list holds one header row per account, followed by that account's
 * notification rows with unread, confirmed and replied marks. Swipes act on single rows and the
 * header's delete button on a whole account; each action is checked by the device events the stub
 * server records. Also covered: rows with missing data, a destroyed list ignoring bus posts, the
 * panic button's hold, early release and refusal, and expiry of old or surplus notifications when
 * the list opens.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mivodor.mobile.android.activity.NotificationActivity;
import com.mivodor.mobile.android.activity.NotificationListActivity;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.MessageObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class NotificationListTest extends AppHarness {

    /**
     * setup() takes the activity through create, start and resume, so the list is built before a
     * test reads it.
     */
    private NotificationListActivity list() {
        return Robolectric.buildActivity(NotificationListActivity.class).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    /** Lakeside (id 7) with lockdown (viewed, confirmed, replied) and fire-drill; Contoso (12) with welcome-1. */
    private void twoAccountsWithNotifications() {
        // Both accounts are registered first so that the fetches, which name account ids 7 and 12,
        // find their accounts.
        registered("lakeside");
        registered("contoso");
        new NotificationFetch(app, null).fetch(push("fire-drill", 7));
        new NotificationFetch(app, null).fetch(push("lockdown", 7));
        new NotificationFetch(app, null).fetch(push("welcome-1", 12));
        // Flag changes on a managed Realm object need a transaction. Lockdown gets all three flags
        // so its row shows the opposite marks to fire-drill's.
        realm.beginTransaction();
        NotificationObject lockdown = NotificationHelpers.getNotification(realm, "lockdown");
        lockdown.setIsViewed(true);
        lockdown.setIsConfirmed(true);
        lockdown.setIsReplied(true);
        realm.commitTransaction();
    }

    @Test
    public void listShowsOneSectionPerAccountWithItsRowsAndMarks() {
        twoAccountsWithNotifications();
        NotificationListActivity activity = list();
        ListView listView = activity.findViewById(R.id.listView);
        // Runs the posted main-thread work so the list has laid out its child views before
        // getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();

        // Five rows: two account headers plus three notifications, with lockdown above fire-drill
        // under Lakeside.
        assertEquals(5, listView.getAdapter().getCount());
        assertEquals("Lakeside Builders", text(listView.getChildAt(0), R.id.companyName));
        View lockdown = listView.getChildAt(1);
        assertEquals("Lockdown", text(lockdown, R.id.title));
        assertEquals("Doors are locked until further notice.", text(lockdown, R.id.description));
        assertEquals(View.INVISIBLE, visibility(lockdown, R.id.statusUnread));
        assertEquals(View.VISIBLE, visibility(lockdown, R.id.statusConfirmed));
        assertEquals(View.VISIBLE, visibility(lockdown, R.id.statusReplied));
        View fireDrill = listView.getChildAt(2);
        assertEquals("Fire drill", text(fireDrill, R.id.title));
        assertEquals(View.VISIBLE, visibility(fireDrill, R.id.statusUnread));
        assertEquals(View.INVISIBLE, visibility(fireDrill, R.id.statusConfirmed));
        assertEquals("Contoso Security", text(listView.getChildAt(3), R.id.companyName));
        assertEquals("Welcome", text(listView.getChildAt(4), R.id.title));

        // Position 2 is fire-drill's row; clicking it must start the detail screen.
        listView.performItemClick(fireDrill, 2, 0);
        assertEquals(NotificationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rowsMissingTheirAccountDateOrIconStillLeaveAWorkingList() {
        twoAccountsWithNotifications();
        realm.beginTransaction();
        // Each change removes one thing a row needs: lockdown's icon path, fire-drill's sent date
        // and, through the deleted Contoso, welcome-1's account.
        NotificationHelpers.getNotification(realm, "lockdown").setIconFilePath(null);
        NotificationHelpers.getNotification(realm, "fire-drill").setDateSent(null);
        AccountHelpers.getAccount(realm, "contoso").deleteFromRealm(); // welcome-1 is left without its account
        realm.commitTransaction();
        ListView listView = list().findViewById(R.id.listView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Lockdown", text(listView.getChildAt(1), R.id.title));
        // A null sent date renders as an empty date text instead of breaking the row.
        assertEquals("", text(listView.getChildAt(2), R.id.date));
        // Position 4 is welcome-1, whose account is gone, so its row is hidden with GONE.
        assertEquals(View.GONE, listView.getChildAt(4).getVisibility());
        // the account-less section's header, drawn in the view that showed Lakeside's
        View header = listView.getAdapter().getView(3, listView.getChildAt(0), listView);
        assertEquals("", text(header, R.id.companyName));
        // The latest dialog is noted so the test can show that this header's delete button opens
        // no new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        header.findViewById(R.id.companyDelete).performClick();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aClosedListIsNoLongerRefreshed() {
        Robolectric.buildActivity(NotificationListActivity.class).setup().pause().stop().destroy();
        // Clearing the log after the close means only entries written once the list is destroyed
        // are checked.
        ShadowLog.clear();
        ((SAApplication) app).getBus().post("all");
        // Draining the main looper lets any handler of the posted "all" run before the log is
        // searched for a refresh entry.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NotifListActivity")) assertNotEquals("refreshListView()", item.msg);
    }

    @Test
    public void swipeConfirmsAndDeletesARowAndTheHeaderDeletesAllOfAnAccount() throws Exception {
        twoAccountsWithNotifications();
        NotificationListActivity activity = list();
        ListView listView = activity.findViewById(R.id.listView);

        // Position 2 is fire-drill. A left swipe offers Confirm, which must set the flag and
        // report one type-4 event for it.
        swipeLeft(listView, 2);
        tapInDialog("Confirm");
        assertTrue(NotificationHelpers.getNotification(realm, "fire-drill").isConfirmed());
        waitFor(() -> events(4).equals(Arrays.asList("fire-drill")));

        // Position 1 is lockdown. Delete reports it as type 6 and leaves four rows: two headers,
        // fire-drill and welcome-1.
        swipeLeft(listView, 1);
        tapInDialog("Delete");
        waitFor(() -> events(6).equals(Arrays.asList("lockdown")));
        assertEquals(4, listView.getAdapter().getCount());

        // Row 0 is Lakeside's header. Deleting the account removes its section, bringing the
        // type-6 events to three and leaving Contoso's header and welcome-1.
        listView.getChildAt(0).findViewById(R.id.companyDelete).performClick();
        tapInDialog("Delete");
        waitFor(() -> events(6).size() == 3);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Contoso Security", text(listView.getChildAt(0), R.id.companyName));
    }

    @Test
    public void panicButtonShowsForAnEnabledAccountAndAFiveSecondHoldReportsPanic() throws Exception {
        registered("lakeside");
        NotificationListActivity activity = list();
        // With only Lakeside the panic button is hidden and the logo shows. The two swap once
        // Contoso is registered and a new list is built.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.panicButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewLogo).getVisibility());

        registered("contoso");
        activity = list();
        View panic = activity.findViewById(R.id.panicButton);
        assertEquals(View.VISIBLE, panic.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewLogo).getVisibility());
        assertEquals("Help", ((Button) panic).getText().toString());
        assertTrue("the countdown draws above the button", activity.findViewById(R.id.counterView).getZ() > panic.getZ());

        // A six-second hold outlasts the countdown, and it must produce the toast and exactly one
        // type-11 event.
        hold(panic, 6);
        waitFor(() -> "Assistance Requested".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("66666666-6666-6666-6666-666666666666"), events(11));
    }

    @Test
    public void panicReleasedEarlySendsNothingAndARefusalIsShown() throws Exception {
        registered("contoso");
        NotificationListActivity activity = list();
        View panic = activity.findViewById(R.id.panicButton);

        // The three-second hold is released early. Idling five more clock seconds and then
        // sleeping lets any delayed or background send happen before checking that none did.
        hold(panic, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertTrue(events(11).isEmpty());

        // nor does a list closed mid-hold
        ActivityController<NotificationListActivity> closed = Robolectric.buildActivity(NotificationListActivity.class).setup();
        // Only ACTION_DOWN is dispatched, so the press is still down when the activity is
        // destroyed; six idle seconds would outlast any countdown.
        long t = SystemClock.uptimeMillis();
        closed.get().findViewById(R.id.panicButton).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 900, 0));
        closed.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(200);
        assertTrue(events(11).isEmpty());

        server.reset(); // the server no longer knows this device
        // With the device no longer known, the panic request is refused and the failure is shown
        // as a toast.
        hold(panic, 6);
        waitFor(() -> "Panic Request Failed!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openingTheListExpiresNotificationsByAgeThenByCount() throws Exception {
        registered("contoso");
        new NotificationFetch(app, null).fetch(push("fire-drill", 12));
        new NotificationFetch(app, null).fetch(push("lockdown", 12));
        new NotificationFetch(app, null).fetch(push("welcome-1", 12));
        realm.beginTransaction();
        AccountObject account = AccountHelpers.getAccount(realm, "contoso");
        // A 30-day limit against a receive date 40 days back: 40 × 86,400,000 ms = 3,456,000,000
        // ms, well past 30 days, so only fire-drill qualifies.
        account.setExpireDays(30);
        NotificationHelpers.getNotification(realm, "fire-drill").setDateReceived(new Date(System.currentTimeMillis() - 40L * 86400000));
        realm.commitTransaction();

        // Opening the list runs the expiry, which deletes fire-drill, reports it as type 6 and
        // leaves lockdown not deleted.
        list();
        waitFor(() -> events(6).equals(Arrays.asList("fire-drill")));
        assertNull(NotificationHelpers.getNotification(realm, "fire-drill"));
        assertFalse(NotificationHelpers.getNotification(realm, "lockdown").isDeleted());

        realm.beginTransaction();
        // account is still the managed object read above, so it can be changed in this new
        // transaction. A limit of 1 trims lockdown on the next open.
        account.setExpireMessages(1);
        realm.commitTransaction();
        list();
        waitFor(() -> events(6).equals(Arrays.asList("fire-drill", "lockdown")));
        assertNull(NotificationHelpers.getNotification(realm, "lockdown"));
        // welcome-1, fetched last, is the one kept. A single MessageObject remains, so the removed
        // notifications' messages went with them.
        assertEquals("welcome-1", realm.where(NotificationObject.class).findFirst().getInstanceID());
        assertEquals(1, realm.where(MessageObject.class).findAll().size());
    }
}
