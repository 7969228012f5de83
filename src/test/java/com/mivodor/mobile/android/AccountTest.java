/*
 * Drives the account screens under Robolectric against the harness's test server, checking what
 * lands in Realm and which requests the server received. The code lakeside maps to account 7,
 * Lakeside Builders, with four registration fields; contoso is account 12, Contoso Security;
 * nobody is unknown. Tests add an account through the Add Account screen, fill the Edit Account
 * fields, press buttons and wait on the main looper for the background replies. The server's gate
 * holds replies back so that a screen can be closed before its reply arrives.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mivodor.mobile.android.activity.AccountsActivity;
import com.mivodor.mobile.android.activity.AddAccountActivity;
import com.mivodor.mobile.android.activity.EditAccountActivity;
import com.mivodor.mobile.android.activity.NotificationListActivity;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.MetaDataObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppHarness {

    /**
     * setup() takes the screen through create, start and resume before the fields are filled.
     */
    private EditAccountActivity edit(Intent intent, String... values) {
        return fill(Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get(), values);
    }

    private static EditAccountActivity fill(EditAccountActivity edit, String... values) {
        LinearLayout fields = edit.findViewById(R.id.linearLayoutRegistration);
        // Values go into the registration fields by position; passing fewer values than there are
        // fields leaves the rest empty, which the empty-field test relies on.
        for (int i = 0; i < values.length; i++) ((EditText) fields.getChildAt(i)).setText(values[i]);
        return edit;
    }

    private static List<String> keys(AccountObject account) {
        List<String> keys = new ArrayList<>();
        // Keys come back in stored order, so tests can check the order in which fields were added.
        for (MetaDataObject metaData : account.getMetaData()) keys.add(metaData.getKey());
        return keys;
    }

    @Test
    public void knownCodeStoresTheUnregisteredAccountAndOpensEditAccount() throws Exception {
        // Adding opens Edit Account with the new account's id while the account is still
        // unregistered.
        Intent edit = addViaScreen("lakeside");

        assertEquals(EditAccountActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(7, edit.getIntExtra("accountID", 0));
        AccountObject account = AccountHelpers.getAccount(realm, "lakeside");
        assertFalse(account.getRegistered());
        assertEquals("Lakeside Builders", account.getCompanyName());
        assertTrue(account.getBaseAddress().endsWith("/packages/lakeside"));
        // Settings from the server arrive parsed: 30 days and 5 messages, replies on, assistance
        // off.
        assertEquals(30, account.getExpireDays());
        assertEquals(5, account.getExpireMessages());
        assertTrue(account.getEnableReply());
        assertFalse(account.getRequestAssistanceEnable());
        // The four fields keep the order in which the server sent them.
        assertEquals(Arrays.asList("First Name", "Last Name", "Phone Number", "Employee Number"), keys(account));
    }

    @Test
    public void unknownStoredAndEmptyCodes() throws Exception {
        AddAccountActivity add = enterCode("nobody");
        // The reply for an unknown code comes back on another thread, so the test waits for the
        // dialog to appear.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Sorry", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(shadowOf(add).getNextStartedActivity());
        assertNull(AccountHelpers.getAccount(realm, "nobody"));

        addViaScreen("lakeside");
        // Counting requests before the second entry shows whether entering a stored code calls the
        // server again.
        int requests = server.requests("getAccountInfo").size();
        add = enterCode("lakeside");
        assertEquals(7, shadowOf(add).getNextStartedActivity().getIntExtra("accountID", 0));
        // An unchanged count means the stored account was opened without asking the server.
        assertEquals(requests, server.requests("getAccountInfo").size());

        // An empty code starts nothing and sends no request.
        add = enterCode("");
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(requests, server.requests("getAccountInfo").size());
    }

    @Test
    public void registerStoresTheAccountAndItsWelcomeMessagesThenOpensTheList() throws Exception {
        // Gives the device the id device-1, which registration sends as hardwareID.
        grantDeviceId();
        final EditAccountActivity edit = edit(addViaScreen("lakeside"), "Ann", "Lee", "5550100", "42");
        // the first of the two welcome messages is already stored
        NotificationHelpers.downloadNotification(app, realm, 7, "welcome-1", null);

        edit.findViewById(R.id.buttonRegister).performClick();
        // Registration runs in the background, and its end shows up as the next started activity.
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);

        assertEquals("Account successfully added", ShadowToast.getTextOfLatestToast());
        Intent list = shadowOf(edit).getNextStartedActivity();
        assertEquals(NotificationListActivity.class.getName(), list.getComponent().getClassName());
        AccountObject account = AccountHelpers.getAccount(realm, "lakeside");
        assertTrue(account.getRegistered());
        // The fourth field, Employee Number, holds what was typed into it.
        assertEquals("42", account.getMetaData().get(3).getValue());
        assertEquals("device-1", server.requests("registerdevice").get(0).body.getString("hardwareID"));
        assertEquals("Lee", server.requests("registerdevice").get(0).body.getString("last"));
        assertEquals("Welcome", NotificationHelpers.getNotification(realm, "welcome-1").getTitle());
        // Both messages end up stored: the one downloaded beforehand and the one fetched during
        // registration.
        assertEquals("Fire drill", NotificationHelpers.getNotification(realm, "fire-drill").getTitle());
    }

    @Test
    public void registerWarnsOfAnEmptyFieldAndShowsARefusal() throws Exception {
        grantDeviceId();
        // Only three of the four fields are filled, so the fourth is empty and the check stops
        // before any request is sent.
        EditAccountActivity edit = edit(addViaScreen("lakeside"), "Ann", "Lee", "5550100");
        edit.findViewById(R.id.buttonRegister).performClick();
        assertEquals("Please fill in all fields.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(server.requests("registerdevice").isEmpty());

        // an account that the server no longer knows
        realm.beginTransaction();
        // Account 99 has three fields, all filled below, so the request goes out and the server
        // answers with a refusal.
        AccountObject gone = realm.createObject(AccountObject.class, 99);
        gone.setFriendlyName("gone");
        AccountHelpers.addMetaData(realm, gone, "First Name", "string");
        AccountHelpers.addMetaData(realm, gone, "Last Name", "string");
        AccountHelpers.addMetaData(realm, gone, "Phone Number", "number");
        realm.commitTransaction();
        edit = edit(new Intent(app, EditAccountActivity.class).putExtra("accountID", 99), "Ann", "Lee", "5550100");
        edit.findViewById(R.id.buttonRegister).performClick();
        // Waits for both the request and the dialog, because the reply arrives from another
        // thread.
        waitFor(() -> server.requests("registerdevice").size() == 1 && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Unknown account: gone", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A refusal leaves the account unregistered.
        assertFalse(AccountHelpers.getAccount(realm, 99).getRegistered());
    }

    @Test
    public void updateChangesTheDetailsOfARegisteredAccount() throws Exception {
        Intent intent = addViaScreen("lakeside");
        grantDeviceId();
        // Registering directly marks the account registered, so the screen offers Update instead
        // of Register.
        registerOnServer();
        final EditAccountActivity edit = edit(intent, "Ann", "Lee-Smith", "5550100", "42");
        assertEquals("Update", ((Button) edit.findViewById(R.id.buttonRegister)).getText().toString());

        edit.findViewById(R.id.buttonRegister).performClick();
        waitFor(() -> shadowOf(edit).peekNextStartedActivity() != null);

        assertEquals("Account successfully updated", ShadowToast.getTextOfLatestToast());
        // Index 1, because index 0 is the registration made by registerOnServer.
        assertEquals("Lee-Smith", server.requests("registerdevice").get(1).body.getString("last"));
        assertEquals("Lee-Smith", AccountHelpers.getAccount(realm, "lakeside").getMetaData().get(1).getValue());
        // An update fetches no welcome messages.
        assertTrue(server.requests("getWelcomeMsgByAcctFriendlyName").isEmpty());
    }

    private void registerOnServer() {
        // setHardwareID reads the id set up by grantDeviceId before the direct register call.
        MSSMAdapter.setHardwareID(app);
        MSSMAdapter.register("Ann", "Lee", "lakeside", "device-1", "5550100");
        realm.beginTransaction();
        AccountHelpers.getAccount(realm, "lakeside").setRegistered(true);
        realm.commitTransaction();
    }

    @Test
    public void leavingAddOrEditAccountWhileItsRequestRunsChangesNothingLate() throws Exception {
        // The lock holds the server's replies back until the screen is gone.
        server.gate.lock();
        ActivityController<AddAccountActivity> add = Robolectric.buildActivity(AddAccountActivity.class).setup();
        add.get().addAccount("lakeside");
        // The screen is destroyed while its request is still waiting at the gate.
        add.pause().stop().destroy();
        server.gate.unlock();
        // Runs the reply that the worker posts to the main looper once the gate opens; with the
        // screen destroyed, nothing is stored.
        runNextPost();
        assertNull(AccountHelpers.getAccount(realm, "lakeside"));

        Intent intent = addViaScreen("lakeside");
        grantDeviceId();
        registerOnServer();
        ActivityController<EditAccountActivity> edit = Robolectric.buildActivity(EditAccountActivity.class, intent).setup();
        fill(edit.get(), "Ann", "Lee", "5550100", "42");
        server.gate.lock();
        edit.get().findViewById(R.id.buttonRegister).performClick();
        // Back is pressed while the update is running, then the screen is destroyed before the
        // reply arrives.
        edit.get().onBackPressed();
        edit.pause().stop().destroy();
        server.gate.unlock();
        runNextPost();
        // No toast appears: the late reply has no effect on a closed screen.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backOnAnUnregisteredAccountAsksToContinueOrRemoveIt() throws Exception {
        EditAccountActivity edit = edit(addViaScreen("lakeside"));

        // Back on an unregistered account asks the user first instead of leaving.
        edit.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account Not Registered", shadowOf(dialog).getMessage());
        // Continue keeps the screen open and the account stored.
        tapInDialog("Continue");
        assertFalse(edit.isFinishing());
        assertNotNull(AccountHelpers.getAccount(realm, "lakeside"));

        edit.onBackPressed();
        // Remove Account deletes the account and goes to the notification list.
        tapInDialog("Remove Account");
        assertNull(AccountHelpers.getAccount(realm, "lakeside"));
        assertEquals(NotificationListActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accountsAreListedByCompanyNameAndCanBeOpenedDeletedAndAdded() throws Exception {
        registered("lakeside");
        registered("contoso");
        // A push for fire-drill on account 7 stores a notification, and deleting the account must
        // report it.
        new NotificationFetch(app, null).fetch(push("fire-drill", 7));
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        ListView list = accounts.findViewById(R.id.listView);

        // Rows are sorted by company name, so Contoso comes before Lakeside.
        assertEquals("Contoso Security", ((AccountObject) list.getAdapter().getItem(0)).getCompanyName());
        assertEquals("Lakeside Builders", ((AccountObject) list.getAdapter().getItem(1)).getCompanyName());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opening a row passes that account's id: 12 for Contoso.
        assertEquals(12, shadowOf(accounts).getNextStartedActivity().getIntExtra("accountID", 0));

        // Row 1 is Lakeside.
        swipeLeft(list, 1);
        tapInDialog("Delete");
        assertNull(AccountHelpers.getAccount(realm, "lakeside"));
        // The account's notification is marked deleted.
        assertTrue(NotificationHelpers.getNotification(realm, "fire-drill").isDeleted());
        // The server receives a device event of type 6 for the notification; it is sent in the
        // background, hence the wait.
        waitFor(() -> events(6).equals(Arrays.asList("fire-drill")));
        // The list follows the deletion, leaving one row.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(accounts).clickMenuItem(R.id.menu_addaccount);
        // The add menu item opens Add Account.
        assertEquals(AddAccountActivity.class.getName(), shadowOf(accounts).getNextStartedActivity().getComponent().getClassName());
    }
}
