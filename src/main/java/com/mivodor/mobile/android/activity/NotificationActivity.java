/*
 * Shows one stored notification and lets the user confirm it or open its message history. onCreate
 * cancels the status-bar notification, loads the record from Realm by the intent's instance id and
 * renders its HTML file in a WebView. On the first start it reports the view, plays any attached
 * audio, marks the record viewed and posts the id on the Otto bus. Confirmation goes through
 * DeviceEventProcessor, which reports back through SetDeviceEventFinished; that callback writes to
 * Realm on the UI thread. The Realm instance opened in onCreate is shared by every method and
 * closed in onDestroy.
 */
package com.mivodor.mobile.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Bus;
import com.mivodor.mobile.android.DeviceEventProcessor;
import com.mivodor.mobile.android.ISetDeviceEventCallback;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.SAApplication;
import com.mivodor.mobile.android.db.MessageObject;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;
import com.mivodor.mobile.android.db.shared;
import com.mivodor.mobile.android.mssm.DeviceEventTypeEnum;

import io.realm.Realm;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class NotificationActivity extends LocationAwareActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, ISetDeviceEventCallback {

	private Bus bus;

	private Realm realm;
	
	/**
	 * Stays null when the record no longer exists, so later methods check it before use.
	 */
	private NotificationObject notificationObject;
	private Activity activity;

	/**
	 * Stays false when onCreate returns early on a missing record, so the confirm menu is shown.
	 */
	private boolean enableReplyMenu = false;
	/**
	 * Blocks a second confirm request while one is pending; SetDeviceEventFinished clears it on
	 * success and on failure.
	 */
	private boolean confirming = false;

	private MediaPlayer mediaPlayer;

	private final String TAG = "NotificationActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notification);

		// Realm instances are bound to the thread that opened them, which is why callbacks hop to
		// the UI thread before touching realm.
		realm = shared.getSafeInstance(this);
		Intent intent = getIntent();
		this.bus = ((SAApplication)getApplication()).getBus();

		String notificationInstanceId = intent.getStringExtra("NotificationInstanceID");

		activity = this;

		NotificationManager notificationManager =
				(NotificationManager) activity.getSystemService(NOTIFICATION_SERVICE);
		// Removes the status-bar entry whose tag is the instance id and whose id is 1.
		notificationManager.cancel(notificationInstanceId, 1);

		notificationObject = NotificationHelpers.getNotification(realm, notificationInstanceId);
		// With no record, every later lifecycle and menu method must check notificationObject
		// before using it, as onStart and onOptionsItemSelected do.
		if (null == notificationObject)
			return;// Notification has been deleted

		enableReplyMenu = notificationObject.getAccount().getEnableReply();

		//Display the html file
		try {
			File htmlFile = new File(notificationObject.getHtmlFilePath());
			URL url = htmlFile.toURI().toURL();

			// File access lets the WebView load the local HTML file, while pages from file URLs
			// may not read other files or other origins.
			WebView webView = findViewById(R.id.webView);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setAllowContentAccess(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setAllowFileAccessFromFileURLs(false);
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setLoadsImagesAutomatically(true);

			webView.loadUrl(url.toString());

		} catch (MalformedURLException e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}

	}
	@Override
	public void onDestroy() {
		realm.close();
		super.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();

		if (null == notificationObject)
			return;//Notification has been deleted
		
		// The viewed flag makes the report, the audio and the bus post happen once per
		// notification, not on every return to the screen.
		if (!notificationObject.isViewed()) {

			DeviceEventProcessor.msgViewed(notificationObject.getInstanceID(), activity, getLastLocation(), null);

			//Start the audio file if needed.
			if (notificationObject.getAudioFilePath().length() > 0) {
				try {
					File file = new File(notificationObject.getAudioFilePath());
					// A missing file is only logged here; FileInputStream then throws and the
					// catch below logs it.
					if(file.exists()){
                        Crashlytics.log(Log.INFO, TAG, "AudioFile exists!");
					} else {
                        Crashlytics.log(Log.ERROR, TAG, "AudioFile Does not exist!");
					}
					mediaPlayer = new MediaPlayer();
					// The stream is closed by try-with-resources right after the data source is
					// set from its descriptor.
					try (FileInputStream fis = new FileInputStream(file)) {
						mediaPlayer.setDataSource(fis.getFD());
					}
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setLooping(false);
					// prepare is synchronous, so start can follow directly.
					mediaPlayer.prepare();
					mediaPlayer.setVolume(1f, 1f);
					mediaPlayer.start();
				} catch (Exception e) {
					Crashlytics.log(Log.ERROR, TAG, "Error occurred starting MediaPlayer");
					Crashlytics.logException(e);
				}
			}

			//Mark it as viewed
			realm.beginTransaction();
			notificationObject.setIsViewed(true);
			realm.commitTransaction();

			// Posting the instance id lets bus subscribers refresh that notification.
			bus.post(notificationObject.getInstanceID());
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Releasing on stop ends playback when the screen leaves view; the audio is not replayed
		// later because the record is already viewed.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if (enableReplyMenu) {
			getMenuInflater().inflate(R.menu.menu_reply, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_confirm, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (null == notificationObject)
			return true;// Notification has been deleted
		// Opens the message history for this notification, passing "none" as the send type.
		if (item.getItemId() == R.id.History) {
			Intent intent = new Intent(NotificationActivity.this, MessageActivity.class);
			intent.putExtra("NotificationInstanceID", notificationObject.getInstanceID());
			intent.putExtra("sendType", "none");
			startActivity(intent);
		} else if (item.getItemId() == R.id.Confirm) {
			// Skips the request when the record is already confirmed or a request is in flight.
			if (!notificationObject.isConfirmed() && !confirming) {
				confirming = true;
				// Passing this as the callback routes the result to SetDeviceEventFinished.
				DeviceEventProcessor.msgConfirmed(notificationObject.getInstanceID(),this, getLastLocation(), this);
			}
		}
		return true;
	}

	/**
	 * Appends a message linked to the notification in both directions, then posts the id so
	 * listeners refresh.
	 */
	public void addMessage(final String text, final MessageObject.Type type) {
		activity.runOnUiThread(new Runnable() {          
			@Override
			public void run() {
				// Guards against a result arriving after onDestroy closed realm.
				if (realm.isClosed()) return; // the screen was closed before the result came
				realm.beginTransaction();

				MessageObject messageObject = realm.createObject(MessageObject.class);
				messageObject.setText(text);
				messageObject.setType(type.getValue());
				messageObject.setDate(new Date());
				messageObject.setNotification(notificationObject);

				notificationObject.getMessages().add(messageObject);

				realm.commitTransaction();
				NotificationActivity.this.bus.post(notificationObject.getInstanceID());
			}
		});
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		mediaPlayer.start();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Crashlytics.log(Log.ERROR, TAG, "Error occurred with MediaPlayer. Error Type Code:" + what + "  Extra Code:" + extra);
		// Resetting returns the player to its idle state; returning true marks the error as
		// handled, so the completion listener is not called.
		mediaPlayer.reset();
		return true;
	}

	@Override
	public void SetDeviceEventFinished(DeviceEventTypeEnum eventTypeEnum, Boolean success, final String errorMessage) {
		// Results for other event types are ignored.
		if (eventTypeEnum == DeviceEventTypeEnum.MSG_CONFIRMED) {
			Crashlytics.log(Log.ERROR, TAG, "Confirmation error: " + errorMessage);
			final String message;
			if (success) {
				message = "Confirmation successful";
				// The confirmed flag is written on the UI thread because realm belongs to that
				// thread; addMessage then queues its own write the same way.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							realm.beginTransaction();
							notificationObject.setIsConfirmed(true);
							realm.commitTransaction();

							NotificationActivity.this.bus.post(notificationObject.getInstanceID());
						}
						catch (Exception ex) {
						}
					}
				});

				addMessage("Message Confirmed", MessageObject.Type.CONFIRM);
			}
			else {
				message = "Confirmation failed.\nPlease try again later.";
			}

			// Cleared before the queued UI work runs, so after a failure the user can tap Confirm
			// again.
			confirming = false;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Shows the success or failure text centred on screen.
						Toast t = Toast.makeText(activity, message, Toast.LENGTH_LONG);
						t.setGravity(Gravity.CENTER, 0, 0);
						t.show();
					}
					catch (Exception ex) {
						Crashlytics.logException(ex);
					}
				}
			});
		}
	}

}
