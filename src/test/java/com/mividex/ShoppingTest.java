/*
 * Runs the shopping flows end to end with Robolectric: adding a product through the add dialog and
 * shade picker, changing cart quantities, paying by new card, by a re-verified saved card or in
 * four payments, and opening an order from the account. Tests log in with logIn, seed and read the
 * server's carts, records and orders, and poll with waitFor. settle runs the main looper so
 * dialogs and list rows lay out before they are searched. Card.gateway decides whether a card
 * becomes a nonce; each test that swaps it restores Card.DECLINE in a finally block, so later
 * tests start from a declining gateway.
 */
package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.braintreepayments.api.Card;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.mividex.controllers.CommerceController;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.mividex.views.BFormActivity;
import com.mividex.views.BLocalListFragmentActivity;
import com.mividex.views.CartActivity;
import com.mividex.views.MainActivity;
import com.mividex.views.ProductActivity;
import com.mividex.views.UserPanelActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Date;

/** Jobs J18 to J21: add to cart, the cart and its count, card payment, Android Pay and orders. */
@Config(qualifiers = "h2000dp")
public class ShoppingTest extends AppTestCase {

    @Test
    public void addToCartWithShadeAndQuantity() throws Exception {
        // The last assert expects an o1 line of quantity 1 that this test never adds, so Ana's
        // cart starts with it.
        logIn("ana@example.com", "rosewater1");
        ProductActivity product = openProduct("velvet-matte-lipstick");
        product.findViewById(R.id.buyNowButton).performClick();
        settle();
        View dialog = dialogView(product);
        // Add to Cart stays disabled until a shade is picked for this product.
        assertFalse(dialog.findViewById(R.id.add_to_cart).isEnabled());

        dialog.findViewById(R.id.shade).performClick();
        // The shade button starts the picker for a result. The test builds the picker from that
        // intent, selects an item, and hands its result back with receiveResult, which is what
        // fills the dialog's shade button.
        Intent picker = shadowOf(product).getNextStartedActivityForResult().intent;
        BLocalListFragmentActivity shades = Robolectric.buildActivity(BLocalListFragmentActivity.class, picker).setup().get();
        ArrayList<?> items = (ArrayList<?>) picker.getSerializableExtra("LIST_ITEMS_KEY");
        // Index 1 of the list passed to the picker is the shade shown as "Coral".
        shades.selectedItem(items.get(1));
        shadowOf(product).receiveResult(picker, shadowOf(shades).getResultCode(), shadowOf(shades).getResultIntent());
        assertEquals("Shade: Coral", ((Button) dialog.findViewById(R.id.shade)).getText().toString());

        dialog.findViewById(R.id.quantity).performClick();
        settle();
        // Quantity items are counts at zero-based indexes, so index 1 gives "Quantity: 2".
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals("Quantity: 2", ((Button) dialog.findViewById(R.id.quantity)).getText().toString());
        dialog.findViewById(R.id.add_to_cart).performClick();

        // On success the product starts the cart and the progress dialog is gone. o3 now holds 2
        // and o1 keeps its 1.
        waitFor(() -> startedActivity(product, CartActivity.class) != null);
        assertNull(product.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        assertEquals(2, line(server.cart("u1"), "o3").get("quantity").asInt());
        assertEquals(1, line(server.cart("u1"), "o1").get("quantity").asInt());
    }

    /** One variant needs no shade; too many of a shade, a token the server no longer knows, no network, or a failed refresh shows the error and stays. */
    @Test
    public void addToCartErrors() throws Exception {
        logIn("ana@example.com", "rosewater1");
        ProductActivity serum = openProduct("hydra-veil-serum");
        serum.findViewById(R.id.buyNowButton).performClick();
        settle();
        View dialog = dialogView(serum);
        // The serum needs no shade, so Add to Cart is enabled at once.
        assertTrue(dialog.findViewById(R.id.add_to_cart).isEnabled());
        dialog.findViewById(R.id.add_to_cart).performClick();
        waitFor(() -> startedActivity(serum, CartActivity.class) != null);
        // The added quantity of 1 stacks on the existing o1 line, taking it from 1 to 2.
        assertEquals(2, line(server.cart("u1"), "o1").get("quantity").asInt());

        ProductActivity lipstick = openProduct("velvet-matte-lipstick");
        // Shade index 1 with quantity index 4 asks for 5 of Coral, more than the 3 in stock. The
        // server refuses, the dialog stays, and no o3 line is created.
        addShade(lipstick, 1, 4);
        waitFor(() -> lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        assertTrue(errorText(lipstick).contains("Only 3 left in stock"));
        assertNull(lipstick.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        assertNull(startedActivity(lipstick, CartActivity.class));
        assertNull(line(server.cart("u1"), "o3"));

        ((DialogFragment) lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).dismiss();
        // The server stops accepting the current token, so the same add of 1 fails.
        server.expireTokens();
        addShade(lipstick, 1, 0);
        waitFor(() -> lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        assertNull(lipstick.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        assertNull(line(server.cart("u1"), "o3"));

        ((DialogFragment) lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).dismiss();
        // With every request unable to connect, adding shows the error instead of the cart.
        ApiHelper.updateUrls("http", "127.0.0.1:1");
        addShade(lipstick, 1, 0);
        waitFor(() -> lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        assertNull(lipstick.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        assertNull(startedActivity(lipstick, CartActivity.class));

        // nor when the token has expired and the refresh fails too
        ((DialogFragment) lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG")).dismiss();
        // A zero expiration makes the client refresh its token before the call, and that refresh
        // fails too while URLs still point at port 1.
        LoginController.getInstance().expiration = new Date(0);
        addShade(lipstick, 1, 0);
        waitFor(() -> lipstick.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        assertNull(lipstick.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
    }

    /** A stored action is replayed once after the refresh, and not again on a later login. */
    @Test
    public void expiredTokenReplaysAddToCartOnce() throws Exception {
        logIn("ana@example.com", "rosewater1");
        ProductActivity serum = openProduct("hydra-veil-serum");
        // Both the server's tokens and the client's expiration are stale, so the add must go
        // through a refresh before it lands.
        server.expireTokens();
        LoginController.getInstance().expiration = new Date(0);
        serum.findViewById(R.id.buyNowButton).performClick();
        settle();
        dialogView(serum).findViewById(R.id.add_to_cart).performClick();
        // The add still reaches the cart exactly once, raising o1 from 1 to 2.
        waitFor(() -> startedActivity(serum, CartActivity.class) != null);
        assertEquals(2, line(server.cart("u1"), "o1").get("quantity").asInt());

        // Logging in again must not replay the stored add. The sleep and settle give any late
        // replay time to reach the server before the quantity is checked again.
        logIn("ana@example.com", "rosewater1");
        Thread.sleep(500);
        settle();
        assertEquals(2, line(server.cart("u1"), "o1").get("quantity").asInt());
    }

    /** Signed out there is no cart: the home's Cart entry and a product's Add to Cart lead to sign-in. */
    @Test
    public void signedOutCartAndAddToCartLeadToSignIn() throws Exception {
        // Signed out, the home shows Cart (0), and its entry starts UserPanelActivity.
        assertEquals(UserPanelActivity.class.getName(), homeEntry("Cart (0)").getComponent().getClassName());
        ProductActivity serum = openProduct("hydra-veil-serum");
        serum.findViewById(R.id.buyNowButton).performClick();
        settle();
        // Add to Cart starts UserPanelActivity and leaves neither the add dialog nor the progress
        // dialog behind.
        dialogView(serum).findViewById(R.id.add_to_cart).performClick();
        settle();
        assertTrue(startedActivity(serum, UserPanelActivity.class) != null);
        assertNull(serum.getSupportFragmentManager().findFragmentByTag(ProductActivity.ADD_TO_CART_DIALOG));
        assertNull(serum.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
    }

    /** The count on MainActivity's entry, then −, + and the number on the cart's rows. */
    @Test
    public void cartQuantityTotalAndCount() throws Exception {
        logIn("ana@example.com", "rosewater1");
        // Adds 2 of o3 next to the existing o1 line of 1, so "Cart (3)" is a sum of quantities (1
        // + 2), not a count of lines.
        server.cart("u1").addObject().put("id", "ci9").put("offer", "o3").put("quantity", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls the entry's title, rebuilt each time by menuTitle, until the count reads 3.
        waitFor(() -> "Cart (3)".equals(menuTitle(main, "Cart (")));
        CartActivity cart = openCart(main);
        // For this cart, the primary form button reads Place Order.
        assertEquals("Place Order", ((Button) cart.findViewById(R.id.row_form_primary_button).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("$64.80", total(cart));

        cartRow(cart, "Coral").findViewById(R.id.quantityPlus).performClick();
        // One more Coral raises the total by one Coral unit, $84.24 − $64.80 = $19.44, and the
        // server line o3 becomes 3.
        waitFor(() -> total(cart).equals("$84.24"));
        assertEquals(3, line(server.cart("u1"), "o3").get("quantity").asInt());
        // A fourth Coral exceeds the stock of 3, so the error shows and the row goes back to 3.
        cartRow(cart, "Coral").findViewById(R.id.quantityPlus).performClick();
        waitFor(() -> cart.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        assertTrue(errorText(cart).contains("Only 3 left in stock"));
        waitFor(() -> cartRow(cart, "Coral") != null && quantityShown(cart, "Coral").equals("3"));

        cartRow(cart, "Coral").findViewById(R.id.quantityNumber).performClick();
        settle();
        // Choosing item 0 in the number dialog sets Coral to 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> total(cart).equals("$50.36"));
        cartRow(cart, "Serum").findViewById(R.id.quantityMinus).performClick();
        // Minus on the serum line of 1 removes both the row and the server line, leaving a single
        // Coral.
        waitFor(() -> total(cart).equals("$24.44") && cartRow(cart, "Serum") == null);
        assertNull(line(server.cart("u1"), "o1"));
        assertEquals(1, line(server.cart("u1"), "o3").get("quantity").asInt());
        assertNull(cart.getSupportFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG"));
        // The controller's cart count agrees with the server: one item.
        assertEquals(1, CommerceController.getInstance(cart).getCartItemCount());
    }

    /** Unpaid the card is declined; an empty field keeps the nonce back; the corrected card pays. */
    @Test
    public void cardPaymentDeclinedThenCorrectedCardPays() throws Exception {
        // Gives u2 an address and two lines, 2 of o5 and 1 of o6, so the placed order's item
        // quantities sum to 3.
        server.record("users", "u2").putObject("address").put("full_name", "Ben Ode").put("street_address", "4 Elm St")
                .put("locality", "Porto").put("postal_code", "4000-001");
        server.cart("u2").addObject().put("id", "ci8").put("offer", "o5").put("quantity", 2);
        server.cart("u2").addObject().put("id", "ci9").put("offer", "o6").put("quantity", 1);
        logIn("ben@example.com", "cedar22");
        final CartActivity cart = Robolectric.buildActivity(CartActivity.class, new Intent(ApiHelper.context, CartActivity.class)).setup().get();
        waitFor(() -> total(cart).length() > 0);
        // With the default gateway, the card is declined and no order is placed.
        typeCard(cart, "4111111111111111", "12", "2031", "123");
        submitAndWaitForError(cart);
        assertTrue(errorText(cart).contains("The payment was declined"));
        try {
            // The swapped gateway turns any card into a nonce of "fake-" plus its number. The
            // finally block restores the declining gateway even if a wait fails.
            Card.gateway = c -> new PaymentMethodNonce("fake-" + c.getCardNumber());
            // An empty CVV stops the submit with an error, so the order count stays at the one
            // order already stored.
            typeCard(cart, "5555555555554444", "12", "2031", "");
            submitAndWaitForError(cart);
            assertEquals(1, server.orders().size());
            typeCard(cart, "5555555555554444", "12", "2031", "123");
            cart.findViewById(R.id.row_form_primary_button).findViewById(android.R.id.text1).performClick();
            // The complete card places the second order.
            waitFor(() -> server.orders().size() == 2);
        } finally {
            Card.gateway = Card.DECLINE;
        }
        // The nonce posted to place-order is the fake one built from the card number.
        assertEquals("fake-5555555555554444", server.lastPosted("checkout/place-order").get("payment_method_nonce").asText());
        assertEquals("new_card", server.orders().get(1).get("payment").asText());
        assertEquals(3, server.orders().get(1).get("items").get(0).get("quantity").asInt() + server.orders().get(1).get("items").get(1).get("quantity").asInt());
        // Placing the order empties u2's cart.
        assertEquals(0, server.cart("u2").size());
        // the order's Mividex-Analytics header reaches the tracker as a purchase
        waitFor(() -> ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("productAction=purchase{id=" + server.orders().get(1).get("number").asText())));
    }

    /**
     * A saved card the shop asks to re-verify: its CVV form opens from the home's cart and offers Pay in 4, where a card
     * flagged not enabled is refused and an enabled one pays in four; unpaid the CVV is declined, paid the order is stored.
     */
    @Test
    public void savedCardReverifiedWithItsSecurityCodeOrPaidInFour() throws Exception {
        // Ana's saved Visa needs re-verification, so Place Order opens a form at the reverify URL
        // carrying the card's ciphered_id.
        logIn("ana@example.com", "rosewater1");
        final CartActivity cart = openCart(Robolectric.buildActivity(MainActivity.class).setup().get());
        cart.findViewById(R.id.row_form_primary_button).findViewById(android.R.id.text1).performClick();
        // A one-slot array lets the polling lambda store the started intent, since a lambda may
        // only read effectively final locals.
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = startedActivity(cart, BFormActivity.class)) != null);
        assertEquals(ApiHelper.getUrlPrefix() + "checkout/reverify?ciphered_id=card-u1-visa", opened[0].getStringExtra(BFormActivity.FORM_URL));
        final BFormActivity reverify = FormTest.open(opened[0]);
        assertEquals("Confirm Your Card", reverify.getTitle().toString());
        // Order count before paying; each payment below is checked as exactly one more stored
        // order.
        int orders = server.orders().size();

        FormTest.tap(reverify, "Pay in 4");
        BFormActivity flex = FormTest.open(FormTest.started(reverify));
        // The flex form lists payments up to "Payment 4".
        assertTrue(FormTest.row(flex, "Payment 4") > 0);
        assertTrue(FormTest.text(FormTest.view(flex, FormTest.row(flex, "Amex"))).contains("This card may not be used with Flexible Payments"));
        // Amex is marked as not usable and is refused with no new order. Visa then stores one flex
        // order on card-u1-visa, and its order form opens.
        FormTest.tap(flex, "Amex");
        FormTest.tap(flex, "Pay in 4");
        assertTrue(FormTest.errorShown(null).contains("This card may not be used with Flexible Payments"));
        assertEquals(orders, server.orders().size());
        FormTest.tap(flex, "Visa");
        FormTest.tap(flex, "Pay in 4");
        waitFor(() -> server.orders().size() == orders + 1);
        assertEquals("flex", server.orders().get(orders).get("plan").asText());
        assertEquals("card-u1-visa", server.orders().get(orders).get("payment").asText());
        waitFor(() -> (opened[0] = startedActivity(flex, BFormActivity.class)) != null);
        assertEquals(ApiHelper.getUrlPrefix() + "order/" + server.orders().get(orders).get("id").asText(), opened[0].getStringExtra(BFormActivity.FORM_URL));

        // Puts a line back in u1's cart so the final empty-cart check depends on the re-verified
        // order.
        server.cart("u1").addObject().put("id", "ci9").put("offer", "o1").put("quantity", 1);
        // The latest alert dialog before Place Order is tapped; it is handed to errorShown along
        // with the next check.
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) reverify.findViewById(android.R.id.list).findViewById(R.id.ccr_row).findViewById(R.id.ccSecurityCode)).setText("123");
        // With the default gateway the security code is declined and the order count stays the
        // same.
        FormTest.tap(reverify, "Place Order");
        assertTrue(FormTest.errorShown(refused).contains("The card could not be verified"));
        assertEquals(orders + 1, server.orders().size());
        try {
            // Turns the card into a nonce of "fake-cvv-" plus its CVV, so the posted nonce shows
            // which code was sent.
            Card.gateway = c -> new PaymentMethodNonce("fake-cvv-" + c.getCvv());
            FormTest.tap(reverify, "Place Order");
            waitFor(() -> server.orders().size() == orders + 2);
        } finally {
            Card.gateway = Card.DECLINE;
        }
        assertEquals("fake-cvv-123", server.lastPosted("checkout/reverify").get("payment_method_nonce").asText());
        JsonNode order = server.orders().get(orders + 1);
        assertEquals("card-u1-visa", order.get("payment").asText());
        // The stored order's form opens, and u1's cart ends empty.
        waitFor(() -> (opened[0] = startedActivity(reverify, BFormActivity.class)) != null);
        assertEquals(ApiHelper.getUrlPrefix() + "order/" + order.get("id").asText(), opened[0].getStringExtra(BFormActivity.FORM_URL));
        assertEquals(0, server.cart("u1").size());
    }

    @Test
    public void androidPayButtonHidesWhenWalletIsNotReady() throws Exception {
        logIn("ana@example.com", "rosewater1");
        final CartActivity cart = Robolectric.buildActivity(CartActivity.class, new Intent(ApiHelper.context, CartActivity.class)).setup().get();
        waitFor(() -> total(cart).length() > 0);
        // Polls until the wallet button's fragment is hidden once the cart has loaded without a
        // ready wallet.
        waitFor(() -> cart.getSupportFragmentManager().findFragmentById(R.id.dynamic_wallet_button_fragment).isHidden());
    }

    @Test
    public void orderScreenFromTheAccount() throws Exception {
        logIn("ana@example.com", "rosewater1");
        Intent i = new Intent(ApiHelper.context, BFormActivity.class);
        // The account form is loaded from the settings URL, and its list must show the order
        // number MVX-1001.
        i.putExtra(BFormActivity.FORM_URL, ApiHelper.getUrl(ApiHelper.SETTINGS_URL_TOKEN));
        final BFormActivity account = Robolectric.buildActivity(BFormActivity.class, i).setup().get();
        waitFor(() -> listText(account).contains("MVX-1001"));
        ListView list = (ListView) account.findViewById(android.R.id.list);
        // Clicks each laid-out row whose texts include MVX-1001. The position passed is the first
        // visible position plus the child index, so the list reports the right adapter item.
        for (int p = 0; p < list.getChildCount(); p++) {
            if (texts(list.getChildAt(p)).contains("MVX-1001")) {
                list.performItemClick(list.getChildAt(p), list.getFirstVisiblePosition() + p, 0);
            }
        }
        Intent opened = startedActivity(account, BFormActivity.class);
        assertEquals(ApiHelper.getUrl("order/ord1"), opened.getStringExtra(BFormActivity.FORM_URL));
        final BFormActivity order = Robolectric.buildActivity(BFormActivity.class, opened).setup().get();
        waitFor(() -> listText(order).contains("Paid with"));
        String shown = listText(order);
        // The order form names the shade, the size and the masked card.
        assertTrue(shown, shown.contains("Ruby") && shown.contains("50 ml") && shown.contains("Visa **** 4242"));
    }

    /**
     * Settles, then returns the list's texts, or "" while the activity has no list yet, so polling
     * can start before the list exists.
     */
    private static String listText(FragmentActivity a) {
        settle();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        return list == null ? "" : texts(list);
    }

    /**
     * Settles first so the card row is laid out, then sets number, month, year and CVV. An empty
     * string leaves that field blank.
     */
    private static void typeCard(CartActivity cart, String number, String month, String year, String cvv) {
        settle();
        View row = cart.findViewById(android.R.id.list).findViewById(R.id.cc_row);
        ((EditText) row.findViewById(R.id.ccNumber)).setText(number);
        ((EditText) row.findViewById(R.id.ccExpMonth)).setText(month);
        ((EditText) row.findViewById(R.id.ccExpYear)).setText(year);
        ((EditText) row.findViewById(R.id.ccSecurityCode)).setText(cvv);
    }

    /**
     * Dismisses any earlier error dialog first; otherwise the wait would find that stale dialog
     * and return before this submit's own result.
     */
    private static void submitAndWaitForError(CartActivity cart) throws Exception {
        DialogFragment shown = (DialogFragment) cart.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        if (shown != null) {
            shown.dismiss();
            settle();
        }
        cart.findViewById(R.id.row_form_primary_button).findViewById(android.R.id.text1).performClick();
        waitFor(() -> cart.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG") != null);
        settle();
    }

    /**
     * Text of the row's quantity button. It throws if no row matches, so callers check cartRow
     * first.
     */
    private static String quantityShown(CartActivity cart, String title) {
        return ((Button) cartRow(cart, title).findViewById(R.id.quantityNumber)).getText().toString();
    }

    /**
     * The order total's text, empty until the cart has loaded, which is what callers poll on.
     */
    private static String total(CartActivity cart) {
        return ((TextView) cart.findViewById(R.id.order_total_container).findViewById(android.R.id.text2)).getText().toString();
    }

    // ------------------------------------------------------------ helpers

    /** Runs the main looper with the clock moved on, so that layout passes happen too. */
    private static void settle() {
        // Advancing the clock by 50 ms also runs posted work that is delayed by up to that much.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /**
     * Opens the product by its name and waits until the buy-now area is visible, after which the
     * add dialog can be opened.
     */
    private static ProductActivity openProduct(String idString) throws Exception {
        Intent i = ApiHelper.getIntentForProductName(Intent.ACTION_VIEW, idString);
        final ProductActivity a = Robolectric.buildActivity(ProductActivity.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.buyNow).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Finds the add dialog by its tag and returns the root of its view tree, reached through its
     * Add to Cart view. It throws if the dialog is not shown.
     */
    private static View dialogView(FragmentActivity a) {
        DialogFragment df = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(ProductActivity.ADD_TO_CART_DIALOG);
        return df.getDialog().findViewById(R.id.add_to_cart).getRootView();
    }

    /** Opens the add dialog, picks the shade at index and the quantity at index, and adds. */
    private static void addShade(ProductActivity product, int shade, int quantity) throws Exception {
        product.findViewById(R.id.buyNowButton).performClick();
        settle();
        View dialog = dialogView(product);
        dialog.findViewById(R.id.shade).performClick();
        Intent picker = shadowOf(product).getNextStartedActivityForResult().intent;
        BLocalListFragmentActivity shades = Robolectric.buildActivity(BLocalListFragmentActivity.class, picker).setup().get();
        shades.selectedItem(((ArrayList<?>) picker.getSerializableExtra("LIST_ITEMS_KEY")).get(shade));
        // The picker's result must be delivered before the quantity step so the chosen shade is
        // set when adding.
        shadowOf(product).receiveResult(picker, shadowOf(shades).getResultCode(), shadowOf(shades).getResultIntent());
        dialog.findViewById(R.id.quantity).performClick();
        settle();
        // Quantity index q adds q + 1, so index 0 adds one.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(quantity);
        dialog.findViewById(R.id.add_to_cart).performClick();
    }

    /**
     * Drains the activity's started intents until one targets the class and returns it, or returns
     * null. Intents passed over are consumed, so a later call sees only later starts.
     */
    private static Intent startedActivity(FragmentActivity a, Class<?> c) {
        for (Intent i = shadowOf(a).getNextStartedActivity(); i != null; i = shadowOf(a).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(c.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Returns the first cart line whose offer equals the given id, or null, which tests use to
     * show a line is absent.
     */
    private static JsonNode line(ArrayNode cart, String offer) {
        for (JsonNode l : cart) {
            if (l.get("offer").asText().equals(offer)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Every text shown in the error dialog's window. It throws if no error dialog is shown.
     */
    private static String errorText(FragmentActivity a) {
        DialogFragment df = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("ERROR_DIALOG");
        return texts(df.getDialog().getWindow().getDecorView());
    }

    /**
     * Gathers every TextView's text, including buttons and edit fields, depth first with parents
     * before children and one text per line.
     */
    private static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static String menuTitle(MainActivity main, String prefix) {
        // A PopupMenu supplies an empty Menu that onCreateOptionsMenu fills, so titles can be read
        // without an action bar. Returns the first title with the prefix, or null.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith(prefix)) {
                return menu.getItem(i).getTitle().toString();
            }
        }
        return null;
    }

    /**
     * Selects the entry whose title starts with "Cart (" whatever its count, then opens the
     * started cart and waits for its total.
     */
    private static CartActivity openCart(MainActivity main) throws Exception {
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().startsWith("Cart (")) {
                main.onOptionsItemSelected(menu.getItem(i));
            }
        }
        final CartActivity cart = Robolectric.buildActivity(CartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> total(cart).length() > 0);
        return cart;
    }

    /** The visible cart row whose title contains the text, or null. */
    private static View cartRow(FragmentActivity a, String title) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = (TextView) row.findViewById(android.R.id.text1);
            // Only rows with a plus button count as cart lines, so other list rows are skipped.
            // Only children currently laid out are searched, which is why the class runs on a
            // 2000dp-tall screen.
            if (row.findViewById(R.id.quantityPlus) != null && t != null && t.getText().toString().contains(title)) {
                return row;
            }
        }
        return null;
    }
}
