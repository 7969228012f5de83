// Stand-in for Crashlytics (a crash-reporting service that no registry here serves): what the app
// reports goes to android.util.Log instead; see README.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Exception", throwable);
    }
}
