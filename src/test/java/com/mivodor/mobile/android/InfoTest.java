/*
 * Checks the hidden info screen. A long press on the add-account screen's content opens it, and it
 * shows the version and the API address in use. Editing that address is saved to the default
 * preferences at once and changes where MSSMAdapter sends requests: a lookup that succeeds against
 * the stub server then fails against an unreachable address. With no saved address, the screen
 * shows the built-in default.
 */
package com.mivodor.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mivodor.mobile.android.activity.AddAccountActivity;
import com.mivodor.mobile.android.activity.InfoActivity;
import com.mivodor.mobile.android.mssm.MSSMAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoTest extends AppHarness {

    @Test
    public void tenSecondHoldOpensInfoWhoseUrlEditRedirectsTheApp() {
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        View content = add.findViewById(android.R.id.content);
        // Five seconds is short of the threshold, so nothing may start yet; the later
        // eleven-second hold passes it.
        hold(content, 5);
        assertNull(shadowOf(add).getNextStartedActivity());
        hold(content, 11);
        assertEquals(InfoActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());

        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("Version: 6.1.1 (1776)", ((TextView) info.findViewById(R.id.version)).getText().toString());
        EditText apiUrl = info.findViewById(R.id.apiUrl);
        assertEquals(server.apiUrl(), apiUrl.getText().toString());
        assertEquals("SUCCESS", MSSMAdapter.getAccountInfo("lakeside").getResult());

        // Loopback port 1 offers no service, so the same lookup must now fail. No save step is
        // taken: the text change alone is what gets stored.
        apiUrl.setText("http://127.0.0.1:1/MSSMService.svc");
        assertEquals("http://127.0.0.1:1/MSSMService.svc", PreferenceManager.getDefaultSharedPreferences(app).getString("apiUrl", null));
        assertEquals("Unsuccessful: Network Connectivity Issues", MSSMAdapter.getAccountInfo("lakeside").getResult());
    }

    @Test
    public void withoutASettingInfoShowsTheAddressTheAppUses() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("apiUrl").commit();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        assertEquals("https://service-host.example/MSSMService.svc", ((EditText) info.findViewById(R.id.apiUrl)).getText().toString());
    }
}
