/*
 * Stand-in for the app's API server, for tests and the start command: server-driven forms
 * (GET gives {title, description, form:[fields], post_endpoint, post_button_label, ...}, POST
 * checks and stores the fields), the cart (cart/add, cart/update-quantity, cart/count) and
 * checkout into orders. Field types and keys are the ones BFormFragment.parseJsonNode reads.
 */
package com.mividex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mividex.stubs.ApiServer.Reply;
import com.mividex.stubs.ApiServer.Req;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.*;

import static com.mividex.stubs.ApiServer.error;
import static com.mividex.stubs.ApiServer.success;

final class Forms {
    private final Store s;

    Forms(Store s) { this.s = s; }

    /** Answers the call if it is a form, cart or checkout path; null otherwise. */
    Reply handle(Req q, boolean post) {
        String path = q.path;
        boolean review = q.p.length == 3 && q.seg(2).equals("review") && (q.seg(0).equals("product") || q.seg(0).equals("product-variant"));
        boolean order = q.p.length == 2 && q.seg(0).equals("order");
        Set<String> mine = Set.of("init/your-account-menu", "wizard/create-profile", "wizard/attributes", "photo/create",
                "forum-topic/create", "cart/view", "cart/add", "cart/update-quantity", "cart/count", "checkout/shipping",
                "checkout/review-wallet", "checkout/flex-pay", "checkout/place-order", "checkout/reverify");
        if (!review && !order && !mine.contains(path)) return null;
        if (q.authUser == null) return new Reply(401, error("invalid_request", "Sign in first"));
        ObjectNode user = s.find("users", q.authUser);
        if (post) {
            ObjectNode posted = s.db.has("posted") ? (ObjectNode) s.db.get("posted") : s.db.putObject("posted");
            ObjectNode body = posted.putObject(path);
            q.params.forEach(body::put);
            q.files.forEach((k, v) -> body.put(k, "(file, " + v.length + " bytes)"));
        }
        if (review) return post ? postReview(q, user) : reviewForm(q);
        if (order) return post ? new Reply(error("invalid_request", "Orders cannot be changed")) : orderForm(q);
        switch (path) {
            case "init/your-account-menu": return post ? notPostable() : accountMenu(user);
            case "wizard/create-profile": return post ? createProfile(q, user) : seedForm(path, path, profileValues(user));
            case "wizard/attributes": return post ? attributes(q, user) : seedForm(path, path, profileValues(user));
            case "photo/create": return post ? createPhoto(q, user) : seedForm(path, path, Map.of());
            case "forum-topic/create": return post ? createTopic(q, user) : seedForm(path, path, Map.of());
            case "checkout/shipping": return post ? shipping(q, user) : seedForm(path, path, addressValues(user));
            case "cart/view": return post ? placeOrder(q, user, "card") : cartView(user);
            case "checkout/place-order": return post ? placeOrder(q, user, "card") : cartView(user);
            case "checkout/review-wallet": return post ? placeOrder(q, user, "wallet") : reviewWallet(user);
            case "checkout/flex-pay": return post ? placeOrder(q, user, "flex") : flexPay(user);
            case "checkout/reverify": return post ? placeOrder(q, user, "card") : reverifyForm(q, user);
            case "cart/add": return post ? cartAdd(q) : notPostable();
            case "cart/update-quantity": return post ? cartUpdate(q) : notPostable();
            default: return cartCount(q.authUser);
        }
    }

    private static Reply notPostable() { return new Reply(405, error("invalid_request", "Wrong method for this call")); }

    // ------------------------------------------------------------ form building

    private ObjectNode form(String title, String desc, String postPath, String postLabel) {
        ObjectNode f = Store.M.createObjectNode().put("title", title).put("description", desc);
        if (postPath == null) f.putNull("post_endpoint");
        else f.put("post_endpoint", s.base + postPath).put("post_button_label", postLabel);
        f.putArray("form");
        return f;
    }

    /** A form from the seed's "forms" section, with current values filled in. */
    private Reply seedForm(String defName, String postPath, Map<String, String> values) {
        JsonNode d = s.db.path("forms").get(defName);
        ObjectNode f = form(d.get("title").asText(), d.get("description").asText(), postPath, d.get("post_button_label").asText());
        if (d.has("skip_endpoint")) f.put("skip_endpoint", s.base + d.get("skip_endpoint").asText()).put("skip_label", d.get("skip_label").asText());
        ArrayNode rows = (ArrayNode) f.get("form");
        for (JsonNode fd : d.get("fields")) rows.add(field(fd, values.get(fd.get("name").asText())));
        return new Reply(f);
    }

    private ObjectNode field(JsonNode fd, String value) {
        ObjectNode o = Store.M.createObjectNode();
        String type = fd.get("type").asText();
        o.put("type", type).put("name", fd.get("name").asText()).put("label", fd.get("label").asText());
        if (fd.has("keyboard")) o.put("keyboard", fd.get("keyboard").asText());
        if (fd.has("multiline")) o.put("multiline", fd.get("multiline").asBoolean());
        if (type.equals("select") || type.equals("select_multiple")) {
            List<String> chosen = value == null ? List.of() : Arrays.asList(value.split("\\s*,\\s*"));
            ArrayNode vs = o.putArray("values");
            for (JsonNode v : fd.get("values")) {
                ObjectNode cat = s.find("topic_categories", v.asText());
                ObjectNode tag = s.find("tags", v.asText());
                String label = cat != null ? cat.get("name").asText() : tag != null ? tag.get("name").asText() : v.asText();
                vs.addArray().add(v.asText()).add(label).add(chosen.contains(v.asText()));
            }
        } else if (type.equals("checkbox")) {
            o.put("checked", "true".equals(value));
        } else if (type.equals("rating_stars")) {
            o.put("value", value == null ? "0.0" : value);
        } else if (value != null) {
            o.put("value", value);
        }
        return o;
    }

    /** Checks a POST against a seed form: required fields present, select values known. */
    private String check(String defName, Req q) {
        for (JsonNode fd : s.db.path("forms").path(defName).path("fields")) {
            String name = fd.get("name").asText(), type = fd.get("type").asText(), label = fd.get("label").asText();
            boolean file = type.equals("file") || type.equals("image");
            String v = q.param(name);
            boolean missing = file ? !q.files.containsKey(name) : v.isEmpty() || type.equals("rating_stars") && parseRating(v) <= 0;
            if (fd.path("required").asBoolean() && missing) return label + " is required";
            if (!v.isEmpty() && (type.equals("select") || type.equals("select_multiple")))
                for (String one : v.split("\\s*,\\s*")) {
                    boolean known = false;
                    for (JsonNode x : fd.get("values")) known |= x.asText().equals(one);
                    if (!known) return label + ": unknown choice " + one;
                }
        }
        return null;
    }

    private static double parseRating(String v) {
        try { return Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
    }

    private static Map<String, String> profileValues(ObjectNode u) {
        Map<String, String> m = new HashMap<>();
        u.path("profile").fields().forEachRemaining(e -> m.put(e.getKey(), e.getValue().asText()));
        m.put("name", u.path("name").asText());
        return m;
    }

    private static Map<String, String> addressValues(ObjectNode u) {
        Map<String, String> m = new HashMap<>();
        u.path("address").fields().forEachRemaining(e -> m.put(e.getKey(), e.getValue().asText()));
        return m;
    }

    // ------------------------------------------------------------ account and community forms

    private Reply accountMenu(ObjectNode u) {
        String id = u.get("id").asText();
        boolean member = "member".equals(u.path("role").asText());
        ObjectNode f = form("Your Account", "Signed in as " + u.path("email").asText(), null, null);
        ArrayNode rows = (ArrayNode) f.get("form");
        action(rows, "profile", u.path("name").asText(), "detail", s.base + "user/me");
        action(rows, "photos", "Your Photos", "list", s.base + "user/" + id + "/photos");
        action(rows, "likes", "Your Likes", "list", s.base + "user/" + id + "/likes");
        if (member) action(rows, "attributes", "About You", "form", s.base + "wizard/attributes");
        else action(rows, "upgrade", "Create a Community Profile", "form", s.base + "wizard/create-profile");
        for (JsonNode o : Store.newestFirst(s.arr("orders"), "created"))
            if (id.equals(o.path("user").asText())) rows.add(orderRow(o));
        action(rows, "sign_out", "Sign Out", "action", "sign_out");
        return new Reply(f);
    }

    private static void action(ArrayNode rows, String name, String label, String viewType, String endpoint) {
        rows.addObject().put("type", "FormAction").put("name", name).put("label", label).put("action", viewType)
                .put("view_type", viewType).put("endpoint", endpoint);
    }

    private Reply createProfile(Req q, ObjectNode u) {
        String bad = check("wizard/create-profile", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        u.put("name", q.param("name")).put("role", "member");
        ObjectNode p = u.path("profile").isObject() ? (ObjectNode) u.get("profile") : u.putObject("profile");
        for (String k : new String[]{"headline", "skin_type"}) if (!q.param(k).isEmpty()) p.put(k, q.param(k));
        String img = saveImage(q);
        if (img != null) u.put("image", img);
        // The app feeds this answer to LoginController.postTask as an account/token answer.
        return new Reply(s.issueTokens(u.get("id").asText(), false));
    }

    private Reply attributes(Req q, ObjectNode u) {
        String bad = check("wizard/attributes", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        ObjectNode p = u.path("profile").isObject() ? (ObjectNode) u.get("profile") : u.putObject("profile");
        for (String k : new String[]{"skin_type", "skin_tone", "concerns", "birthday", "newsletter"})
            if (!q.param(k).isEmpty()) p.put(k, q.param(k));
        return new Reply(success(s.userRef(u.get("id").asText(), u.get("id").asText())));
    }

    private String saveImage(Req q) {
        byte[] b = q.files.get("image");
        if (b == null || b.length == 0) return null;
        String name = s.nextId("upload-");
        s.uploads.put(name, b);
        return name;
    }

    private Reply reviewForm(Req q) {
        String pid = productIdOf(q);
        if (pid == null) return new Reply(404, error("not_found", "No such product"));
        Reply r = seedForm("review", q.path, Map.of());
        ((ObjectNode) r.body).put("title", "Review " + s.find("products", pid).get("name").asText());
        return r;
    }

    private String productIdOf(Req q) {
        if (q.seg(0).equals("product")) return s.find("products", q.seg(1)) == null ? null : q.seg(1);
        ObjectNode[] pv = s.findVariant(q.seg(1), null);
        return pv == null ? null : pv[0].get("id").asText();
    }

    private Reply postReview(Req q, ObjectNode u) {
        String pid = productIdOf(q);
        if (pid == null) return new Reply(404, error("not_found", "No such product"));
        String bad = check("review", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        ObjectNode r = s.arr("reviews").addObject();
        r.put("id", s.nextId("r")).put("product", pid).put("user", u.get("id").asText());
        if (q.seg(0).equals("product-variant")) r.put("variant", q.seg(1));
        r.put("rating", String.valueOf(parseRating(q.param("rating")))).put("title", q.param("title"))
                .put("text", q.param("text")).put("created", Store.now());
        String img = saveImage(q);
        if (img != null) r.put("image", img);
        return new Reply(success(s.review(r, u.get("id").asText())));
    }

    private Reply createPhoto(Req q, ObjectNode u) {
        String bad = check("photo/create", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        if (!"member".equals(u.path("role").asText())) return new Reply(error("unauthorized_client", "Create a community profile first"));
        ObjectNode f = s.arr("photos").addObject();
        f.put("id", s.nextId("f")).put("user", u.get("id").asText()).put("title", q.param("title"))
                .put("description", q.param("description")).put("tag", q.param("categories")).put("created", Store.now());
        f.put("image", saveImage(q));
        ArrayNode ps = f.putArray("products");
        for (String p : q.param("products").split(",")) if (s.find("products", p.trim()) != null) ps.add(p.trim());
        return new Reply(success(s.photo(f, u.get("id").asText())));
    }

    private Reply createTopic(Req q, ObjectNode u) {
        String bad = check("forum-topic/create", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        if (!"member".equals(u.path("role").asText())) return new Reply(error("unauthorized_client", "Create a community profile first"));
        String id = s.nextId("t"), uid = u.get("id").asText(), now = Store.now();
        ObjectNode t = s.arr("topics").addObject();
        t.put("id", id).put("category", q.param("category")).put("title", q.param("title")).put("user", uid).put("created", now);
        ObjectNode c = s.arr("comments").addObject();
        c.put("id", s.nextId("c")).put("item", "forum-topic/" + id).put("user", uid).put("text", q.param("comment_text")).put("created", now);
        String img = saveImage(q);
        if (img != null) c.put("image", img);
        return new Reply(success(s.topic(t, uid)));
    }

    // ------------------------------------------------------------ cart

    ArrayNode cartOf(String uid) {
        ObjectNode carts = s.db.has("carts") ? (ObjectNode) s.db.get("carts") : s.db.putObject("carts");
        if (!carts.has(uid)) carts.putArray(uid);
        return (ArrayNode) carts.get(uid);
    }

    private int itemCount(String uid) {
        int n = 0;
        for (JsonNode l : cartOf(uid)) n += l.path("quantity").asInt();
        return n;
    }

    private ObjectNode cartItem(JsonNode line) {
        ObjectNode[] pv = s.findVariant(null, line.get("offer").asText());
        int qty = line.get("quantity").asInt();
        BigDecimal unit = line.has("price") ? new BigDecimal(line.get("price").asText()) : Store.price(pv[1].get("offer"));
        ObjectNode o = Store.M.createObjectNode();
        o.put("type", "CartItem").put("ciphered_id", line.path("id").asText(line.get("offer").asText())).put("quantity", qty);
        o.put("total_price_decimal", unit.multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP));
        ObjectNode offer = s.offer(pv[0], pv[1], true);
        offer.put("price", Store.money(unit)).put("price_decimal", unit.setScale(2, RoundingMode.HALF_UP));
        o.set("offer", offer);
        return o;
    }

    /** {subtotal, shipping, tax, total} of some lines. */
    private BigDecimal[] totals(JsonNode lines) {
        BigDecimal sub = BigDecimal.ZERO;
        for (JsonNode l : lines) sub = sub.add(cartItem(l).get("total_price_decimal").decimalValue());
        JsonNode shop = s.db.get("shop");
        BigDecimal ship = sub.signum() == 0 || sub.compareTo(new BigDecimal(shop.get("free_shipping_over").asText())) >= 0
                ? BigDecimal.ZERO : new BigDecimal(shop.get("shipping").asText());
        BigDecimal tax = sub.multiply(new BigDecimal(shop.get("tax_rate").asText())).setScale(2, RoundingMode.HALF_UP);
        return new BigDecimal[]{sub.setScale(2, RoundingMode.HALF_UP), ship.setScale(2, RoundingMode.HALF_UP), tax, sub.add(ship).add(tax).setScale(2, RoundingMode.HALF_UP)};
    }

    private void summary(ArrayNode rows, BigDecimal[] t) {
        String[][] names = {{"subtotal", "Subtotal"}, {"shipping", "Shipping"}, {"tax", "Tax"}, {"total", "Total"}};
        for (int i = 0; i < 4; i++)
            rows.addObject().put("type", "OrderSummaryItem").put("role", names[i][0]).put("name", names[i][0])
                    .put("label", names[i][1]).put("title", names[i][1]).put("value", Store.money(t[i])).put("value_decimal", t[i]);
    }

    private ObjectNode paymentSelect(ObjectNode u, boolean flex) {
        ObjectNode sel = Store.M.createObjectNode().put("type", "object_select").put("name", "ciphered_id")
                .put("label", "Pay with").put("object_type", "PaymentMethod");
        ArrayNode vs = sel.putArray("values");
        String chosen = null;
        for (JsonNode c : u.path("cards")) {
            ObjectNode card = ((ObjectNode) c).deepCopy().put("type", "PaymentMethod");
            if (!flex) card.remove("enabled");
            card.remove("reverify");
            vs.add(card);
            if (chosen == null && (!flex || !"false".equals(c.path("enabled").asText()))) chosen = c.get("ciphered_id").asText();
        }
        if (chosen != null) sel.put("selected", chosen);
        return sel;
    }

    private Reply cartView(ObjectNode u) {
        String uid = u.get("id").asText();
        ArrayNode lines = cartOf(uid);
        ObjectNode f = form("Your Cart", lines.isEmpty() ? "Your cart is empty." : itemCount(uid) + " items",
                lines.isEmpty() ? null : "checkout/place-order", "Place Order");
        ArrayNode rows = (ArrayNode) f.get("form");
        ArrayNode items = rows.addArray();
        for (JsonNode l : lines) items.add(cartItem(l));
        summary(rows.addArray(), totals(lines));
        String token = s.db.path("shop").path("braintree_client_token").asText();
        rows.addObject().put("type", "hidden").put("name", "braintree_client_token").put("value", token);
        if (u.path("address").isObject())
            rows.addArray().addObject().put("type", "Label").put("title", "Ship to").put("detail_text", addressText(u.get("address")));
        rows.addArray().addObject().put("type", "credit_card").put("name", "credit_card").put("label", "New card");
        if (u.path("cards").size() > 0) rows.add(paymentSelect(u, false));
        f.put("total_cart_items", itemCount(uid));
        if (!lines.isEmpty()) {
            f.put("google_wallet_button", "enabled").put("braintree_client_token", token);
        }
        return new Reply(f);
    }

    private static String addressText(JsonNode a) {
        StringBuilder b = new StringBuilder(a.path("full_name").asText());
        for (String k : new String[]{"street_address", "extended_address", "locality", "region", "postal_code", "phone"})
            if (!a.path(k).asText().isEmpty()) b.append(", ").append(a.get(k).asText());
        return b.toString();
    }

    private Reply cartAdd(Req q) {
        ObjectNode[] pv = s.findVariant(null, q.param("offer_id"));
        if (pv == null) return new Reply(404, error("not_found", "No such offer"));
        int qty;
        try { qty = Integer.parseInt(q.param("quantity")); } catch (NumberFormatException e) { qty = 0; }
        if (qty < 1) return new Reply(error("invalid_user_input", "Quantity must be at least 1"));
        ArrayNode cart = cartOf(q.authUser);
        ObjectNode line = null;
        for (JsonNode l : cart) if (l.get("offer").asText().equals(q.param("offer_id"))) line = (ObjectNode) l;
        int have = line == null ? 0 : line.get("quantity").asInt();
        int stock = pv[1].get("offer").path("stock").asInt();
        if (have + qty > stock)
            return new Reply(error("invalid_user_input", stock == 0 ? "This item is sold out" : "Only " + stock + " left in stock"));
        if (line == null) line = cart.addObject().put("id", s.nextId("ci")).put("offer", q.param("offer_id")).put("quantity", 0);
        line.put("quantity", have + qty);
        return cartAnswer(q.authUser, line);
    }

    private Reply cartUpdate(Req q) {
        ArrayNode cart = cartOf(q.authUser);
        int qty;
        try { qty = Integer.parseInt(q.param("quantity")); } catch (NumberFormatException e) { qty = -1; }
        if (qty < 0) return new Reply(error("invalid_user_input", "Quantity must be 0 or more"));
        for (int i = 0; i < cart.size(); i++) {
            ObjectNode l = (ObjectNode) cart.get(i);
            if (!l.path("id").asText().equals(q.param("cart_item_id"))) continue;
            int stock = s.findVariant(null, l.get("offer").asText())[1].get("offer").path("stock").asInt();
            if (qty > stock) return new Reply(error("invalid_user_input", "Only " + stock + " left in stock"));
            if (qty == 0) { cart.remove(i); return cartAnswer(q.authUser, null); }
            l.put("quantity", qty);
            return cartAnswer(q.authUser, l);
        }
        return new Reply(404, error("not_found", "No such cart item"));
    }

    private Reply cartAnswer(String uid, JsonNode line) {
        int n = itemCount(uid);
        ObjectNode r = Store.M.createObjectNode().put("total_cart_items", n);
        r.put("total", Store.money(totals(cartOf(uid))[3]));
        if (line != null) r.set("cart_item", cartItem(line));
        ObjectNode o = success(r);
        o.put("total_cart_items", n);
        return new Reply(o);
    }

    private Reply cartCount(String uid) {
        ObjectNode o = success(Store.M.createObjectNode().put("total_cart_items", itemCount(uid)));
        o.put("total_cart_items", itemCount(uid));
        return new Reply(o);
    }

    // ------------------------------------------------------------ checkout

    private Reply shipping(Req q, ObjectNode u) {
        String bad = check("checkout/shipping", q);
        if (bad != null) return new Reply(error("invalid_user_input", bad));
        ObjectNode a = u.putObject("address");
        for (JsonNode fd : s.db.path("forms").path("checkout/shipping").path("fields"))
            a.put(fd.get("name").asText(), q.param(fd.get("name").asText()));
        ObjectNode o = success(a.deepCopy());
        o.put("total_cart_items", itemCount(u.get("id").asText()));
        return new Reply(o);
    }

    private Reply reviewWallet(ObjectNode u) {
        String uid = u.get("id").asText();
        ObjectNode f = form("Review Your Order", "Paying with Android Pay", "checkout/review-wallet", "Place Order");
        ArrayNode rows = (ArrayNode) f.get("form");
        for (JsonNode l : cartOf(uid)) rows.add(cartItem(l));
        summary(rows, totals(cartOf(uid)));
        if (u.path("address").isObject())
            rows.addObject().put("type", "Label").put("title", "Ship to").put("detail_text", addressText(u.get("address")));
        f.put("total_cart_items", itemCount(uid));
        return new Reply(f);
    }

    private Reply flexPay(ObjectNode u) {
        String uid = u.get("id").asText();
        BigDecimal total = totals(cartOf(uid))[3];
        ObjectNode f = form("Pay in 4", "Four payments, two weeks apart. Some cards cannot be used.", "checkout/flex-pay", "Pay in 4");
        ArrayNode rows = (ArrayNode) f.get("form");
        BigDecimal part = total.divide(BigDecimal.valueOf(4), 2, RoundingMode.UP);
        for (int i = 0; i < 4; i++)
            rows.addArray().addObject().put("type", "Label").put("title", "Payment " + (i + 1))
                    .put("detail_text", Store.money(i < 3 ? part : total.subtract(part.multiply(BigDecimal.valueOf(3)))) + (i == 0 ? " today" : " in " + (2 * i) + " weeks"));
        rows.add(paymentSelect(u, true));
        f.put("total_cart_items", itemCount(uid));
        return new Reply(f);
    }

    /** The saved card's security code again (a credit_card_reverify row), before paying the cart with it; or split pay instead. */
    private Reply reverifyForm(Req q, ObjectNode u) {
        String uid = u.get("id").asText();
        JsonNode card = null;
        for (JsonNode c : u.path("cards")) if (c.get("ciphered_id").asText().equals(q.param("ciphered_id"))) card = c;
        if (card == null) return new Reply(404, error("not_found", "No such card"));
        String name = card.path("name").asText() + " " + card.path("mask").asText();
        ObjectNode f = form("Confirm Your Card", "Enter the security code of " + name, "checkout/reverify", "Place Order");
        ArrayNode rows = (ArrayNode) f.get("form");
        summary(rows, totals(cartOf(uid)));
        rows.addObject().put("type", "hidden").put("name", "braintree_client_token").put("value", s.db.path("shop").path("braintree_client_token").asText());
        rows.addObject().put("type", "hidden").put("name", "ciphered_id").put("value", card.get("ciphered_id").asText());
        rows.addObject().put("type", "credit_card_reverify").put("name", "credit_card_reverify").put("label", name);
        f.put("total_cart_items", itemCount(uid));
        f.put("flex_pay_endpoint", s.base + "checkout/flex-pay").put("flex_pay_label", "Pay in 4");
        return new Reply(f);
    }

    /** Turns the cart into an order: needs items in stock, an address and a way to pay. */
    private synchronized Reply placeOrder(Req q, ObjectNode u, String how) {
        String uid = u.get("id").asText();
        ArrayNode lines = cartOf(uid);
        if (lines.isEmpty()) return new Reply(error("invalid_request", "Your cart is empty"));
        if (!u.path("address").isObject()) {
            ObjectNode o = Store.M.createObjectNode().put("endpoint", s.base + "checkout/shipping");
            o.put("total_cart_items", itemCount(uid));
            return new Reply(o);
        }
        String nonce = q.param("payment_method_nonce"), cardId = q.param("ciphered_id"), payment = null;
        boolean reverify = q.path.equals("checkout/reverify"), asked = false;
        if (!nonce.isEmpty() && !how.equals("flex") && !reverify) payment = how.equals("wallet") ? "android_pay" : "new_card";
        else if (!how.equals("wallet")) for (JsonNode c : u.path("cards"))
            if (c.get("ciphered_id").asText().equals(cardId) && !(how.equals("flex") && "false".equals(c.path("enabled").asText()))) {
                payment = cardId;
                asked = "true".equals(c.path("reverify").asText());
            }
        if (payment == null)
            return new Reply(error("failed_request", how.equals("flex") ? "This card may not be used with Flexible Payments"
                    : "The payment was declined: no card or payment nonce"));
        // A saved card the seed marks "reverify" pays only with a nonce made from its security code.
        if (reverify && nonce.isEmpty()) return new Reply(error("failed_request", "The card could not be verified: enter its security code"));
        if (asked && !reverify && how.equals("card"))
            return new Reply(Store.M.createObjectNode().put("endpoint", s.base + "checkout/reverify?ciphered_id=" + cardId).put("total_cart_items", itemCount(uid)));
        for (JsonNode l : lines) {
            ObjectNode[] pv = s.findVariant(null, l.get("offer").asText());
            if (pv[1].get("offer").path("stock").asInt() < l.get("quantity").asInt())
                return new Reply(error("invalid_user_input", pv[0].get("name").asText() + " " + pv[1].get("name").asText() + " is out of stock"));
        }
        BigDecimal[] t = totals(lines);
        ObjectNode order = s.arr("orders").addObject();
        String id = s.nextId("ord");
        order.put("id", id).put("number", "MVX-" + (1000 + s.arr("orders").size())).put("user", uid).put("status", "Processing")
                .put("created", Store.now()).put("payment", payment).put("plan", how);
        ArrayNode items = order.putArray("items");
        ArrayNode hits = Store.M.createArrayNode();
        ArrayNode aItems = hits.addObject().putObject("data").put("id", order.get("number").asText())
                .put("revenue", t[3].setScale(0, RoundingMode.HALF_UP).intValue())
                .put("tax", t[2].setScale(0, RoundingMode.HALF_UP).intValue())
                .put("shipping", t[1].setScale(0, RoundingMode.HALF_UP).intValue()).putArray("items");
        for (JsonNode l : lines) {
            ObjectNode[] pv = s.findVariant(null, l.get("offer").asText());
            ObjectNode of = (ObjectNode) pv[1].get("offer");
            int qty = l.get("quantity").asInt();
            of.put("stock", of.get("stock").asInt() - qty);
            items.addObject().put("offer", of.get("id").asText()).put("quantity", qty).put("price", Store.price(of).toPlainString());
            aItems.addObject().put("sku", of.get("id").asText()).put("name", pv[0].get("name").asText() + " " + pv[1].get("name").asText())
                    .put("category", pv[0].path("tag").asText()).put("price", Store.price(of).doubleValue()).put("quantity", qty);
        }
        order.set("address", u.get("address").deepCopy());
        order.put("subtotal", t[0].toPlainString()).put("shipping", t[1].toPlainString()).put("tax", t[2].toPlainString()).put("total", t[3].toPlainString());
        lines.removeAll();
        ObjectNode o = Store.M.createObjectNode().put("endpoint", s.base + "order/" + id).put("total_cart_items", 0);
        Reply r = new Reply(o);
        r.headers.put("Mividex-Analytics", hits.toString());
        return r;
    }

    private ObjectNode orderRow(JsonNode o) {
        int n = 0;
        for (JsonNode l : o.path("items")) n += l.path("quantity").asInt();
        String total = o.has("total") ? Store.money(new BigDecimal(o.get("total").asText())) : Store.money(totals(o.path("items"))[3]);
        return Store.M.createObjectNode().put("type", "Order").put("ciphered_id", o.get("id").asText())
                .put("order_number", o.path("number").asText()).put("status", o.path("status").asText()).put("items_count", n)
                .put("total", total).put("created", o.path("created").asText()).put("name", "order")
                .put("label", "Order " + o.path("number").asText()).put("value", o.path("status").asText());
    }

    private Reply orderForm(Req q) {
        ObjectNode o = s.find("orders", q.seg(1));
        if (o == null || !q.authUser.equals(o.path("user").asText())) return new Reply(404, error("not_found", "No such order"));
        ObjectNode f = form("Order " + o.path("number").asText(), "Status: " + o.path("status").asText(), null, null);
        ArrayNode rows = (ArrayNode) f.get("form");
        rows.add(orderRow(o));
        for (JsonNode l : o.path("items")) rows.add(cartItem(l));
        BigDecimal[] t = o.has("total") ? new BigDecimal[]{new BigDecimal(o.get("subtotal").asText()), new BigDecimal(o.get("shipping").asText()),
                new BigDecimal(o.get("tax").asText()), new BigDecimal(o.get("total").asText())} : totals(o.path("items"));
        summary(rows, t);
        if (o.path("address").isObject())
            rows.addObject().put("type", "Label").put("title", "Ship to").put("detail_text", addressText(o.get("address")));
        String paid = o.path("payment").asText();
        for (JsonNode c : s.find("users", q.authUser).path("cards"))
            if (c.path("ciphered_id").asText().equals(paid)) paid = c.path("name").asText() + " " + c.path("mask").asText();
        rows.addObject().put("type", "Label").put("title", "Paid with").put("detail_text", paid);
        return new Reply(f);
    }
}
