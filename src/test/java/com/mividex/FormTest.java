/*
 * Exercises screens built from server-sent forms, each a BFormActivity whose rows are read by
 * rendering them through the adapter and flattening their visible text. open waits until a form
 * has loaded, tap finds a row by its text and presses it, and errorShown waits for a new alert and
 * reads its message. The tests log in first, act through dialogs, pickers and buttons, then check
 * the server's records, the last posted body, the login state or the next screen started.
 */
package com.mividex;

import static com.mividex.AccountTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.mividex.views.BFormActivity;
import com.mividex.views.CartActivity;
import com.mividex.views.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J14 account menu and upgrade, J15 server-driven forms: against the API stand-in. */
public class FormTest extends AppTestCase {

    static BFormActivity open(Intent i) throws Exception {
        BFormActivity a = Robolectric.buildActivity(BFormActivity.class, i).setup().get();
        // A form counts as loaded when it has more than one row, no row still reads Loading, and
        // at least one button row is present.
        waitFor(() -> list(a).getAdapter() != null && list(a).getAdapter().getCount() > 1 && row(a, "Loading") < 0 && buttons(a) > 0);
        return a;
    }

    static ListView list(BFormActivity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    /** The views of every row, as the list makes them. */
    static View view(BFormActivity a, int position) {
        // Each call renders a new row view with no recycled view, so it works for rows that are
        // off screen but is not the view the list shows.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    static String text(View v) {
        StringBuilder b = new StringBuilder();
        // Hidden views and everything under them add nothing, so labels in a collapsed part of a
        // row do not match.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Each text is wrapped in brackets, so a value can be matched whole, e.g. [Dry], without
        // matching a longer text that merely contains it.
        if (v instanceof TextView) b.append("[").append(((TextView) v).getText()).append("]");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static int buttons(BFormActivity a) {
        int n = 0;
        // Button rows are told apart by their adapter item being a Map.
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (list(a).getAdapter().getItem(i) instanceof java.util.Map) n++;
        return n;
    }

    /** The position of the first row whose text holds s, or -1. */
    static int row(BFormActivity a, String s) {
        // Returns the first match, so a text shared by two rows picks the upper one.
        for (int i = 0; i < list(a).getAdapter().getCount(); i++) if (text(view(a, i)).contains(s)) return i;
        return -1;
    }

    static void tap(BFormActivity a, String s) {
        int i = row(a, s);
        assertTrue("no row " + s, i >= 0);
        View v = view(a, i);
        // A row whose text1 is a Button is clicked directly; any other row goes through the list's
        // item click, and either way settle() runs after.
        View button = v.findViewById(android.R.id.text1);
        if (button instanceof android.widget.Button) button.performClick();
        else list(a).performItemClick(v, i, i);
        settle();
    }

    /** The create-profile form's first row, the display name. */
    static EditText name(BFormActivity a) {
        // Relies on the display name being row 1, so reordering the form's rows breaks this
        // helper.
        return (EditText) view(a, 1).findViewById(android.R.id.text2);
    }

    static Intent started(BFormActivity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String errorShown(AlertDialog before) throws Exception {
        // A dialog counts only if it differs from before, so passing the chooser skips it and null
        // accepts any; progress dialogs are skipped since they carry no error.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void guestCreatesProfileFromTheAccountMenuAndSignsOut() throws Exception {
        logIn("cleo@example.com", "guestpass3");
        BFormActivity menu = open(homeEntry("Account"));
        assertEquals("Your Account", menu.getTitle().toString());
        assertTrue(row(menu, "Your Likes") > 0);
        tap(menu, "Create a Community Profile");
        BFormActivity profile = open(started(menu));

        // An empty name brings the required-name error, and the server record stays a guest.
        name(profile).setText("");
        tap(profile, "Create Profile");
        assertEquals("Display name is required", errorShown(null));
        assertEquals("guest", server.record("users", "u3").get("role").asText());

        // Files read through MediaStore now come from PickedImages, which serves bytes that are
        // not an image.
        PostingTest.PickedImages.png = PostingTest.notAPicture();  // a profile photo that is no picture
        Robolectric.setupContentProvider(PostingTest.PickedImages.class, MediaStore.AUTHORITY);
        int photo = row(profile, "Profile photo");
        // Scrolling to the photo row and settling makes it a laid-out child; its child index is
        // its position less the first visible position.
        list(profile).setSelection(photo);
        settle();
        list(profile).performItemClick(list(profile).getChildAt(photo - list(profile).getFirstVisiblePosition()), photo, photo);
        settle();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser starts a picker for a result, which is handed back by hand as a
        // media content URI that the provider above answers.
        shadowOf(chooser).clickOnItem(1);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Passing the chooser means only a dialog shown after it counts, here the generic error
        // for the unreadable photo.
        assertEquals(profile.getString(R.string.error_req_generic), errorShown(chooser));

        name(profile).setText("Cleo Marin");
        // The guest token is kept to show that creating the profile issues a new one.
        String guestToken = LoginController.getInstance().accessToken;
        tap(profile, "Create Profile");
        // Success both finishes the form and updates the logged-in user's name.
        waitFor(() -> profile.isFinishing() && "Cleo Marin".equals(LoginController.getInstance().user.name));
        assertTrue(LoginController.getInstance().can(LoginController.PROFILE_PERMISSION));
        assertFalse(guestToken.equals(LoginController.getInstance().accessToken));

        BFormActivity member = open(homeEntry("Account"));
        assertTrue(row(member, "About You") > 0);
        tap(member, "Sign Out");
        assertFalse(LoginController.getInstance().isLoggedIn());
        // Signing out starts the home screen from the application, not from the form.
        assertEquals(MainActivity.class.getName(), shadowOf(member.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void attributesFormPostsEveryFieldTypeAndSkips() throws Exception {
        logIn("ana@example.com", "rosewater1");
        BFormActivity form = open(ApiHelper.getNewUserIntent(ApiHelper.context));
        // The skin type comes prefilled from the account's saved answer.
        assertTrue(text(view(form, row(form, "Skin type"))).contains("[Dry]"));

        tap(form, "Skin tone");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Item 3 is the tone later checked as [Tan]; the choice takes effect only after the
        // positive button.
        shadowOf(d).clickOnItem(3);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        tap(form, "Concerns");
        d = ShadowAlertDialog.getLatestAlertDialog();
        // Items 0 and 2 are checked; they are posted joined by a comma, as the concerns assertion
        // shows.
        shadowOf(d).clickOnItem(0);
        shadowOf(d).clickOnItem(2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        tap(form, "Birthday");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 4 is May; only the year is checked after posting.
        date.updateDate(1990, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Tapping the newsletter row turns it on; it is posted as the string true.
        tap(form, "newsletter");
        settle();
        assertTrue(text(view(form, row(form, "Skin tone"))).contains("[Tan]"));

        tap(form, "Save");
        waitFor(form::isFinishing);
        // The body of the last post to the attributes endpoint holds each field as the server
        // received it.
        com.fasterxml.jackson.databind.JsonNode posted = server.lastPosted("wizard/attributes");
        assertEquals("Dry", posted.get("skin_type").asText());
        assertEquals("Tan", posted.get("skin_tone").asText());
        assertEquals("Acne,Redness", posted.get("concerns").asText());
        assertEquals("true", posted.get("newsletter").asText());
        assertTrue(posted.get("birthday").asText().contains("1990"));

        BFormActivity again = open(ApiHelper.getNewUserIntent(ApiHelper.context));
        // Skipping leads on to the account menu form, named by its URL extra.
        tap(again, "Not now");
        assertEquals(ApiHelper.getUrl("init/your-account-menu"), started(again).getStringExtra(BFormActivity.FORM_URL));
    }

    @Test
    public void serverErrorThenReloadFetchesTheFormAgain() throws Exception {
        logIn("ben@example.com", "cedar22");
        // An empty profile object on the server makes the save come back with a required-field
        // error.
        server.record("users", "u2").putObject("profile");
        BFormActivity form = open(ApiHelper.getNewUserIntent(ApiHelper.context));
        tap(form, "Save");
        assertEquals("Skin type is required", errorShown(null));
        ((com.mividex.views.BFormFragment) form.getSupportFragmentManager().getFragments().get(0)).reload();
        // Reload is complete once the rows and a button are back.
        waitFor(() -> row(form, "Skin tone") >= 0 && buttons(form) > 0);
    }

    @Test
    public void cartPlaceOrderChainsToTheShippingForm() throws Exception {
        logIn("ben@example.com", "cedar22");
        // A cart line for offer o1 with quantity 2 gives the cart something to order.
        server.cart("u2").addObject().put("id", "ci9").put("offer", "o1").put("quantity", 2);
        CartActivity cart = Robolectric.buildActivity(CartActivity.class, homeEntry("Cart (")).setup().get();
        TextView placeOrder = (TextView) cart.findViewById(R.id.row_form_primary_button).findViewById(android.R.id.text1);
        waitFor(() -> "Place Order".equals(placeOrder.getText().toString()));  // the form has loaded
        placeOrder.performClick();
        // The button's work is asynchronous, so the test waits for a started screen before
        // consuming it.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        assertEquals(ApiHelper.getUrl("checkout/shipping"), shadowOf(cart).getNextStartedActivity().getStringExtra(BFormActivity.FORM_URL));
        // Placing the order only leads to the shipping form, so no order for u2 may exist yet.
        for (com.fasterxml.jackson.databind.JsonNode o : server.orders()) assertFalse("u2".equals(o.path("user").asText()));
    }
}
