/*
 * Screen showing the replies to one notification, picked by the "NotificationInstanceID" extra and
 * read from Realm, with controls to send text, a photo or a video, or to confirm. Each send
 * disables input, shows a progress bar and calls DeviceEventProcessor with the activity's last
 * location, passing this activity as the ISetDeviceEventCallback. Photos and videos are first
 * captured by the camera app into a file whose "file:" path is held in currentPhotoPath, then
 * uploaded with BlobAdapter, and the returned URL is what gets sent. SetDeviceEventFinished stores
 * the reply as a MessageObject, posts the notification ID on the Otto bus, re-enables input and
 * shows a toast.
 */
package com.mivodor.mobile.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.squareup.otto.Bus;
import com.mivodor.mobile.android.DeviceEventProcessor;
import com.mivodor.mobile.android.ISetDeviceEventCallback;
import com.mivodor.mobile.android.R;
import com.mivodor.mobile.android.SAApplication;
import com.mivodor.mobile.android.blob.BlobAdapter;
import com.mivodor.mobile.android.db.MessageListAdapter;
import com.mivodor.mobile.android.db.MessageObject;
import com.mivodor.mobile.android.db.MessageObject.Type;
import com.mivodor.mobile.android.db.NotificationHelpers;
import com.mivodor.mobile.android.db.NotificationObject;
import com.mivodor.mobile.android.db.shared;
import com.mivodor.mobile.android.mssm.DeviceEventTypeEnum;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageActivity extends LocationAwareActivity implements ISetDeviceEventCallback {

	private String TAG = "MessageActivity";
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Used inside anonymous Runnables and listeners, where "this" is not the activity.
	 */
	private MessageActivity activity;
	private String notificationInstanceID;
	private EditText sendEditText;
	private ImageButton sendButton;
	private ListView listView;
	private NotificationObject notificationObject;
	private MessageListAdapter adapter;
	private RealmList<MessageObject> messageList;
	private RealmChangeListener<Realm> realmListener;
	private FloatingActionsMenu floatingMenu;
	private boolean enableUserInput = true;
	private Uri fileUri;
	/**
	 * Holds a "file:" URI string for the latest capture target, photo or video. It is set by
	 * createImageFile or createVideoFile, saved in onSaveInstanceState and parsed in
	 * onActivityResult, so only the most recent capture can be handled.
	 */
	private String currentPhotoPath;
	private Bus bus;
	private Realm realm;
	/**
	 * Local file shown for a sent media reply: the photo itself, or the ".thumb" PNG for a video.
	 * It is written on the upload thread and read in SetDeviceEventFinished.
	 */
	private String lastImage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		activity = this;

		SAApplication application = (SAApplication) getApplication();
		bus = application.getBus();

		Intent intent = getIntent();
		notificationInstanceID = intent.getStringExtra("NotificationInstanceID");
		// The camera app may run while this screen is recreated; the capture's path comes back here.
		if (savedInstanceState != null) currentPhotoPath = savedInstanceState.getString("currentPhotoPath");
		this.setTitle("Replies");
		// This Realm instance belongs to the activity and is closed in onDestroy; every Realm
		// write below goes through it.
		realm = shared.getSafeInstance(this);
		notificationObject = NotificationHelpers.getNotification(realm, notificationInstanceID);

		// A managed RealmList is live, so messages appended in addMessage show up in the adapter
		// without rebuilding it.
		messageList = notificationObject.getMessages();

		sendEditText = findViewById(R.id.sendText);
		sendButton = findViewById(R.id.sendButton);
		listView = findViewById(R.id.messageListView);
		adapter = new MessageListAdapter(this, messageList);

		// Registered on the whole Realm, so any commit on it refreshes the list, not just changes
		// to this notification.
		realmListener = new RealmChangeListener<Realm>() {
			@Override
			public void onChange(Realm element) {
				Crashlytics.log(Log.INFO, TAG, "realm changed");

				try {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					// With an empty list this scrolls to -1; any exception from the refresh is
					// swallowed.
					listView.smoothScrollToPosition(adapter.getCount() - 1);
				}catch (Exception ex){}
			}
		};
		realm.addChangeListener(realmListener);

		listView.setAdapter(adapter);
		floatingMenu = findViewById(R.id.multiple_actions);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("currentPhotoPath", currentPhotoPath);
	}

	@Override
	public void onDestroy() {
		// Closes the Realm opened in onCreate; background callbacks that arrive later skip their
		// Realm work.
		realm.close();
		super.onDestroy();
	}

	public void buttonSendText(View view) {
		// An empty field returns before input is disabled or anything is sent.
		if (sendEditText.getText().length() <= 0) return;
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(sendEditText.getWindowToken(), 0);
		((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);

		disableInput();
		// Read before the thread starts; on success SetDeviceEventFinished reads the
		// still-disabled field again to record the message.
		final String text = sendEditText.getText().toString();

		File absolutePath = getFilesDir().getAbsoluteFile();
		String fullPath = absolutePath + File.separator;

		// The text is also written to internal storage as text_<millis>.txt; a write failure is
		// only logged and the send goes ahead.
		File file = new File(fullPath +"text_"+ (new Date().getTime()) +".txt");
		try {
			PrintStream ps = new PrintStream(file);
			ps.print(text);
			ps.close();
		} catch (Exception e) {
			Crashlytics.log(Log.ERROR, TAG, "Unable to write to file: " + Log.getStackTraceString(e));
			Crashlytics.logException(e);
		}

		// The network send runs off the UI thread; getLastLocation may be null if no fix arrived.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				DeviceEventProcessor.respondText(notificationInstanceID, text, activity, activity.getLastLocation(), activity);
			}
		};
		Thread backgroundThread = new Thread(r);
		backgroundThread.start();
	}

	// Request codes for the camera permission prompt
	final int PERMISSION_CAMERA_VIDEO = 2;
	final int PERMISSION_CAMERA_PHOTO = 1;

	/**
	 * The same four permissions are requested for photo and video, and all four must be granted
	 * before capture starts.
	 */
	final String[] cameraPermissions = new String[]{
		Manifest.permission.CAMERA,
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO
	};

	/**
	 * Starts the capture at once when all four permissions are held. Otherwise it requests them,
	 * first showing an explanation dialog if the system says a rationale is due. Only CAMERA is
	 * consulted for that. The request code tells onRequestPermissionsResult whether to take a
	 * photo or a video.
	 */
	private void checkCameraPermission(final boolean isVideo) {
		int camera_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int storage_permission_read = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int storage_permission_write = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int microphone_permission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

		if (camera_permission == PackageManager.PERMISSION_GRANTED
			&& storage_permission_read == PackageManager.PERMISSION_GRANTED
			&& storage_permission_write == PackageManager.PERMISSION_GRANTED
			&& microphone_permission == PackageManager.PERMISSION_GRANTED
		) {  // we already have permission, so launch the appropriate camera action
			if (!isVideo) {
				takePhoto();
			} else {
				takeVideo();
			}
		}

		// check if we should show the permissions prompt again
		// shouldShowRequestPermissionRationale returns 'false' if user has previously clicked "Deny" and "Don't ask again".
		// Thus we can ask the user and hide our own popup or launch the permission request depending on the return value.
		else if (ActivityCompat.shouldShowRequestPermissionRationale(
			this, Manifest.permission.CAMERA)) {
			new AlertDialog.Builder(this)
				.setTitle("Permission Request")
				.setMessage("Alert Relay would like access to your camera, microphone and storage in order to take pictures and record video.")
				.setCancelable(false)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The dialog cannot be cancelled, so closing it always leads to this
						// request.
						ActivityCompat.requestPermissions(activity,
							cameraPermissions, isVideo ? PERMISSION_CAMERA_VIDEO : PERMISSION_CAMERA_PHOTO);
					}
				})
				.show();
		} else { // pop up confirmation handled by Android
			ActivityCompat.requestPermissions(activity,
				cameraPermissions, isVideo ? PERMISSION_CAMERA_VIDEO : PERMISSION_CAMERA_PHOTO);
		}
	}

	@Override
	public void onRequestPermissionsResult(
		final int requestCode,
		final String permissions[],
		final int[] grantResults) {
		// Results for any other request code are ignored.
		boolean isPhoto = requestCode == PERMISSION_CAMERA_PHOTO;
		boolean isVideo = requestCode == PERMISSION_CAMERA_VIDEO;
		if (isPhoto | isVideo) {
			// An empty result array, as when the request is interrupted, counts as denied; a
			// single denied entry also stops the capture, with no message shown.
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					granted = false;
				}
			}
			if (granted) {
				Log.i(TAG, "Permission granted");
				if (requestCode == PERMISSION_CAMERA_PHOTO) {
					takePhoto();
				} else {
					takeVideo();
				}
			}
		}
	}

	public void requestPhoto() {
		checkCameraPermission(false);
	}

	public void takePhoto() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Does nothing if no app handles ACTION_IMAGE_CAPTURE, or if the target file could not be
		// created.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			// Create the File where the photo should go
			File photoFile = null;
			try {
				photoFile = createImageFile();
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, TAG, Log.getStackTraceString(ex));
				Crashlytics.logException(ex);
			}
			// Continue only if the File was successfully created
			if (photoFile != null) {
				// The camera app writes the full image into this file, so onActivityResult reads
				// it from currentPhotoPath and not from the returned Intent.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	public void requestVideo() {
		checkCameraPermission(true);
	}

	public void takeVideo() {
		Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// start the video capture Intent
		if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
			File videoFile = null;
			try {
				videoFile = createVideoFile();
			} catch (Exception ex) {
				Crashlytics.log(Log.ERROR, TAG, Log.getStackTraceString(ex));
				Crashlytics.logException(ex);
			}

			if (videoFile != null) {
				takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
				// A quality value of 1 asks the camera for high-quality video; 0 would be low.
				takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
				startActivityForResult(takeVideoIntent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
			}
		} else {
			Log.e(TAG, "No video camera");
		}
	}

	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// createTempFile appends random digits between prefix and suffix, so two captures in the
		// same second get different names. The file exists empty from this point on.
		File image = File.createTempFile(imageFileName, ".jpg", storageDir);

		// Save a file: path for use in onActivityResult
		currentPhotoPath = "file:" + image.getAbsolutePath();
		return image;
	}

	private File createVideoFile() throws IOException {
		// Create a video file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String videoFileName = "MP4" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		File video = File.createTempFile(videoFileName, ".mp4", storageDir);

		// Save a file: path for use in onActivityResult
		currentPhotoPath = "file:" + video.getAbsolutePath();
		return video;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed captures are ignored; the progress bar and input are not touched.
		if (resultCode == RESULT_OK) {
			final Uri uri = Uri.parse(currentPhotoPath);
			final String path = uri.getPath();
			Crashlytics.log(Log.INFO, TAG, "Photo/Video path: " + path);

			activity.runOnUiThread(new Runnable() {
				public void run() {
					((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.VISIBLE);
					disableInput();
				}
			});

			// Upload and send run on a new thread. The request code picks the remote name and
			// content type, and any other code leaves both empty.
			Runnable r = new Runnable() {
				public void run() {
					try {
						File file = new File(path);

						lastImage = path;

						String filename = "";
						String contentType = "";
						if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
							filename = "picture_" + (new Date().getTime()) + ".jpg";
							contentType = "image/jpeg";
						} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
							filename = "recording_" + (new Date().getTime()) + ".mp4";
							contentType = "video/mp4";

							// The thumbnail is built from the local video and saved as a PNG
							// beside it. PNG is lossless, so the quality value 90 has no effect.
							// If no thumbnail can be made, the failure is caught and logged, and
							// lastImage still points to the ".thumb" path.
							Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);

							String thumbnailPath = path + ".thumb";
							try (FileOutputStream out = new FileOutputStream(thumbnailPath)) {
								thumb.compress(Bitmap.CompressFormat.PNG, 90, out);
								out.flush();
							} catch (Exception e) {
								Crashlytics.log(Log.ERROR, TAG, "Unable to create thumbnail" + Log.getStackTraceString(e));
								Crashlytics.logException(e);
							}

							lastImage = thumbnailPath;
						}

						URL blobURL = BlobAdapter.SendFileToBlobContainer(activity, file, filename, contentType);

						// A null URL means the upload failed. No device event follows, so the
						// progress bar and input are reset right here.
						if (blobURL != null) {
							if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
								DeviceEventProcessor.respondPhoto(notificationInstanceID, blobURL, activity, activity.getLastLocation(), activity);
							} else if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
								DeviceEventProcessor.respondVideo(notificationInstanceID, blobURL, activity, activity.getLastLocation(), activity);
							}
						} else {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);
									enableInput();
									try {
										Toast t = Toast.makeText(activity, "Upload was unsuccessful. Please try again later.", Toast.LENGTH_LONG);
										t.show();
									} catch (Exception ex) {
										Crashlytics.log(Log.ERROR, TAG, "Exception trying to show TOAST");
										Crashlytics.logException(ex);
									}
								}
							});
						}
					} catch (Exception e) {
						Crashlytics.log(Log.ERROR, TAG, "exception occurred while sending file to blob service");
						Crashlytics.logException(e);
					}
				}
			};
			Thread backgroundThread = new Thread(r);
			backgroundThread.start();
		}
	}

	@Override
	public void SetDeviceEventFinished(final DeviceEventTypeEnum eventType, final Boolean success, final String message) {
		// Hide the progress bar on the UI thread
		activity.runOnUiThread(new Runnable() {
			public void run() {
				((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.INVISIBLE);

				// As long as it is not a confirmation, mark it as replied
				if (success && eventType != DeviceEventTypeEnum.MSG_CONFIRMED && !realm.isClosed()) {
					realm.beginTransaction();
					notificationObject.setIsReplied(true);
					realm.commitTransaction();
					bus.post(notificationObject.getInstanceID());
				}
			}
		});

		// Build/determine popup message
		String popupMessage = "";
		if (eventType == DeviceEventTypeEnum.RES_PICTURE) {
			if (success) {
				addMessage(lastImage, Type.PHOTO);
				popupMessage = "Picture sent successfully";
			}
			else popupMessage = "Picture sending failed.  Please try again later.";
		} else if (eventType == DeviceEventTypeEnum.RES_VIDEO) {
			if (success) {
				addMessage(lastImage, Type.VIDEO);
				popupMessage = "Video sent successfully";
			}
			else popupMessage = "Video sending failed.  Please try again later.";
		} else if (eventType == DeviceEventTypeEnum.RES_TEXT) {
			if (success) {
				// The field stays disabled during the send, so it still holds the text that was
				// sent; addMessage clears it afterwards.
				addMessage(sendEditText.getText().toString(), Type.TEXT);
				popupMessage = "Text sent successfully";
			}
			else popupMessage = "Text sending failed.  Please try again later.";
		} else if (eventType == DeviceEventTypeEnum.MSG_CONFIRMED) {
			if (success) {
				addMessage("Message Confirmed", Type.CONFIRM);
				popupMessage = "Confirmation successful";
			}
			else popupMessage = "Confirmation failed.  Please try again later.";
		}

		final String finalPopupMessage = popupMessage;
		// Queued after the runnable addMessage posted, so a text field is cleared before it is
		// re-enabled.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				enableInput();

				try {
					Toast t = Toast.makeText(activity, finalPopupMessage, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} catch (Exception ex) {
					Crashlytics.log(Log.ERROR, TAG, "Exception trying to show TOAST");
				}
			}
		});
	}

	public void addMessage(final String text, final Type type) {
		// Realm writes must happen on the thread that owns this instance, so the work is posted to
		// the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (realm.isClosed()) return; // the screen was closed before the result came
				realm.beginTransaction();
				// The message is linked both ways, to the notification and from its message list.
				// The commit then reaches the change listener set in onCreate, which refreshes and
				// scrolls the list.
				MessageObject message = realm.createObject(MessageObject.class);
				message.setText(text);
				message.setType(type.getValue());
				message.setDate(new Date());
				message.setNotification(notificationObject);

				notificationObject.getMessages().add(message);
				realm.commitTransaction();
				bus.post(notificationObject.getInstanceID());

				// Only text replies clear the input field; media replies leave any typed text.
				if (type == Type.TEXT) {
					sendEditText.setText("");
				}
			}
		});
	}

	/**
	 * These touch views, so callers run them on the UI thread.
	 */
	public void disableInput() {
		Crashlytics.log(Log.INFO, TAG, "disableInput");
		enableUserInput = false;
		sendEditText.setEnabled(false);
		sendButton.setEnabled(false);
	}

	public void enableInput() {
		Crashlytics.log(Log.INFO, TAG, "enableInput");
		enableUserInput = true;
		sendEditText.setEnabled(true);
		sendButton.setEnabled(true);
	}

	public void buttonConfirm(View view) {
		floatingMenu.collapse();
		// The confirmation is sent straight from the click handler, not on a new thread as in
		// buttonSendText. The local confirmed flag is then committed at once, whatever the send's
		// outcome.
		DeviceEventProcessor.msgConfirmed(notificationObject.getInstanceID(), this, getLastLocation(), this);
		realm.beginTransaction();
		notificationObject.setIsConfirmed(true);
		realm.commitTransaction();
		bus.post(notificationObject.getInstanceID());
	}

	public void buttonSendPhoto(View view) {
		floatingMenu.collapse();
		// Goes through the permission check; capture starts only once every permission is granted.
		requestPhoto();
	}

	public void buttonSendVideo(View view) {
		floatingMenu.collapse();
		requestVideo();
	}
}
