/*
 * Lists the stored notifications that are not marked deleted, grouped into sections by the section
 * adapter and ordered by account, then newest first. Two paths refresh the list on the UI thread:
 * any write to the realm, and any String posted on the event bus. Item rows offer Confirm and
 * Delete through a left-swipe menu, and tapping a row opens its detail screen. Holding the panic
 * button runs a five-second countdown on a Handler; if it reaches zero, a panic request goes out
 * on a background thread and its result returns through SetDeviceEventFinished as a toast. The
 * realm opened in onCreate is shared by every handler and is closed in onDestroy, together with
 * the bus unregistration and removal of the pending timer.
 */
package com.mivodor.mobile.android.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.mivodor.mobile.android.DeviceEventProcessor;
import com.mivodor.mobile.android.ISetDeviceEventCallback;
import com.mivodor.mobile.android.NotificationFetch;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.SAApplication;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationListAdapter;
import com.mivodor.mobile.android.db.NotificationObject;
import com.mivodor.mobile.android.db.NotificationSectionAdapter;
import com.mivodor.mobile.android.db.shared;
import com.mivodor.mobile.android.mssm.DeviceEventTypeEnum;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the device event callback so that this activity can be passed as the callback to
 * DeviceEventProcessor for panic and confirm requests.
 */
public class NotificationListActivity extends LocationAwareActivity implements ISetDeviceEventCallback {
    static String TAG = "NotifListActivity";

    /**
     * Holds this for anonymous inner classes, where a bare this would refer to the inner object
     * instead of the activity.
     */
    private final NotificationListActivity activity = this;

    private NotificationListAdapter adapter;
    private NotificationSectionAdapter sectionedAdapter;
    private SwipeMenuListView listView;

    /**
     * Kept in a field so that onDestroy can remove this exact listener instance before it closes
     * the realm.
     */
    private RealmChangeListener<Realm> realmListener;
    /**
     * Opened in onCreate and used by the query, listeners, dialogs and menu actions, so it must
     * stay open until onDestroy closes it.
     */
    private Realm realm;

    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private Bus bus;

    /**
     * Seconds left before a held panic button fires; each press resets it to 5, and
     * panicTimerRunnable counts it down.
     */
    long panicCounter = 5;
    /**
     * Created while the activity is being constructed on the main thread, so the countdown runs on
     * the UI thread and may update views.
     */
    Handler panicTimerHandler = new Handler();
    /**
     * Each run shows the count, decrements it and reposts itself one second later. After a reset
     * to 5 the display reads 5, 4, 3, 2, 1, and the sixth run, about five seconds after the press,
     * sees 0 and fires. A release before then removes the pending run, so nothing is sent.
     */
    Runnable panicTimerRunnable = new Runnable() {
        public void run() {

            TextView counterView = activity.findViewById(R.id.counterView);

            // At zero the runnable does not repost itself, so the countdown ends here.
            if ( panicCounter == 0 ) {
                counterView.setVisibility(View.INVISIBLE);

                String token = MSSMAdapter.getHardwareID(activity);
                String nickname = AccountHelpers.getFriendlyNameForPanicButton(realm);

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        DeviceEventProcessor.respondPanic(activity, activity.getLastLocation(), activity);
                    }
                };

                // The panic request runs on a new thread to keep the UI thread free; its outcome
                // arrives through SetDeviceEventFinished, which moves the toast back to the UI
                // thread.
                Thread t = new Thread(runnable);t.start();

            } else {
                // The count is shown before it is decremented, so the first number the user sees
                // is 5, not 4.
                counterView.setText(String.format("%d", panicCounter));
                panicCounter--;
                panicTimerHandler.postDelayed(this, 1000);
            }

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    }

    /**
     * Request code for the phone-state permission; it differs from the location code 1 so the two
     * requests can be told apart.
     */
    final int PERMISSION_READ_PHONE_STATE = 2;

    /**
     * Acts only while no hardware ID is stored. If the permission is already granted, it stores
     * the ID at once. Otherwise it requests the permission, first showing an explanation dialog
     * that cannot be cancelled when the system says a rationale is due.
     */
    public void checkHardwareIDPermission() {
        if( MSSMAdapter.getHardwareID(this) == null ) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    // Show an expanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.


                    new android.app.AlertDialog.Builder(this)
                            .setTitle("Permission Request")
                            .setMessage("Northwind Alerts needs to access your device ID in order to register to receive notifications.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // This is the only button on a dialog that cannot be cancelled, so
                                // the request always follows the explanation.
                                public void onClick(DialogInterface dialog, int which) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.READ_PHONE_STATE},
                                            PERMISSION_READ_PHONE_STATE);
                                }
                            })
                            .show();


                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            PERMISSION_READ_PHONE_STATE);
                }
            } else {
                // The permission is already granted, so the ID can be stored without prompting.
                MSSMAdapter.setHardwareID(this);
            }
        }
    }

    final int PERMISSION_ACCESS_FINE_LOCATION = 1;

    /**
     * Follows the same flow as checkHardwareIDPermission but for fine location, and with no
     * precondition; when the permission is already granted it does nothing.
     */
    private void checkLocationPermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.


                new android.app.AlertDialog.Builder(this)
                        .setTitle("Permission Request")
                        .setMessage("Northwind Alerts would like access to your location to track notification status.")
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        PERMISSION_ACCESS_FINE_LOCATION);
                            }
                        })
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSION_ACCESS_FINE_LOCATION);


            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        bus = ((SAApplication) getApplication()).getBus();

        realm = shared.getSafeInstance(this);

        RealmQuery<NotificationObject> realmQuery;
        realmQuery = realm.where(NotificationObject.class);
        // Notifications marked deleted stay in the database but are filtered out of this list.
        realmQuery = realmQuery.equalTo("isDeleted", false);
        // Sorting by account first keeps each account's rows next to each other so the section
        // adapter can group them, and within an account a later message comes before an earlier
        // one.
        realmQuery = realmQuery.sort("accountID", Sort.ASCENDING, "dateReceived", Sort.DESCENDING);

        RealmResults<NotificationObject> realmResults = realmQuery.findAll();

        listView = activity.findViewById(R.id.listView);

        boolean updateOnChange = true;
        adapter = new NotificationListAdapter(this, realmResults, updateOnChange);
        // The section adapter wraps the item adapter, so list positions also count header rows;
        // the handlers below resolve positions through sectionedAdapter for that reason.
        sectionedAdapter = new NotificationSectionAdapter(this, adapter);

        // Any commit to this realm, including the confirm and delete actions below, triggers a
        // full list refresh.
        realmListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                Crashlytics.log(Log.INFO, TAG, "realm changed");
                refreshListView();
            }
        };
        realm.addChangeListener(realmListener);

        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {

                // The view type decides whether a row gets swipe buttons. Headers fall through
                // with an empty menu, so they show no actions.
                int viewType = menu.getViewType();

                // 0 = section header, 1 = notification item
                switch( viewType ) {
                    case 0:
                        break;
                    case 1: {
                        SwipeMenuItem confirmItem = new SwipeMenuItem( getApplicationContext() );
                        confirmItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9, 0xCE)));
                        confirmItem.setWidth(dp2px(75));
                        confirmItem.setTitle("Confirm");
                        confirmItem.setTitleSize(16);
                        confirmItem.setTitleColor(Color.WHITE);
                        // Added first, so it is index 0 in the click listener and delete is index
                        // 1; reordering these calls would swap the actions.
                        menu.addMenuItem(confirmItem);

                        SwipeMenuItem deleteItem = new SwipeMenuItem( getApplicationContext() );
                        deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                        deleteItem.setWidth(dp2px(75));
                        deleteItem.setTitle("Delete");
                        deleteItem.setTitleSize(16);
                        deleteItem.setTitleColor(Color.WHITE);
                        menu.addMenuItem(deleteItem);

                        break;
                    }
                }
            }
        };


        // set creator
        listView.setMenuCreator(creator);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                // The position includes header rows, so the lookup goes through the section
                // adapter. The cast relies on menu clicks coming only from notification rows,
                // which are the only rows given menu items.
                NotificationObject object = (NotificationObject) sectionedAdapter.getItem(position);

                switch (index) {
                    case 0:
                        confirmNotification(object);
                        // After the confirmation is written, the instance ID is posted on the bus;
                        // refreshNotifications here receives it and refreshes the list.
                        bus.post(object.getInstanceID());
                        break;
                    case 1:
                        String id = object.getInstanceID();
                        NotificationHelpers.deleteNotification(getApplicationContext(), realm, object.getInstanceID(), activity.getLastLocation() );
                        NotificationHelpers.clearNotifications(getApplicationContext());
                        bus.post(id);
                        break;
                }

                // In this swipe list library, returning false lets the opened menu close after the
                // action.
                return false;
            }
        });

        // Only a leftward swipe opens the row menu.
        listView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NotificationObject notification = (NotificationObject) sectionedAdapter.getItem(position);
                showNotification(notification);
            }
        });

        listView.setAdapter(sectionedAdapter);

        Button panicButton = activity.findViewById(R.id.panicButton);
        // Only press and release (or a cancelled press) are handled here. Returning true for those
        // claims the touch sequence, and any other action returns false.
        panicButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                TextView counterView = activity.findViewById(R.id.counterView);

                switch( event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        // Start timer
                        panicCounter = 5;
                        // A delay of 0 runs the first tick on the next pass of the loop, so 5
                        // appears at once.
                        panicTimerHandler.postDelayed(panicTimerRunnable, 0);
                        counterView.setVisibility(View.VISIBLE);
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    // Up and cancel are both treated as release, so a gesture taken over by a
                    // parent view also stops the countdown.
                    case MotionEvent.ACTION_UP:
                        // Stop timer
                        panicTimerHandler.removeCallbacks(panicTimerRunnable);
                        counterView.setVisibility(View.INVISIBLE);
                        return true;
                }

                return false;
            }
        });

        // Registered here and unregistered in onDestroy, so bus refreshes keep arriving for the
        // whole lifetime, including while the activity is in the background.
        bus.register(this);

        AccountHelpers.updateAllAccounts(this);

        NotificationHelpers.expireMessages(this, getLastLocation());
    }

    /**
     * Notifies both adapters, because the section headers are derived from the inner data, then
     * redraws the visible rows and scrolls to the top, where the newest message of the first
     * account is.
     */
    private void refreshListView() {
        Crashlytics.log(Log.INFO, TAG, "refreshListView()");
        adapter.notifyDataSetChanged();
        sectionedAdapter.notifyDataSetChanged();
        listView.invalidateViews();
        listView.smoothScrollToPosition(0);
    }

    /**
     * Receives any String posted on the bus, whether an instance ID or "all", and ignores its
     * value. Posting to a main-looper handler lets posts from background threads still update the
     * list on the UI thread.
     */
    @Subscribe
    public void refreshNotifications(String instanceID) {
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refreshListView();
            }
        });

    }

    /**
     * Reports the confirmation first, then sets the flag inside a write transaction, since Realm
     * rejects changes to managed objects outside one. The commit fires the realm listener, which
     * refreshes the list.
     */
    protected void confirmNotification(NotificationObject object) {
        DeviceEventProcessor.msgConfirmed(object.getInstanceID(), this, getLastLocation(), this );
        realm.beginTransaction();
        object.setIsConfirmed(true);
        realm.commitTransaction();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending countdown first, so that a panic cannot fire after the screen is
        // gone. The listener is removed before the realm is closed, and super runs last.
        panicTimerHandler.removeCallbacks(panicTimerRunnable);
        bus.unregister(this);
        realm.removeChangeListener(realmListener);
        realm.close();

        super.onDestroy();
    }

    /**
     * The clicked view's tag must hold an Integer account ID. The method returns quietly when no
     * account matches; otherwise it asks for confirmation before deleting all of that account's
     * notifications.
     */
    public void deleteCompanyClick(View view) {
        int accountID = (int) view.getTag();

        AccountObject account = AccountHelpers.getAccount(realm, accountID);

        if( account == null ) return;

        try {
            new AlertDialog.Builder(activity)
                    .setTitle("Delete notifications")
                    .setMessage("Delete all notifications for " + account.getCompanyName())
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener()  {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Crashlytics.log(Log.INFO, TAG, "Delete: " + account.getCompanyName());
                            NotificationHelpers.deleteNotifications(activity, realm, account, activity.getLastLocation() );
                            // Posting "all" instead of an ID still reaches refreshNotifications,
                            // which ignores the value.
                            bus.post("all");
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch(Exception e ) {
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the getIntent calls below read this new intent and not
        // the one that first created the activity.
        setIntent(intent);

        Map<String, String> details = new HashMap<String, String>();

        // Check if we've been launched by notification
        if ("OPEN_NOTIFICATION".equals(getIntent().getAction())) {

            if (getIntent().getExtras() != null) {

                // Each extra is copied into the map as a string; Bundle.getString returns null for
                // extras of any other type.
                for (String key : getIntent().getExtras().keySet()) {
                    String value = getIntent().getExtras().getString(key);
                    Log.d(TAG, "Key: " + key + " Value: " + value);
                    details.put(key, value );
                }
            }

            // The fetch task receives the collected details and the last known location.
            NotificationFetch task = new NotificationFetch(this.getApplicationContext(), this.getLastLocation());
            task.execute(details);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Read again on every resume, so account changes made on other screens show when the user
        // comes back. Exactly one of the panic button and the logo is visible.
        boolean panicEnabled = AccountHelpers.panicButtonEnabled(realm);

        ImageView logoView = activity.findViewById(R.id.imageViewLogo);
        Button panicButton = activity.findViewById(R.id.panicButton);

        if (panicEnabled) {
            // Relies on panicAccount returning an account whenever panic is enabled.
            panicButton.setText(AccountHelpers.panicAccount(realm).getRequestAssistanceButtonText());
            panicButton.setVisibility(View.VISIBLE);
            logoView.setVisibility( View.INVISIBLE);
        } else {
            panicButton.setVisibility(View.INVISIBLE);
            logoView.setVisibility( View.VISIBLE);

            String url = AccountHelpers.getRandomBrandingAddress(realm);

            if( url == "") {
                // With no branding address, the logo bundled with the app is loaded instead.
                Picasso.with(this).load( R.drawable.syn_apps_current_logo2012 ).into(logoView);
            } else{
                Picasso.with(this).load( url ).into(logoView);
            }
        }
    }

    /**
     * Called after setContentView installs the layout; it links the empty placeholder so that it
     * shows in place of the list when there are no rows.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();

        View empty = findViewById(R.id.emptyListView);
        ListView list = findViewById(R.id.listView);
        list.setEmptyView(empty);
    }

    public void showNotification(NotificationObject notification) {
        Intent i = new Intent(this, NotificationActivity.class);
        // Only the instance ID is passed, under the key NotificationInstanceID; the notification
        // object itself is not put in the intent.
        i.putExtra("NotificationInstanceID", notification.getInstanceID());
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_notifications, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_accounts) {
            startActivity(new Intent(this, AccountsActivity.class));
            return true;
        }

        // Every selection is reported as handled, including items other than accounts.
        return true;
    }

    /**
     * Runs on every start, and the result of checkPlayServices is not used here. Without a
     * registered account it opens the add-account screen and skips the permission prompts; those
     * run on a later start once an account exists.
     */
    @Override
    protected void onStart() {
        super.onStart();

        checkPlayServices();

        if( AccountHelpers.registeredAccount(realm) == false ) {
            showAddAccount();
        } else {
            checkHardwareIDPermission();
            checkLocationPermission();
        }
    }

    private void showAddAccount() {
        startActivity(
                new Intent(this, AddAccountActivity.class)
        );

    }

    /**
     * Returns true only when Play Services is available. For a problem the user can fix, it shows
     * the system dialog, and cancelling that dialog finishes this activity; a problem the user
     * cannot fix is only logged.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        activity.finish();
                        Crashlytics.log(Log.INFO, TAG, "Cancelled.");
                    }
                }).show();
            } else {
                Crashlytics.log(Log.INFO, TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    @Override
    public void SetDeviceEventFinished(DeviceEventTypeEnum eventTypeEnum, Boolean status, String message) {

        String displayMessage = "";

        // Only PANIC events produce visible feedback; events of any other type are ignored here.
        if (eventTypeEnum == DeviceEventTypeEnum.PANIC) {
            if (status) {
                displayMessage = "Assistance Requested";

            } else {
                displayMessage = "Panic Request Failed!";
            }

            // The anonymous Runnable can capture only effectively final locals, and displayMessage
            // is reassigned above, so a final copy is taken.
            final String displayMessageCopy = displayMessage;

            // The callback can arrive from the background thread started for the panic request, so
            // the toast is shown through runOnUiThread.
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    Toast toast = Toast.makeText(activity, displayMessageCopy, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
    }
}
