/*
 * Receives Firebase push messages and token refreshes. On creation it asks the fused provider for
 * the last known location, if the location permission allows, and caches it through onSuccess.
 * Each incoming message's data map is then handed, with that cached location, to a
 * NotificationFetch that runs synchronously. A new token is forwarded via MSSMAdapter.updatePush
 * once a hardware ID exists.
 */
package com.mivodor.mobile.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import java.util.Map;

/**
 * Class which extends the FirebaseMessagingService and handles messages from a push notification.
 */
public class PushListenerService  extends FirebaseMessagingService implements OnSuccessListener<Location>{

    private static final String TAG = "PushListenerService";
    private Location lastLocation = null;
    private FusedLocationProviderClient fusedLocationProviderClient;

    @Override
    public void onCreate() {
        super.onCreate();
        Crashlytics.log(Log.INFO, TAG, "onCreate");
        // Below API 23 permissions are granted at install, so the runtime check only applies from
        // Marshmallow on; on denial the client is never created and lastLocation stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M /*Marshmallow API 23*/) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Crashlytics.log(Log.INFO, TAG, "Location permission denied");
                return;
            }
        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        // The lookup is asynchronous, so a message that arrives before it completes is processed
        // with a null location.
        task.addOnSuccessListener(this);
    }

    public void onSuccess(Location location) {
        // A null result (no known fix) keeps any earlier location.
        if (location != null) {
            this.lastLocation = location;
        }
    }

    @Override
    public void onDestroy() {
        Crashlytics.log(Log.INFO, TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Called by the FirebaseMessagingService, when a message is received.
     * @param message Message from Firebase
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> map = message.getData();

        NotificationFetch nf = new NotificationFetch(this.getApplicationContext(), this.getLastLocation());
        // fetch is called directly instead of execute, so the work runs inside this method and
        // onPostExecute, with its bus post, is never reached.
        nf.fetch(map);
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);

        //update the cloud with the new token
        String hardwareID = MSSMAdapter.getHardwareID(this);
        if (hardwareID != null) {
            // hardwareID will be null before a user has registered
            MSSMAdapter.updatePush(hardwareID, refreshedToken);
        }

        Crashlytics.log(Log.INFO, TAG, "New Token: " + refreshedToken);
    }

}
