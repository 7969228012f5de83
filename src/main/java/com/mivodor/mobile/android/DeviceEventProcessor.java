/*
 * Reports device events (push received, message downloaded, viewed, confirmed or deleted,
 * responses, panic) to the MSSM backend without blocking the caller. Each public method picks a
 * DeviceEventTypeEnum and a value string and passes them to setDeviceEventAsync. That method
 * starts a daemon thread which looks up the hardware ID, fills in coordinates, calls
 * MSSMAdapter.setDeviceEvent, logs the outcome to Crashlytics and, if a callback was given, calls
 * it. No state is shared between calls, and each call gets its own thread, so events can reach the
 * server in any order.
 */
package com.mivodor.mobile.android;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.mivodor.mobile.android.mssm.DeviceEventTypeEnum;
import com.mivodor.mobile.android.mssm.MSSMAdapter;
import com.mivodor.mobile.android.mssm.SetDeviceEventResponse;

import java.net.URL;

public class DeviceEventProcessor {
    private static final String TAG = "DeviceEventProcessor";

    /**
     * Sends an empty value string, so only the event type and the notification instance ID
     * distinguish this event.
     */
    public static void receivedPush(final String notificationInstanceID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.PUSH_RECEIVED;
        setDeviceEventAsync(eventType, notificationInstanceID, "", context, location, finishedCallback);
    }

    public static void msgDownloaded(final String notificationInstanceID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.MSG_DOWNLOADED;
        setDeviceEventAsync(eventType, notificationInstanceID, "", context, location, finishedCallback);
    }

    public static void msgViewed(final String notificationInstanceID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.MSG_VIEWED;
        setDeviceEventAsync(eventType, notificationInstanceID, "", context, location, finishedCallback);
    }

    public static void msgConfirmed(final String notificationInstanceID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.MSG_CONFIRMED;
        setDeviceEventAsync(eventType, notificationInstanceID, "", context, location, finishedCallback);
    }

    /**
     * The response ID travels in the value field, which the other message-level events leave
     * empty.
     */
    public static void msgResponse(final String notificationInstanceID, final String responseID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.MSG_RESPONSE_RECEIVED;
        setDeviceEventAsync(eventType, notificationInstanceID, responseID, context, location, finishedCallback);
    }

    public static void msgDeleted(final String notificationInstanceID, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.MSG_DELETED;
        setDeviceEventAsync(eventType, notificationInstanceID, "", context, location, finishedCallback);
    }

    /**
     * The URL becomes a string on the caller's thread before the worker starts, so a null photoUrl
     * throws NullPointerException here rather than inside the thread.
     */
    public static void respondPhoto(final String responseInstanceID, final URL photoUrl, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.RES_PICTURE;
        setDeviceEventAsync(eventType, responseInstanceID, photoUrl.toString(), context, location, finishedCallback);
    }

    public static void respondVideo(final String responseInstanceID, final URL videoUrl, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.RES_VIDEO;
        setDeviceEventAsync(eventType, responseInstanceID, videoUrl.toString(), context, location, finishedCallback);
    }

    public static void respondText(final String responseInstanceID, final String text, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.RES_TEXT;
        setDeviceEventAsync(eventType, responseInstanceID, text, context, location, finishedCallback);
    }

    /**
     * This overload is chosen when the second argument is a URL; it sends the URL's string form
     * under the same RES_TEXT type as the String overload, so the event type alone does not tell
     * the two apart.
     */
    public static void respondText(final String responseInstanceID, final URL audioUrl, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.RES_TEXT;
        setDeviceEventAsync(eventType, responseInstanceID, audioUrl.toString(), context, location, finishedCallback);
    }

    public static void respondPanic(final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        DeviceEventTypeEnum eventType = DeviceEventTypeEnum.PANIC;
        // No notification is involved, so a fixed instance ID string is sent in its place, along
        // with an empty value.
        setDeviceEventAsync(eventType, "66666666-6666-6666-6666-666666666666", "", context, location, finishedCallback);
    }

    /**
     * Returns at once; the network call, the logging and the callback all happen on the new
     * thread, so a callback that touches UI state must switch to the main thread itself.
     */
    private static void setDeviceEventAsync(final DeviceEventTypeEnum eventType, final String notificationInstanceID, final String value, final Context context, final Location location, final ISetDeviceEventCallback finishedCallback) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                String hardwareID = MSSMAdapter.getHardwareID(context);
                double latitude;
                double longitude;
                // Without a location the event is still sent, with latitude and longitude both
                // 0.0, which the server cannot tell apart from a real fix at that point.
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                }else{
                    latitude = 0.0d;
                    longitude = 0.0d;
                }
                SetDeviceEventResponse response = MSSMAdapter.setDeviceEvent(eventType, hardwareID, notificationInstanceID, value, latitude, longitude);
                // The callback gets true with "Success", or false with the server's error
                // description; a null callback only skips that notification, and the outcome is
                // still logged.
                if(response.isSuccesfull()) {
                    Crashlytics.log(Log.INFO, TAG, "Successfully reported Device Event : " + eventType + " for NotificationInstanceID: " + notificationInstanceID);
                    if(finishedCallback != null) finishedCallback.SetDeviceEventFinished(eventType, true, "Success");
                }else{
                    Crashlytics.log(Log.ERROR, TAG, "ERROR reporting Device Event : " + eventType + " for NotificationInstanceID: " + notificationInstanceID + "\nDescription: " + response.getErrorDescription());
                    if(finishedCallback != null) finishedCallback.SetDeviceEventFinished(eventType, false, response.getErrorDescription());
                }
            }
        });
        // A daemon thread does not keep the JVM alive, so a pending report can be cut off if the
        // process exits.
        t.setDaemon(true);
        t.start();
    }
}
