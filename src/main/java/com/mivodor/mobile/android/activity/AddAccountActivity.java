/*
 * Takes an account name typed into a single field and, when Enter is pressed, turns it into a
 * stored account, then opens EditAccountActivity for it. A name already stored locally skips the
 * network. Otherwise a background thread fetches account info, metadata and settings through
 * MSSMAdapter and hands them to the UI thread, which writes the account in one Realm transaction
 * only if all three succeeded. While the fetch runs, a progress bar shows and Back is ignored.
 * Holding a finger on the screen for about ten seconds opens InfoActivity instead.
 */
package com.mivodor.mobile.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.shared;
import com.mivodor.mobile.android.mssm.AccountInfoResponse;
import com.mivodor.mobile.android.mssm.GetMetaDataResponse;
import com.mivodor.mobile.android.mssm.GetSettingsResponse;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import io.realm.Realm;

public class AddAccountActivity extends AppCompatActivity {

    private Realm realm;
    private final String TAG = "AddAccountActivity";
    private final Activity activity = this;
    /**
     * Set true for the length of a fetch so onBackPressed ignores Back; cleared on the UI thread
     * once the results have been handled.
     */
    private Boolean disableBackButton = false;

    /**
     * Ticks left before the info screen opens; reset to 10 on each touch-down. Traced: the first
     * tick runs at once with 10 and lowers it to 9, then one tick follows each second, the tick at
     * about 9 s lowers it to 0, and the tick at about 10 s calls showInfo.
     */
    long infoCounter = 10;
    Handler infoTimerHandler = new Handler();

    // Counts down once per second while the screen is held; opens the info screen at zero
    Runnable infoTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Crashlytics.log(Log.INFO, TAG,"infoTimer: "+infoCounter);
            if(infoCounter == 0) {
                showInfo();
            } else {
                infoCounter--;
                infoTimerHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.activity_addaccount);

        realm = shared.getSafeInstance(this);

        final EditText editText = findViewById(R.id.editText);

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter acts only on key-down, so the matching key-up does not start a second
                // request; empty input returns false and the key is handled as usual.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    String signUpCode = ((EditText) findViewById(R.id.editText)).getText().toString();

                    if(signUpCode.length()>0) {
                        addAccount(signUpCode);
                        return true;
                    }
                }
                return false;
            }
        });

        findViewById(android.R.id.content).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true for the press makes this view receive the rest of the
                    // gesture, including the ACTION_UP that stops the timer.
                    case MotionEvent.ACTION_DOWN:
                        infoCounter = 10;
                        // A zero delay runs the first tick on the next pass of the main looper,
                        // not inside this call.
                        infoTimerHandler.postDelayed(infoTimerRunnable, 0);
                        Crashlytics.log(Log.INFO, TAG,"info touch start");
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Releasing, or a press that is cancelled, cancels the pending tick, so the
                        // info screen opens only after an unbroken hold.
                        infoTimerHandler.removeCallbacks(infoTimerRunnable);
                        return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onDestroy() {
        realm.close();
        super.onDestroy();
    }

    public void showInfo() {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        EditText editText = findViewById(R.id.editText);
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard up each time the screen resumes, so the name can be typed
        // straight away.
        imgr.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    public void addAccount(final String friendlyName) {
        AccountObject checkAccount;
        // Looks up an existing account by the typed name; if one exists, no fetch is made and the
        // edit screen opens for it.
        checkAccount = AccountHelpers.getAccount(realm, friendlyName);
        if(checkAccount != null) {
            Crashlytics.log(Log.ERROR, TAG,"Account already created");
            editAccount(checkAccount.getId());
            return;
        }

        final ProgressBar progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        disableBackButton = true;

        // The three MSSMAdapter calls run in order on this thread; only their results cross to the
        // UI thread, where Realm and the views are used.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final AccountInfoResponse info = MSSMAdapter.getAccountInfo(friendlyName);
                final GetMetaDataResponse metaDataResponse = MSSMAdapter.getAccountMetaData(friendlyName);
                final GetSettingsResponse settingsResponse = MSSMAdapter.getSettings(friendlyName);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen was closed during the fetch, so its Realm is closed too.
                        if (realm.isClosed()) return;

                        Boolean registered = false;

                        // All three results must equal SUCCESS, ignoring case; any other result
                        // from any one call takes the error dialog instead.
                        if(info.getResult().equalsIgnoreCase("SUCCESS") &&
                                metaDataResponse.getResult().equalsIgnoreCase("SUCCESS") &&
                                settingsResponse.getResult().equalsIgnoreCase("SUCCESS")) {

                            realm.beginTransaction();

                            // The row is keyed by the ID the server returns, not by the typed
                            // name, so a name that maps to an existing ID updates that row instead
                            // of creating a second one.
                            int accountID = info.getId();
                            AccountObject account = AccountHelpers.getAccount(realm, accountID);

                            if(account==null)
                                account = realm.createObject(AccountObject.class, accountID);

                            // registered is false here, so the account is stored unregistered
                            // until the register step in EditAccountActivity sets it true.
                            account.setRegistered(registered);
                            account.setFriendlyName(friendlyName);

                            AccountHelpers.updateAccountInfo(realm, activity, account, info);

                            // These defaults are written before updateSettings, so any field it
                            // writes from the fetched settings ends with that value.
                            account.setExpireDays(14);
                            account.setExpireMessages(10);
                            account.setRequestAssistanceEnable(false);
                            account.setRequestAssistanceButtonText("Request Assistance");
                            account.setEnableReply(false);

                            AccountHelpers.updateSettings(realm, account, settingsResponse);

                            // The three entries are added in the order EditAccountActivity reads
                            // by position 0, 1 and 2 as first name, last name and phone number;
                            // updateMetaData then applies the fetched metadata.
                            AccountHelpers.addMetaData(realm, account, "First Name", "string");
                            AccountHelpers.addMetaData(realm, account, "Last Name", "string");
                            AccountHelpers.addMetaData(realm, account, "Phone Number", "number");
                            AccountHelpers.updateMetaData(realm, account, metaDataResponse);

                            realm.commitTransaction();

                            ProgressBar progressBar = findViewById(R.id.progressBar);
                            progressBar.setVisibility(View.VISIBLE);
                            editAccount(account.getId());

                        } else {
                            Crashlytics.log(Log.ERROR, TAG,"Account info fetch was unsuccessful!");
                            // Any exception from building or showing the dialog is logged to
                            // Crashlytics rather than thrown.
                            try {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Sorry")
                                        .setMessage("Please check your account name and try again.")
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create()
                                        .show();
                            }catch(Exception e){
                                Crashlytics.logException(e);
                            }
                        }

                        // Runs after either branch, so the progress bar hides and Back works again
                        // whether the fetch succeeded or not.
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.INVISIBLE);
                        disableBackButton = false;
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // Back does nothing while a fetch is running.
        if(!disableBackButton)
            super.onBackPressed();
    }


    public void editAccount(int accountID) {
        Intent intent;
        intent = new Intent(activity, EditAccountActivity.class);
        intent.putExtra("accountID", accountID);
        startActivity(intent);
    }

}
