/*
 * Shows a fixed version label and an editable API root URL loaded from the default shared
 * preferences under "apiUrl", with a built-in default when nothing is stored. Every edit stores
 * the field's whole text under that key, logs it to Crashlytics and then calls
 * MSSMAdapter.initialize with this activity.
 */
package com.mivodor.mobile.android.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

public class InfoActivity extends AppCompatActivity {

	private final String TAG = "InfoActivity";
	/**
	 * Held so the anonymous TextWatcher can pass the activity to MSSMAdapter.initialize, since
	 * "this" inside the watcher is the watcher.
	 */
	Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		setContentView(R.layout.activity_info);

		((TextView) findViewById(R.id.version)).setText("Version: 6.1.1 (1776)");

		// Final so the anonymous watcher below can capture it.
		final SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String apiRoot = app_preferences.getString("apiUrl","https://service-host.example/MSSMService.svc");

		EditText apiUrlEditText = findViewById(R.id.apiUrl);
		apiUrlEditText.setText(apiRoot);

		apiUrlEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// This runs after every single edit, so partial text is stored too: typing "abc"
				// stores "a", then "ab", then "abc", with one initialize call after each.
				String apiUrl = s.toString();

				SharedPreferences.Editor editor = app_preferences.edit();
				editor.putString("apiUrl", apiUrl);
				// commit writes synchronously, so the new value is persisted before
				// MSSMAdapter.initialize runs on the next line.
				editor.commit();
				Crashlytics.log(Log.INFO, TAG, "apiUrl updated: " + apiUrl);

				MSSMAdapter.initialize(activity);
			}
		});
	}
}
