/*
 * Checks that the manifest's launcher is NotificationListActivity and the application object is
 * SAApplication, then that the list, once set up, asks to open AddAccountActivity.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mivodor.mobile.android.activity.AddAccountActivity;
import com.mivodor.mobile.android.activity.NotificationListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppHarness {

    @Test
    public void launcherOpensTheListThenAddAccountWhenNoAccountIsRegistered() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(NotificationListActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof SAApplication);

        // setup() takes the activity through create, start, post-create, resume and visible, so a
        // redirect made in any of those is recorded before the check below.
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class, launch).setup().get();

        // getNextStartedActivity returns null if nothing was started, so this line would then fail
        // with a NullPointerException.
        assertEquals(AddAccountActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
