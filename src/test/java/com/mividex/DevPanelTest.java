/*
 * Checks the developer panel: six logo taps on the user panel start nothing and the seventh starts
 * it. Saving the panel sets the platform and flags the sections for reload; the home screen,
 * brought back through stop and restart, then loads them again and clears the flag.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.mividex.controllers.StartupController;
import com.mividex.helpers.ApiHelper;
import com.mividex.views.DevPanelActivity;
import com.mividex.views.MainActivity;
import com.mividex.views.UserPanelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J22: seven quick taps on the login logo open the dev panel; OK saves and reloads the sections. */
public class DevPanelTest extends BrowseTestCase {

    @Test
    public void sevenLogoTapsOpenThePanelWhoseSettingsReloadTheSections() throws Exception {
        // The controller is kept so this same home screen can be cycled through its lifecycle at
        // the end.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> ApiHelper.sections != null);
        UserPanelActivity panel = Robolectric.buildActivity(UserPanelActivity.class).setup().get();
        for (int i = 0; i < 6; i++) panel.onLogoClick(null);
        assertEquals(null, shadowOf(panel).getNextStartedActivity());
        panel.onLogoClick(null);

        DevPanelActivity dev = open(shadowOf(panel).getNextStartedActivity());
        // The host field shows the server host that setup pointed the app at.
        assertEquals(server.host(), ((EditText) dev.findViewById(R.id.host)).getText().toString());
        ((EditText) dev.findViewById(R.id.platform)).setText("android-qa");
        dev.findViewById(R.id.devPanelOk).performClick();
        assertEquals("android-qa", ApiHelper.getPlatform());
        assertTrue(StartupController.getInstance().shouldReloadSections);

        // Clearing the sections lets the wait below see a fresh load rather than the earlier one.
        ApiHelper.sections = null;
        home.pause().stop().restart().start().resume();
        waitFor(() -> ApiHelper.sections != null);
        assertFalse(StartupController.getInstance().shouldReloadSections);
    }
}
