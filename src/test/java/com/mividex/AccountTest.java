package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.mividex.views.BFormActivity;
import com.mividex.views.MainActivity;
import com.mividex.views.UserPanelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

/** J12 login and sign-up, J13 session: from the home's account entry, against the API stand-in. */
public class AccountTest extends AppTestCase {

    /** Runs the main looper a few frames on, so pages and dialogs are laid out. */
    static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** Pages past the tour to the login page. */
    static void toLoginPage(UserPanelActivity p) {
        ViewPager pager = (ViewPager) p.findViewById(R.id.viewpager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        settle();
    }

    static void type(UserPanelActivity p, String email, String password) {
        ((EditText) p.findViewById(R.id.emailField)).setText(email);
        ((EditText) p.findViewById(R.id.passwordField)).setText(password);
    }

    /** Waits for a new alert dialog and returns its message. */
    static String alertMessage(AlertDialog before) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void tourOnFirstRunThenEmailLogin() throws Exception {
        Intent i = homeEntry("Sign In");
        assertEquals(UserPanelActivity.class.getName(), i.getComponent().getClassName());
        UserPanelActivity p = Robolectric.buildActivity(UserPanelActivity.class, i).setup().get();
        ViewPager pager = (ViewPager) p.findViewById(R.id.viewpager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(p.getString(R.string.tour1_title), ((TextView) p.findViewById(R.id.title)).getText().toString());

        toLoginPage(p);
        type(p, "ana@example.com", "wrong-one");
        p.findViewById(R.id.loginButton).performClick();
        assertEquals("Wrong email or password", alertMessage(null));
        assertFalse(LoginController.getInstance().isLoggedIn());
        assertFalse(p.isFinishing());

        type(p, "ana@example.com", "rosewater1");
        p.findViewById(R.id.loginButton).performClick();
        waitFor(p::isFinishing);
        assertEquals("Ana Lima", LoginController.getInstance().user.name);

        LoginController.getInstance().logout();
        UserPanelActivity again = Robolectric.buildActivity(UserPanelActivity.class, homeEntry("Sign In")).setup().get();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void signUpKeepsItsPageAndReportsATakenEmail() throws Exception {
        ActivityController<UserPanelActivity> c = Robolectric.buildActivity(UserPanelActivity.class, homeEntry("Sign In")).setup();
        UserPanelActivity p = c.get();
        toLoginPage(p);
        p.onSignup(null);
        settle();
        AlertDialog upsell = ShadowAlertDialog.getLatestAlertDialog();
        upsell.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(p.findViewById(R.id.signupButton) != null);

        // Leaving and coming back (album, dev panel) keeps the sign-up page.
        c.pause().stop().restart().start().resume();
        settle();
        assertTrue(p.findViewById(R.id.signupButton) != null);
        // So does turning the device.
        p = c.recreate().get();
        settle();
        assertTrue(p.findViewById(R.id.signupButton) != null);

        type(p, "ana@example.com", "peony55");
        p.findViewById(R.id.signupButton).performClick();
        assertEquals("An account with this email already exists", alertMessage(upsell));

        type(p, "dana@example.com", "peony55");
        p.findViewById(R.id.signupButton).performClick();
        waitFor(p::isFinishing);
        LoginController lc = LoginController.getInstance();
        assertTrue(lc.newUser);
        assertEquals("guest", server.record("users", lc.user.ciphered_id).get("role").asText());
    }

    @Test
    public void googlePlusAndFacebookRefusalsAreReported() throws Exception {
        UserPanelActivity p = Robolectric.buildActivity(UserPanelActivity.class, homeEntry("Sign In")).setup().get();
        toLoginPage(p);
        p.findViewById(R.id.gPlusButton).performClick();
        assertEquals("Google+ sign-in is not available.", alertMessage(null));
        settle();
        assertNull(p.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        AlertDialog gplus = ShadowAlertDialog.getLatestAlertDialog();

        p.onSignup(null);
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Facebook sign-in is not available.", alertMessage(gplus));
        settle();
        assertNull(p.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        assertFalse(LoginController.getInstance().isLoggedIn());
    }

    @Test
    public void formSavedAfterTheTokenExpiredIsStoredAfterTheRefresh() throws Exception {
        LoginController lc = logIn("ana@example.com", "rosewater1");
        ActivityController<BFormActivity> c = Robolectric.buildActivity(BFormActivity.class, ApiHelper.getNewUserIntent(ApiHelper.context)).setup();
        BFormActivity form = c.get();
        waitFor(() -> FormTest.row(form, "Save") >= 0);
        server.expireTokens();
        lc.expiration = new Date(0);
        FormTest.tap(form, "Save");
        waitFor(() -> form.isFinishing() && server.lastPosted("wizard/attributes") != null);
        assertTrue(lc.isLoggedIn() && lc.isTokenValid());

        // Once closed it hears no later refresh: the next form opened with an expired token loads.
        c.pause().stop().destroy();
        server.expireTokens();
        lc.expiration = new Date(0);
        assertEquals("Your Account", FormTest.open(homeEntry("Account")).getTitle().toString());
    }

    @Test
    public void expiredTokenIsRefreshedAndInvalidGrantLogsOut() throws Exception {
        logIn("ana@example.com", "rosewater1");
        LoginController lc = LoginController.getInstance();
        String old = lc.accessToken;
        server.expireTokens();
        lc.expiration = new Date(0);

        Intent menu = homeEntry("Account");
        BFormActivity form = Robolectric.buildActivity(BFormActivity.class, menu).setup().get();
        waitFor(() -> "Your Account".equals(String.valueOf(form.getTitle())));
        assertNotEquals(old, lc.accessToken);

        // A token the server no longer knows: the next authorised call logs out to the home.
        server.expireTokens();
        BFormActivity again = Robolectric.buildActivity(BFormActivity.class, menu).setup().get();
        waitFor(() -> !lc.isLoggedIn());
        Intent home = shadowOf(again.getApplication()).getNextStartedActivity();
        while (home != null && !MainActivity.class.getName().equals(home.getComponent().getClassName())) {
            home = shadowOf(again.getApplication()).getNextStartedActivity();
        }
        assertTrue(home != null && (home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
