/*
 * Shows one input field per metadata entry of the account whose ID arrives in the "accountID"
 * extra, and registers the device for that account. registerClick makes sure a hardware ID exists,
 * asking for READ_PHONE_STATE first if none is stored. register then validates the fields, saves
 * them back into the metadata and calls MSSMAdapter.register on a background thread. On success
 * the credential is stored, the account is marked registered, and NotificationListActivity comes
 * to the front; a first registration also downloads welcome messages and updates the push token.
 * editTextList holds the fields in the same order as the metadata list, and saving and reading
 * depend on that match.
 */
package com.mivodor.mobile.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.mivodor.mobile.android.PushTokenUpdate;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.SAApplication;
import com.mivodor.mobile.android.db.AccountHelpers;
import com.mivodor.mobile.android.db.AccountObject;
import com.mivodor.mobile.android.db.MetaDataObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.shared;
import com.mivodor.mobile.android.mssm.MSSMAdapter;
import com.mivodor.mobile.android.mssm.RegisterResponse;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

public class EditAccountActivity extends LocationAwareActivity {

    /**
     * True until onCreate finds the account already registered; after that, a success skips the
     * welcome download and push token update, and the button reads Update.
     */
    private boolean registering = true;
    Realm realm;

    private final String TAG = "EditAccountActivity";

    private AccountObject accountObject;
    private Button registerButton;
    private ProgressBar progressBar;
    EditAccountActivity activity;
    private Bus bus;

    /**
     * Position i in this list edits metadata entry i; saveMetaData and validateFields rely on that
     * order.
     */
    List<EditText> editTextList = new ArrayList<>();

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_editaccount);

        Crashlytics.log(Log.INFO, TAG,"onCreate()");

        activity = this;

        bus = ((SAApplication) this.getApplication()).getBus();

        Intent i = getIntent();
        // A missing extra gives 0; if no account has that ID, the transaction is cancelled and the
        // screen finishes at once.
        int accountID = i.getIntExtra("accountID",0);

        realm = shared.getSafeInstance(this);

        // The whole build of the form runs inside this transaction, which is cancelled on the
        // early return and committed at the end of onCreate.
        realm.beginTransaction();

        accountObject = AccountHelpers.getAccount(realm, accountID);

        if(accountObject == null) {
            realm.cancelTransaction();
            finish();
            return;
        }

        this.setTitle(accountObject.getCompanyName());

        registerButton = findViewById(R.id.buttonRegister);
        progressBar = findViewById(R.id.progressBar);

        if(accountObject.getRegistered()) {
            registering = false;
            registerButton.setText("Update");
        }

        LinearLayout linearLayout = findViewById(R.id.linearLayoutRegistration);

        // One input field per metadata entry; the last one gets the "go" action
        int fieldNumber = 1;
        // Example: with three metadata entries the fields are numbered 1 to 3, and only field 3,
        // where fieldNumber equals the size, gets the GO action; the others get NEXT.
        for (final MetaDataObject metaData : accountObject.getMetaData()) {
            EditText editText = new EditText(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 15, 0, 0);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            editText.setLayoutParams(layoutParams);
            editText.setEms(10);
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setSingleLine();
            editText.setGravity(Gravity.CENTER_HORIZONTAL);
            editText.setHint(metaData.getKey());
            // The stored value is shown as text and the key as the hint, so an empty value shows
            // the key instead.
            editText.setText(metaData.getValue());
            Crashlytics.log(Log.INFO, TAG,"Restoring "+metaData.getKey()+" - "+metaData.getValue());
            // Only the type "number", in any case, gets a numeric keyboard; every other type keeps
            // the default text input.
            if(metaData.getType().equalsIgnoreCase("number"))
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            if(fieldNumber==accountObject.getMetaData().size())
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
            else
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            linearLayout.addView(editText);
            editTextList.add(editText);
            fieldNumber++;
        }

        realm.commitTransaction();

    }

    @Override
    public void onResume() {

        super.onResume();

        Crashlytics.log(Log.INFO, TAG,"onResume()");

    }

    /**
     * Requires at least three fields, since it reads positions 0, 1 and 2 directly; any empty
     * field makes it show a warning dialog and return false.
     */
    private boolean validateFields() {
        String errorMessage = "Please fill in all fields.";
        boolean valid = true;

        if(editTextList.get(0).getText().toString().length()<=0) {
            errorMessage = "Please enter a first name.";
            valid = false;
        }

        if(editTextList.get(1).getText().toString().length()<=0) {
            errorMessage = "Please enter a last name.";
            valid = false;
        }

        if(editTextList.get(2).getText().toString().length()<=0) {
            errorMessage = "Please enter a phone number.";
            valid = false;
        }

        for(EditText editText : editTextList) {
            if(editText.getText().toString().length()<=0){
                errorMessage = "Please fill in all fields.";
                valid = false;
            }
        }

        // An exception while showing the dialog is caught and dropped, and the method still
        // returns false.
        if(!valid) {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .create()
                        .show();
            }catch(Exception e){
            }
        }

        return valid;
    }

    /**
     * Writes every field back to the metadata entry at the same position, in a single transaction
     * so all values commit together.
     */
    private void saveMetaData() {
        realm.beginTransaction();
        int i = 0;
        for(EditText editText : editTextList) {
            String newValue =  editText.getText().toString();
            MetaDataObject metaDataObject = accountObject.getMetaData().get(i);
            metaDataObject.setValue(newValue);
            Crashlytics.log(Log.INFO, TAG,"Setting "+metaDataObject.getKey()+" - "+newValue);
            i++;
        }
        realm.commitTransaction();
    }

    /**
     * Request code used both when asking for the permission and when matching the answer in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_READ_PHONE_STATE = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_READ_PHONE_STATE: {
                // Registration continues only when the single requested permission was granted; a
                // denial leaves the screen as it was, with no message.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "Permission granted");
                    MSSMAdapter.setHardwareID(this);
                    register();
                }
            }
        }
    }

    public void registerClick(View v) {

        // A stored hardware ID lets registration start at once; without one, the permission is
        // checked first.
        String hardwareID = MSSMAdapter.getHardwareID(this);

        if(hardwareID == null) {

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale should be shown, a dialog explains the need and
                // its button makes the request; the answer arrives in onRequestPermissionsResult.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {

                    new AlertDialog.Builder(this)
                            .setTitle("Permission Request")
                            .setMessage("Syn-Apps Mobile needs to access your device ID in order to register to receive notifications.")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{Manifest.permission.READ_PHONE_STATE},
                                            PERMISSION_READ_PHONE_STATE);
                                }
                            }).show();

                } else {
                    // no rationale to show, request directly
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            PERMISSION_READ_PHONE_STATE);
                }
            } else {
                // The permission is already granted, so the hardware ID is set and registration
                // starts without asking.
                MSSMAdapter.setHardwareID(this);
                register();
            }
        } else {
            register();
        }
    }

    public void register() {

        // Invalid fields stop here, before anything is saved or sent.
        if(!validateFields()) {
            return;
        }

        // The typed values are saved first, so the values read below come from Realm with the
        // edits applied.
        saveMetaData();

        progressBar.setVisibility(View.VISIBLE);
        // The button stays disabled until the response is handled, so a second tap can't start a
        // parallel request.
        registerButton.setEnabled(false);

        final String accountFriendlyName = accountObject.getFriendlyName();

        for(MetaDataObject mdo : accountObject.getMetaData()) {
            Crashlytics.log(Log.INFO, TAG,"Registering: "+mdo.getValue());
        }

        // The values are copied into final strings on the UI thread because the Realm object can't
        // be read from the background thread below.
        final String firstName = accountObject.getMetaData().get(0).getValue();
        final String lastName = accountObject.getMetaData().get(1).getValue();
        final String phoneNumber = accountObject.getMetaData().get(2).getValue();

        AccountHelpers.updateAccount(activity, accountFriendlyName);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final RegisterResponse response;

                String hardwareID = MSSMAdapter.getHardwareID(getApplicationContext());

                // The network request runs on this background thread; a result of SUCCESS, in any
                // case, counts as success both here and on the UI thread.
                response = MSSMAdapter.register(firstName, lastName, accountFriendlyName, hardwareID, phoneNumber);

                Log.w("Register response", response.getResult());

                if(response.getResult().equalsIgnoreCase("SUCCESS") ){
                    // Welcome messages, the "welcome" bus post and the push token update happen
                    // only for an account that was not registered when the screen opened.
                    if(registering) {
                        NotificationHelpers.downloadWelcomeMessages(activity, accountFriendlyName, activity.getLastLocation());
                        bus.post("welcome");

                        PushTokenUpdate.update(getApplicationContext());
                    }
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen was closed during the request, so its Realm is closed too.
                        if (realm.isClosed()) return;

                        progressBar.setVisibility(View.INVISIBLE);
                        registerButton.setEnabled(true);
                        if(response.getResult().equalsIgnoreCase("SUCCESS")) {

                            String success = "Account successfully added";
                            // On a first registration the account is still unregistered at this
                            // point, so the text reads added; it is marked registered only
                            // afterwards.
                            if(accountObject.getRegistered()) {
                                success = "Account successfully updated";
                            }

                            Toast.makeText(activity, success, Toast.LENGTH_SHORT).show();

                            // The credential and the registered flag are written in one
                            // transaction before leaving the screen.
                            realm.beginTransaction();
                            accountObject.setCredential(response.getCredential());
                            accountObject.setRegistered(true);
                            realm.commitTransaction();
                            Crashlytics.log(Log.INFO, TAG,"registration was a success!");
                            Intent intent = new Intent(activity, NotificationListActivity.class);
                            // CLEAR_TOP brings an existing NotificationListActivity forward and
                            // finishes the screens above it, including this one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);

                        } else {
                            Crashlytics.log(Log.ERROR, TAG,"registration was unsuccessful!");
                            Crashlytics.log(Log.ERROR, TAG,"Registration result : "+response.getResult());

                            try {
                                new AlertDialog.Builder(activity)
                                        .setTitle("Warning")
                                        .setMessage(response.getResult())
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        })
                                        .create()
                                        .show();
                            }catch(Exception e){
                            }
                        }
                    }
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onDestroy() {
        // Closed even when onCreate returned early, since the Realm was opened before the account
        // lookup.
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A registered account leaves at once; an unregistered one must choose to keep editing or
        // remove the account.
        if(accountObject.getRegistered()) {
            finish();
        } else {
            try {
                new AlertDialog.Builder(this)
                        .setTitle("Warning")
                        .setMessage("Account Not Registered")
                        .setCancelable(false)
                        .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setNegativeButton("Remove Account", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Deletes the unregistered account from this Realm, then returns
                                // to the notification list, clearing the screens above it.
                                AccountHelpers.deleteAccount(getApplicationContext(), realm, accountObject, activity.getLastLocation());
                                Intent intent = new Intent(activity, NotificationListActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        })
                        .create()
                        .show();
            } catch(Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

}
