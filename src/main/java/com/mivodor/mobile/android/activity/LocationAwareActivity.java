/*
 * Base activity that keeps a device location for subclasses to attach to what they send. If
 * fine-location permission is held, or the API level is below M, onCreate starts high-accuracy
 * fused location updates and asks once for the last known fix. That single answer is what
 * getLastLocation returns, so it stays null until the answer arrives, or for good if there is no
 * fix. onDestroy stops the updates, and dp2px converts density-independent pixels to pixels.
 */
package com.mivodor.mobile.android.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationAwareActivity extends AppCompatActivity implements OnSuccessListener<Location> {

	static String TAG = "LocationAwareActivity";
	private Location lastLocation = null;

	private FusedLocationProviderClient fusedLocationProviderClient;
	private final LocationCallback locationCallback = new LocationCallback() {};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runtime permission exists only from M onward; below that the manifest grant applies. On
		// refusal it returns early and leaves the client null, which is why onDestroy checks for
		// null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Crashlytics.log(Log.INFO, TAG, "Location permission denied");
				return;
			}
		}

		fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
		LocationRequest request = LocationRequest.create();
		request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Interval is in milliseconds: 20000 asks for an update every 20 seconds.
		request.setInterval(20000);
		// The callback does nothing, so updates only refresh the fused provider's cache; it is
		// what onDestroy removes them by.
		fusedLocationProviderClient.requestLocationUpdates(request, locationCallback, getMainLooper());
		// Registering with the activity as scope means the Tasks API drops the listener when the
		// activity stops.
		fusedLocationProviderClient.getLastLocation().addOnSuccessListener(this, this);
	}

	@Override
	protected void onDestroy() {
		if (fusedLocationProviderClient != null) fusedLocationProviderClient.removeLocationUpdates(locationCallback);
		super.onDestroy();
	}

	@Override
	public void onSuccess(Location location) {
		// A null fix leaves any earlier value in place.
		if (location != null) {
			lastLocation = location;
		}
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public int dp2px(float dp) {
		float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel, e.g. 10 dp
		// at density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
		return (int) (dp * scale + 0.5f);
	}
}
