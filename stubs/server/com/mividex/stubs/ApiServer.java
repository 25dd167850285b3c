/*
 * Stand-in for the app's API server, for tests and the start command.
 * A JDK HttpServer on 127.0.0.1 at a free port; point the app at it with
 * ApiHelper.updateUrls("http", server.host()). It serves /api/v3/<token> as the app's ApiHelper
 * builds it, keeps its state in memory (Store, loaded from seed.json beside this file) and
 * answers in the shapes the app's models and controllers read. Forms and the cart are in Forms.
 * It also serves the article stylesheet that its beacon names, at /css/<name> (seed.json's css).
 */
package com.mividex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;

public final class ApiServer {
    static final String PREFIX = "/api/v3/";

    private final HttpServer http;
    private final java.util.concurrent.ExecutorService executor = Executors.newFixedThreadPool(8);
    final Store store;
    private final Forms forms;
    private byte[] png;

    /** One incoming call, parsed. */
    static final class Req {
        String method, path;                  // path without the /api/v3/ prefix
        String[] p;                           // path segments
        int page = 1;
        final List<String> filters = new ArrayList<>();
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        String viewer;                        // signed-in user (token or Mividex-User header)
        String authUser;                      // user of a valid bearer token
        String seg(int i) { return i < p.length ? p[i] : ""; }
        String param(String k) { String v = params.get(k); return v == null ? "" : v.trim(); }
    }

    /** One answer. */
    static final class Reply {
        int status = 200;
        JsonNode body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(JsonNode body) { this.body = body; }
        Reply(int status, JsonNode body) { this.status = status; this.body = body; }
    }

    private ApiServer(ObjectNode seed) throws IOException {
        store = new Store(seed);
        forms = new Forms(store);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        store.host = host();
        store.base = "http://" + host() + PREFIX;
    }

    /** Starts on 127.0.0.1 at a free port with a fresh state from /com/mividex/stubs/seed.json. */
    public static ApiServer start() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/com/mividex/stubs/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not on the classpath");
            ApiServer s = new ApiServer((ObjectNode) Store.M.readTree(in));
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** "127.0.0.1:<port>", the host value for ApiHelper.updateUrls("http", host()). */
    public String host() { return "127.0.0.1:" + port(); }

    public void stop() { http.stop(0); executor.shutdownNow(); }

    // ------------------------------------------------------------ read access for tests

    /** The whole live state (seed sections plus carts, orders, comments, likes... as posted). */
    public ObjectNode state() { return store.db; }

    /** Cart lines of a user: [{id, offer, quantity}]. */
    public ArrayNode cart(String userId) { return forms.cartOf(userId); }

    public ArrayNode orders() { return store.arr("orders"); }

    /** Stored comments on an item key such as "forum-topic/t1" or "article/a1", oldest first. */
    public List<JsonNode> comments(String itemKey) { return store.commentsOf(itemKey); }

    public boolean likes(String userId, String itemKey) { return store.has("likes", userId, itemKey); }

    public boolean follows(String userId, String itemKey) { return store.has("follows", userId, itemKey); }

    /** A stored record, e.g. record("users", "u1"), record("products", "p2"). */
    public ObjectNode record(String section, String id) { return store.find(section, id); }

    /** The last form body posted to a form path such as "wizard/attributes". */
    public ObjectNode lastPosted(String formPath) { return (ObjectNode) store.db.path("posted").get(formPath); }

    /** Makes every access token issued so far expire (refresh tokens stay valid). */
    public void expireTokens() { store.expireTokens(); }

    /** A start command: runs the stand-in until killed and prints its host. */
    public static void main(String[] args) throws InterruptedException {
        ApiServer s = start();
        System.out.println("Mividex API stand-in on http://" + s.host() + PREFIX);
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        // One call at a time: the handlers read and change one shared JSON tree (Store's db).
        synchronized (store) {
            answer(ex);
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().getRawPath();
            if (raw.startsWith("/img/")) { send(ex, 200, "image/png", image(), Map.of()); return; }
            if (raw.startsWith("/css/")) {
                String css = store.db.path("css").path(raw.substring(5)).asText(null);
                send(ex, css == null ? 404 : 200, "text/css; charset=utf-8", css == null ? new byte[0] : css.getBytes(StandardCharsets.UTF_8), Map.of());
                return;
            }
            if (raw.startsWith("/upload/")) {
                // Uploaded files live only in memory under the names saveUpload generates, and
                // each one is sent back as image/jpeg whatever bytes were posted.
                byte[] b = store.uploads.get(raw.substring(8));
                send(ex, b == null ? 404 : 200, "image/jpeg", b == null ? new byte[0] : b, Map.of());
                return;
            }
            Reply r;
            if (!raw.startsWith(PREFIX)) r = new Reply(404, error("not_found", "No such path"));
            else r = dispatch(parse(ex, raw.substring(PREFIX.length())), ex);
            r.headers.put("Mividex-Beacon-Version", store.db.path("beacon").path("version").asText("1"));
            send(ex, r.status, "application/json; charset=utf-8", Store.M.writeValueAsBytes(r.body), r.headers);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", Store.M.writeValueAsBytes(error("failed_request", String.valueOf(e))), Map.of());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body, Map<String, String> headers) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }

    private synchronized byte[] image() throws IOException {
        if (png == null) {
            BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 4; x++) for (int y = 0; y < 4; y++) img.setRGB(x, y, 0xd8b4a6);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            png = o.toByteArray();
        }
        return png;
    }

    private Req parse(HttpExchange ex, String path) throws IOException {
        Req q = new Req();
        q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        q.path = URLDecoder.decode(path, StandardCharsets.UTF_8);
        while (q.path.endsWith("/")) q.path = q.path.substring(0, q.path.length() - 1);
        q.p = q.path.split("/");
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) formDecode(query.replace('?', '&'), q.params, q);
        byte[] body = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (ct != null && ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) Multipart.parse(ct, body, q.params, q.files);
        else if (body.length > 0) formDecode(new String(body, StandardCharsets.UTF_8), q.params, null);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) {
            q.authUser = store.userForToken(auth.substring(7).trim());
            if (q.authUser == null) q.method = "INVALID_GRANT";
        }
        String header = ex.getRequestHeaders().getFirst("Mividex-User");
        q.viewer = q.authUser != null ? q.authUser : (header != null && store.find("users", header) != null ? header : null);
        return q;
    }

    private static void formDecode(String s, Map<String, String> into, Req q) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
            String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
            if (q != null && k.equals("filter")) q.filters.add(v);
            else if (q != null && k.equals("page")) { try { q.page = Integer.parseInt(v); } catch (NumberFormatException ignored) { } }
            else into.put(k, v);
        }
    }

    static ObjectNode error(String code, String message) {
        return Store.M.createObjectNode().put("error", code).put("message", message).put("error_reason", message);
    }

    static ObjectNode success(JsonNode response) {
        ObjectNode o = Store.M.createObjectNode().put("success", true);
        o.set("response", response);
        return o;
    }

    // ------------------------------------------------------------ routing

    private Reply dispatch(Req q, HttpExchange ex) {
        if (q.method.equals("INVALID_GRANT"))
            return new Reply(401, error("invalid_grant", "The access token is unknown or has expired"));
        String path = q.path;
        boolean post = q.method.equals("POST");
        if (path.equals("init/beacon")) return new Reply(((ObjectNode) store.db.get("beacon")).deepCopy()
                .put("sections_url", store.base + store.db.path("beacon").path("sections_url").asText())
                .put("article_css", "http://" + store.host + "/css/" + store.db.path("beacon").path("article_css").asText()));
        if (path.equals("init/sections")) {
            ArrayNode a = Store.M.createArrayNode();
            for (JsonNode s : store.arr("sections")) a.add(store.section((ObjectNode) s));
            return new Reply(a);
        }
        if (path.equals("shop") || path.equals("shop/home-tablet")) return new Reply(q.page > 1 ? Store.M.createArrayNode() : home(q.viewer));
        if (path.equals("account/token") && post) return token(q);
        if (path.equals("account/merge") && post) return merge(q);
        if (path.equals("account/update-profile-image") && post) return profileImage(q);
        Reply f = forms.handle(q, post);
        if (f != null) return f;
        if (post && q.p.length == 3 && Store.section(q.p[0]) != null || post && q.seg(0).equals("product-variant")) return social(q);
        // The app's LoginController sends every call as a POST, its user fetch too, and some forms
        // load with a bare POST: these read.
        if (!post || q.params.isEmpty() && q.files.isEmpty()) return read(q);
        return new Reply(404, error("not_found", "No such call: " + q.method + " " + path));
    }

    private ArrayNode home(String viewer) {
        ArrayNode a = Store.M.createArrayNode();
        JsonNode h = store.db.get("home");
        ObjectNode hero = a.addObject().put("type", "Herosel").put("ciphered_id", "home-herosel").put("active_index", 0);
        ArrayNode items = hero.putArray("items");
        for (JsonNode id : h.path("herosel")) { ObjectNode o = store.renderRef(id.asText(), viewer); if (o != null) items.add(o); }
        int n = 0;
        for (JsonNode c : h.path("carousels")) {
            ObjectNode t = a.addObject().put("type", "TitledCarousel").put("ciphered_id", "home-carousel-" + (++n))
                    .put("name", c.get("name").asText()).put("active_index", 0);
            ArrayNode ti = t.putArray("items");
            for (JsonNode id : c.path("items")) { ObjectNode o = store.renderRef(id.asText(), viewer); if (o != null) ti.add(o); }
        }
        for (JsonNode id : h.path("rows")) { ObjectNode o = store.renderRef(id.asText(), viewer); if (o != null) a.add(o); }
        return a;
    }

    /** GETs of lists, items and an item's related lists. */
    private Reply read(Req q) {
        String type = q.seg(0);
        if (q.p.length == 1 && Store.section(type) != null)
            return new Reply(Store.page(store.list(type, q.filters, q.viewer), q.page));
        if (q.p.length == 3 && q.seg(1).equals("id-string") && (type.equals("product") || type.equals("product-variant"))) {
            for (JsonNode p : store.arr("products")) {
                if (type.equals("product") && p.get("id_string").asText().equals(q.seg(2)))
                    return new Reply(store.product((ObjectNode) p, q.viewer, true));
                for (JsonNode v : p.get("variants"))
                    if (v.get("id_string").asText().equals(q.seg(2)))
                        return new Reply(type.equals("product") ? store.product((ObjectNode) p, q.viewer, true)
                                : store.variant((ObjectNode) p, (ObjectNode) v, q.viewer, true));
            }
            return new Reply(404, error("not_found", "No product named " + q.seg(2)));
        }
        String id = q.seg(1);
        if (type.equals("user") && id.equals("me")) id = q.viewer == null ? "" : q.viewer;
        String key = type + "/" + id;
        ObjectNode item = store.render(key, q.viewer);
        if (item == null) return new Reply(404, error("not_found", "Nothing at " + q.path));
        if (q.p.length == 2) {
            if (type.equals("brand")) {
                List<ObjectNode> l = new ArrayList<>();
                l.add(item);
                l.addAll(store.list("product", List.of("brand:" + id), q.viewer));
                return new Reply(Store.page(l, q.page));
            }
            if (type.equals("product-collection"))
                return new Reply(Store.page(store.refs(store.find("collections", id).get("products"), "product", q.viewer), q.page));
            return new Reply(item);
        }
        List<ObjectNode> l = related(type, id, q.seg(2), q.viewer);
        if (l == null) return new Reply(404, error("not_found", "Nothing at " + q.path));
        return new Reply(Store.page(l, q.page));
    }

    private List<ObjectNode> related(String type, String id, String sub, String viewer) {
        ObjectNode rec = type.equals("product-variant") ? null : store.find(Store.section(type), id);
        String pid = type.equals("product-variant") ? store.findVariant(id, null)[0].get("id").asText() : id;
        // A shade's related products are its product's.
        if (type.equals("product-variant") && sub.equals("related")) return related("product", pid, sub, viewer);
        List<ObjectNode> out = new ArrayList<>();
        switch (sub) {
            case "comments":
                for (JsonNode c : store.commentsOf(type + "/" + id)) out.add(store.comment(c, viewer));
                return out;
            case "reviews":
                for (JsonNode r : Store.newestFirst(store.arr("reviews"), "created"))
                    if (type.equals("user") ? r.path("user").asText().equals(id)
                            : r.path("product").asText().equals(pid) && (type.equals("product") || id.equals(r.path("variant").asText())))
                        out.add(store.review((ObjectNode) r, viewer));
                return out;
            case "products":
                return rec == null ? null : store.refs(rec.path("products"), "product", viewer);
            case "photos":
            case "videos": {
                String sec = sub.equals("photos") ? "photos" : "videos", t = sub.equals("photos") ? "photo" : "video";
                for (JsonNode n : Store.newestFirst(store.arr(sec), "created")) {
                    boolean hit = type.equals("user") ? n.path("user").asText().equals(id) : false;
                    for (JsonNode x : n.path("products")) hit |= x.asText().equals(pid) && !type.equals("user");
                    if (hit) out.add(store.render(t + "/" + n.get("id").asText(), viewer));
                }
                return out;
            }
            case "related":
                if (rec == null) return null;
                String field = type.equals("video") ? "user" : "tag";
                String sec = Store.section(type);
                for (JsonNode n : Store.newestFirst(store.arr(sec), type.equals("article") ? "published" : "created"))
                    if (!n.get("id").asText().equals(id) && (n.path(field).asText().equals(rec.path(field).asText())
                            || type.equals("product") && n.path("brand").asText().equals(rec.path("brand").asText())))
                        out.add(store.render(type + "/" + n.get("id").asText(), viewer));
                return out;
            case "likes":
                if (!type.equals("user")) return null;
                for (JsonNode l : store.arr("likes"))
                    if (l.path("user").asText().equals(id)) { ObjectNode o = store.render(l.get("item").asText(), viewer); if (o != null) out.add(o); }
                return out;
            default:
                return null;
        }
    }

    /** POST <type>/<id>/like|unlike|follow|unfollow|comment. */
    private Reply social(Req q) {
        if (q.authUser == null) return new Reply(401, error("invalid_request", "Sign in first"));
        String key = q.seg(0) + "/" + q.seg(1), act = q.seg(2);
        if (store.render(key, q.viewer) == null) return new Reply(404, error("not_found", "Nothing at " + key));
        ObjectNode u = store.find("users", q.authUser);
        boolean member = "member".equals(u.path("role").asText());
        switch (act) {
            case "like": case "unlike": case "follow": case "unfollow": {
                boolean follow = act.endsWith("follow");
                if (follow && key.equals("user/" + q.authUser)) return new Reply(error("invalid_request", "You cannot follow yourself"));
                store.setFlag(follow ? "follows" : "likes", q.authUser, key, !act.startsWith("un"));
                ObjectNode item = store.render(key, q.authUser);
                ObjectNode r = Store.M.createObjectNode().put("item", key)
                        .put(follow ? "is_followed" : "is_liked", !act.startsWith("un"));
                r.put(follow ? "followers_count" : "likes_count", store.count(follow ? "follows" : "likes", "item", key));
                r.set("item_object", item);
                return new Reply(success(r));
            }
            case "comment": {
                if (!member) return new Reply(error("unauthorized_client", "Create a community profile to comment"));
                String text = q.param("comment_text");
                if (text.isEmpty()) return new Reply(error("invalid_user_input", "Comment text is required"));
                ObjectNode c = store.arr("comments").addObject();
                c.put("id", store.nextId("c")).put("item", key).put("user", q.authUser).put("text", text).put("created", Store.now());
                String img = saveUpload(q, "image");
                if (img != null) c.put("image", img);
                return new Reply(success(store.comment(c, q.authUser)));
            }
            default:
                return new Reply(404, error("not_found", "No such action: " + act));
        }
    }

    /** Keeps an uploaded file part; returns an image name the image renderer can point at. */
    String saveUpload(Req q, String part) {
        byte[] b = q.files.get(part);
        if (b == null || b.length == 0) return null;
        String name = store.nextId("upload-");
        store.uploads.put(name, b);
        return name;
    }

    // ------------------------------------------------------------ account

    private Reply token(Req q) {
        String grant = q.param("grant_type");
        switch (grant) {
            case "password": {
                String email = q.param("email").toLowerCase(Locale.ROOT), pw = q.param("password");
                if (email.isEmpty() || pw.isEmpty()) return new Reply(400, error("invalid_request", "Email and password are required"));
                ObjectNode found = null;
                for (JsonNode u : store.arr("users")) if (email.equalsIgnoreCase(u.path("email").asText())) found = (ObjectNode) u;
                if ("create".equals(q.param("action"))) {
                    if (found != null) return new Reply(error("invalid_user_input", "An account with this email already exists"));
                    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return new Reply(error("invalid_user_input", "Enter a valid email"));
                    if (pw.length() < 6) return new Reply(error("invalid_user_input", "The password needs at least 6 characters"));
                    ObjectNode u = store.arr("users").addObject();
                    u.put("id", store.nextId("u")).put("email", email).put("password", pw).put("role", "guest")
                            .put("name", email.substring(0, email.indexOf('@'))).put("image", "user-blank");
                    u.putObject("profile");
                    u.putNull("address");
                    u.putArray("cards");
                    return new Reply(store.issueTokens(u.get("id").asText(), true));
                }
                if (found == null || !pw.equals(found.path("password").asText()))
                    return new Reply(401, error("invalid_grant", "Wrong email or password"));
                return new Reply(store.issueTokens(found.get("id").asText(), false));
            }
            case "refresh_token": {
                String uid = store.userForRefresh(q.param("refresh_token"));
                if (uid == null) return new Reply(401, error("invalid_grant", "The refresh token is unknown"));
                return new Reply(store.issueTokens(uid, false));
            }
            case "gplus": case "facebook": {
                String uid = q.param(grant.equals("gplus") ? "gplus_uid" : "fb_uid");
                for (JsonNode u : store.arr("users"))
                    if (!uid.isEmpty() && uid.equals(u.path(grant + "_uid").asText())) return new Reply(store.issueTokens(u.get("id").asText(), false));
                return new Reply(success(Store.M.createObjectNode().put("action", "show_signup_form").put("grant_type", grant)));
            }
            default:
                return new Reply(400, error("unsupported_grant_type", "Unsupported grant_type: " + grant));
        }
    }

    /** POST account/update-profile-image {action=profile_image, image}. */
    private Reply profileImage(Req q) {
        if (q.authUser == null) return new Reply(401, error("invalid_request", "Sign in first"));
        String img = saveUpload(q, "image");
        if (img == null) return new Reply(error("invalid_user_input", "Choose a photo"));
        store.find("users", q.authUser).put("image", img);
        return new Reply(success(store.userRef(q.authUser, q.authUser)));
    }

    /** Links a social account to the signed-in account, then answers with fresh tokens. */
    private Reply merge(Req q) {
        String grant = q.param("grant_type");
        String uid = q.param(grant.equals("gplus") ? "gplus_uid" : "fb_uid");
        if (!grant.equals("gplus") && !grant.equals("facebook")) return new Reply(400, error("unsupported_grant_type", "Unsupported grant_type"));
        if (q.authUser == null) return new Reply(error("invalid_request", "Sign in to the account to merge into"));
        if (uid.isEmpty()) return new Reply(error("invalid_request", "Missing " + grant + " id"));
        store.find("users", q.authUser).put(grant + "_uid", uid);
        return new Reply(store.issueTokens(q.authUser, false));
    }
}
