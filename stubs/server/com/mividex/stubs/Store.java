/*
 * Stand-in for the app's API server, for tests and the start command: the live state.
 * It holds the seed (seed.json beside this file) as a Jackson tree, changes it as calls come in,
 * and renders each record in the JSON shape the app's models read (type picks the model class).
 */
package com.mividex.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.*;

final class Store {
    static final ObjectMapper M = new ObjectMapper();
    static final int PAGE = 12;

    final ObjectNode db;
    /** The API prefix as the app sees it, e.g. http://127.0.0.1:5555/api/v3/ */
    String base = "";
    String host = "";
    final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();   // access token -> {userId, expiresAt}
    private final Map<String, String> refreshTokens = new HashMap<>(); // refresh token -> userId
    private int seq = 100;

    Store(ObjectNode seed) { this.db = seed; }

    synchronized String nextId(String prefix) { return prefix + (++seq); }

    // ---------------------------------------------------------------- lookup

    ArrayNode arr(String section) {
        if (!db.has(section)) db.putArray(section);
        return (ArrayNode) db.get(section);
    }

    ObjectNode find(String section, String id) {
        for (JsonNode n : arr(section)) if (id.equals(n.path("id").asText())) return (ObjectNode) n;
        return null;
    }

    /** Variants and offers live inside products; returns {product, variant}. */
    ObjectNode[] findVariant(String vid, String offerId) {
        for (JsonNode p : arr("products"))
            for (JsonNode v : p.get("variants"))
                if (v.path("id").asText().equals(vid) || v.path("offer").path("id").asText().equals(offerId))
                    return new ObjectNode[]{(ObjectNode) p, (ObjectNode) v};
        return null;
    }

    /** Maps an URL type (article, product-variant, forum-topic...) to its seed section. */
    static String section(String urlType) {
        switch (urlType) {
            case "article": return "articles";
            case "product": return "products";
            case "photo": return "photos";
            case "video": return "videos";
            case "user": return "users";
            case "brand": return "brands";
            case "forum-topic": return "topics";
            case "product-collection": return "collections";
            default: return null;
        }
    }

    /** Renders any item by its URL key ("product/p1", "product-variant/v2", "forum-topic/t1"...). */
    ObjectNode render(String key, String viewer) {
        String[] k = key.split("/", 2);
        if (k.length < 2) return null;
        if (k[0].equals("product-variant")) {
            ObjectNode[] pv = findVariant(k[1], null);
            return pv == null ? null : variant(pv[0], pv[1], viewer, true);
        }
        String sec = section(k[0]);
        ObjectNode n = sec == null ? null : find(sec, k[1]);
        if (n == null) return null;
        switch (k[0]) {
            case "article": return article(n, viewer);
            case "product": return product(n, viewer, true);
            case "photo": return photo(n, viewer);
            case "video": return video(n, viewer);
            case "user": return user(n, viewer);
            case "brand": return brand(n);
            case "forum-topic": return topic(n, viewer);
            default: return collection(n);
        }
    }

    /** Looks a homepage/carousel reference up in every section by id. */
    ObjectNode renderRef(String id, String viewer) {
        String[] types = {"product", "article", "photo", "video", "brand", "product-collection", "user", "forum-topic"};
        for (String t : types) if (find(section(t), id) != null) return render(t + "/" + id, viewer);
        return null;
    }

    // ---------------------------------------------------------------- counts

    int count(String section, String field, String value) {
        int c = 0;
        for (JsonNode n : arr(section)) if (value.equals(n.path(field).asText())) c++;
        return c;
    }

    int countContaining(String section, String field, String value) {
        int c = 0;
        for (JsonNode n : arr(section)) for (JsonNode x : n.path(field)) if (value.equals(x.asText())) { c++; break; }
        return c;
    }

    boolean has(String section, String user, String item) {
        if (user == null) return false;
        for (JsonNode n : arr(section))
            if (user.equals(n.path("user").asText()) && item.equals(n.path("item").asText())) return true;
        return false;
    }

    /** like/unlike/follow/unfollow: adds or removes the (user, item) pair. */
    synchronized void setFlag(String section, String user, String item, boolean on) {
        ArrayNode a = arr(section);
        for (int i = a.size() - 1; i >= 0; i--)
            if (user.equals(a.get(i).path("user").asText()) && item.equals(a.get(i).path("item").asText())) a.remove(i);
        if (on) a.addObject().put("user", user).put("item", item);
    }

    // ---------------------------------------------------------------- renderers

    ObjectNode image(String name) {
        ObjectNode i = M.createObjectNode();
        if (name == null || name.isEmpty()) name = "blank";
        String u = "http://" + host + "/img/" + name;
        i.put("type", "Image").put("ciphered_id", "img-" + name).put("caption", name);
        i.put("largebox_url", u + "/large.png");
        i.putArray("largebox_dimensions").add(600).add(600);
        i.put("mediumbox_url", u + "/medium.png");
        i.putArray("mediumbox_dimensions").add(300).add(300);
        i.put("smallbox_url", u + "/small.png");
        i.putArray("smallbox_dimensions").add(120).add(120);
        i.put("orig_url", u + "/orig.png");
        i.putArray("orig_dimensions").add(1200).add(1200);
        for (String s : new String[]{"feature", "retina", "showcase", "column", "square", "tinysquare"})
            i.put(s + "_url", u + "/" + s + ".png");
        return i;
    }

    ObjectNode tag(String id) {
        ObjectNode t = M.createObjectNode().put("type", "Tag").put("ciphered_id", id).put("name", id);
        ObjectNode s = find("tags", id);
        if (s != null) t.put("name", s.get("name").asText());
        return t;
    }

    ObjectNode user(ObjectNode u, String viewer) {
        String id = u.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "User").put("ciphered_id", id).put("name", u.path("name").asText());
        o.put("url", "http://www.storefront.example/user/" + id);
        o.set("profile", u.path("profile").isObject() ? u.get("profile").deepCopy() : M.createObjectNode());
        o.set("image", image(u.path("image").asText()));
        o.put("photos_count", count("photos", "user", id));
        o.put("videos_count", count("videos", "user", id));
        o.put("reviews_count", count("reviews", "user", id));
        o.put("comments_count", count("comments", "item", "user/" + id));
        o.put("followers_count", count("follows", "item", "user/" + id));
        o.put("featured", u.path("featured").asText("false"));
        o.put("is_followed", has("follows", viewer, "user/" + id));
        return o;
    }

    ObjectNode userRef(String id, String viewer) {
        ObjectNode u = find("users", id);
        return u == null ? null : user(u, viewer);
    }

    ObjectNode brand(ObjectNode b) {
        ObjectNode o = M.createObjectNode();
        o.put("type", "Brand").put("ciphered_id", b.get("id").asText()).put("name", b.get("name").asText());
        o.put("featured", b.path("featured").asText("false"));
        o.set("image", image(b.path("image").asText()));
        return o;
    }

    static String money(BigDecimal d) { return "$" + d.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    static BigDecimal price(JsonNode offer) { return new BigDecimal(offer.get("price").asText()).setScale(2, RoundingMode.HALF_UP); }

    ObjectNode offer(ObjectNode p, ObjectNode v, boolean withVariant) {
        JsonNode of = v.get("offer");
        ObjectNode o = M.createObjectNode();
        o.put("type", "Offer").put("ciphered_id", of.get("id").asText());
        o.put("price", money(price(of))).put("price_decimal", price(of));
        o.put("in_stock", of.path("stock").asInt() > 0).put("exclusive", false).put("not_purchasable", false);
        if (withVariant) o.set("variant", variant(p, v, null, false));
        return o;
    }

    /** Rating figures over the reviews of a product, or of one variant when vid is set. */
    private double[] rating(String pid, String vid, ObjectNode dist) {
        int n = 0; double sum = 0; int[] d = new int[6];
        for (JsonNode r : arr("reviews")) {
            if (!pid.equals(r.path("product").asText())) continue;
            if (vid != null && !vid.equals(r.path("variant").asText())) continue;
            double x = r.path("rating").asDouble();
            n++; sum += x; d[Math.max(1, Math.min(5, (int) Math.round(x)))]++;
        }
        if (dist != null) for (int i = 1; i <= 5; i++) dist.put(String.valueOf(i), d[i]);
        return new double[]{n, n == 0 ? 0 : Math.round(sum / n * 10) / 10.0};
    }

    private ArrayNode reviewsOf(String pid, String vid, String viewer, int max) {
        ArrayNode a = M.createArrayNode();
        List<JsonNode> rs = newestFirst(arr("reviews"), "created");
        for (JsonNode r : rs) {
            if (a.size() >= max) break;
            if (pid.equals(r.path("product").asText()) && (vid == null || vid.equals(r.path("variant").asText())))
                a.add(review((ObjectNode) r, viewer));
        }
        return a;
    }

    private void productCommon(ObjectNode o, ObjectNode p, String viewer) {
        String pid = p.get("id").asText();
        ObjectNode b = find("brands", p.path("brand").asText());
        o.put("brand_name", b == null ? "" : b.get("name").asText());
        o.put("product_name", p.get("name").asText());
        o.put("description", p.path("description").asText());
        o.put("ingredients", p.path("ingredients").asText());
        o.put("shipping_restrictions", "");
        o.put("photos_count", countContaining("photos", "products", pid));
        o.put("videos_count", countContaining("videos", "products", pid));
        o.put("articles_count", countContaining("articles", "products", pid));
        o.put("url", "http://www.storefront.example/p/" + p.get("id_string").asText());
    }

    ObjectNode variant(ObjectNode p, ObjectNode v, String viewer, boolean full) {
        String vid = v.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "ProductVariant").put("ciphered_id", vid);
        productCommon(o, p, viewer);
        o.put("name", v.get("name").asText()).put("id_string", v.get("id_string").asText());
        o.put("full_name", o.get("brand_name").asText() + " " + p.get("name").asText() + " " + v.get("name").asText());
        o.put("price", money(price(v.get("offer"))));
        o.set("image", image(v.path("image").asText()));
        o.set("hero_image", image(v.path("image").asText()));
        o.putArray("images").add(image(v.path("image").asText())).add(image(p.path("image").asText()));
        if (full) {
            double[] r = rating(p.get("id").asText(), vid, null);
            o.put("rating", r[1]).put("reviews_count", (int) r[0]);
            o.put("likes_count", count("likes", "item", "product-variant/" + vid));
            o.put("is_liked", has("likes", viewer, "product-variant/" + vid));
            o.put("reviews_title", "Reviews");
            o.set("reviews", reviewsOf(p.get("id").asText(), vid, viewer, 3));
            o.set("offer", offer(p, v, false));
        }
        return o;
    }

    ObjectNode product(ObjectNode p, String viewer, boolean full) {
        String pid = p.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "Product").put("ciphered_id", pid);
        productCommon(o, p, viewer);
        o.put("name", p.get("name").asText()).put("id_string", p.get("id_string").asText());
        o.put("full_name", o.get("brand_name").asText() + " " + p.get("name").asText());
        BigDecimal lo = null, hi = null;
        for (JsonNode v : p.get("variants")) {
            BigDecimal x = price(v.get("offer"));
            if (lo == null || x.compareTo(lo) < 0) lo = x;
            if (hi == null || x.compareTo(hi) > 0) hi = x;
        }
        o.put("price", lo.compareTo(hi) == 0 ? money(lo) : money(lo) + " - " + money(hi));
        ObjectNode b = find("brands", p.path("brand").asText());
        if (b != null) o.set("brand", brand(b));
        o.set("primary_tag", tag(p.path("tag").asText()));
        o.set("image", image(p.path("image").asText()));
        o.set("hero_image", image(p.path("image").asText()));
        ArrayNode imgs = o.putArray("images").add(image(p.path("image").asText()));
        ObjectNode dist = M.createObjectNode();
        double[] r = rating(pid, null, dist);
        o.put("rating", r[1]).put("reviews_count", (int) r[0]);
        o.put("likes_count", count("likes", "item", "product/" + pid));
        o.put("is_liked", has("likes", viewer, "product/" + pid));
        o.put("featured", p.path("featured").asText("false"));
        if (full) {
            o.set("rating_distribution", dist);
            o.put("reviews_title", "Reviews");
            o.set("reviews", reviewsOf(pid, null, viewer, 3));
            ArrayNode vs = o.putArray("variants");
            ObjectNode offers = o.putObject("offers");
            for (JsonNode v : p.get("variants")) {
                vs.add(variant(p, (ObjectNode) v, viewer, false));
                offers.set(v.get("id").asText(), offer(p, (ObjectNode) v, true));
                imgs.add(image(v.path("image").asText()));
            }
            if (p.get("variants").size() == 1) o.set("offer", offer(p, (ObjectNode) p.get("variants").get(0), false));
        }
        return o;
    }

    ObjectNode review(ObjectNode r, String viewer) {
        ObjectNode o = M.createObjectNode();
        o.put("type", "ProductReview").put("ciphered_id", r.get("id").asText());
        o.put("created", r.path("created").asText()).put("title", r.path("title").asText());
        o.put("text", r.path("text").asText()).put("rating", r.path("rating").asText("0.0"));
        String t = r.path("text").asText();
        o.put("short_text", t.length() > 60 ? t.substring(0, 60) + "..." : t);
        ObjectNode p = find("products", r.path("product").asText());
        if (p != null) o.set("product", product(p, viewer, false));
        ObjectNode[] pv = r.hasNonNull("variant") ? findVariant(r.get("variant").asText(), null) : null;
        if (pv != null) o.set("variant", variant(pv[0], pv[1], viewer, false));
        o.set("user", userRef(r.path("user").asText(), viewer));
        o.put("helpful_count", 0).put("is_liked", false).put("featured", "false");
        if (r.hasNonNull("image")) o.set("image", image(r.get("image").asText()));
        return o;
    }

    ObjectNode article(ObjectNode a, String viewer) {
        String id = a.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "Article").put("ciphered_id", id);
        o.put("headline", a.path("headline").asText()).put("summary", a.path("summary").asText());
        o.put("text", a.path("text").asText()).put("html", a.path("html").asText());
        o.put("published", a.path("published").asText());
        o.put("featured", a.path("featured").asBoolean()).put("sponsored", a.path("sponsored").asBoolean());
        o.put("url", "http://www.storefront.example/a/" + id);
        o.set("image", image(a.path("image").asText()));
        o.set("hero_image", image(a.path("image").asText()));
        o.set("primary_tag", tag(a.path("tag").asText()));
        o.put("likes_count", count("likes", "item", "article/" + id));
        o.put("comments_count", count("comments", "item", "article/" + id));
        o.put("products_count", a.path("products").size());
        o.put("videos_count", a.path("videos").size());
        o.put("is_liked", has("likes", viewer, "article/" + id));
        return o;
    }

    ObjectNode photo(ObjectNode f, String viewer) {
        String id = f.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "Photo").put("ciphered_id", id);
        o.put("title", f.path("title").asText()).put("description", f.path("description").asText());
        o.put("created", f.path("created").asText()).put("featured", "false");
        o.put("url", "http://www.storefront.example/f/" + id);
        o.set("user", userRef(f.path("user").asText(), viewer));
        o.set("image", image(f.path("image").asText()));
        o.set("hero_image", image(f.path("image").asText()));
        o.put("likes_count", count("likes", "item", "photo/" + id));
        o.put("comments_count", count("comments", "item", "photo/" + id));
        o.put("products_count", f.path("products").size());
        o.put("is_liked", has("likes", viewer, "photo/" + id));
        return o;
    }

    ObjectNode video(ObjectNode v, String viewer) {
        String id = v.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "Video").put("ciphered_id", id);
        o.put("title", v.path("title").asText()).put("description", v.path("description").asText());
        o.put("created", v.path("created").asText()).put("featured", "false");
        o.put("length", v.path("length").asInt());
        o.put("url", "http://www.storefront.example/v/" + id);
        if (v.hasNonNull("yt_video_id")) o.put("yt_video_id", v.get("yt_video_id").asText());
        ArrayNode tr = o.putArray("transcodes");
        for (JsonNode t : v.path("transcodes"))
            tr.addObject().put("format", t.get("format").asText()).put("url", "http://" + host + "/media/" + t.get("url").asText());
        ObjectNode u = userRef(v.path("user").asText(), viewer);
        o.set("user", u);
        o.put("user_name", u == null ? "" : u.get("name").asText());
        o.set("image", image(v.path("image").asText()));
        o.set("hero_image", image(v.path("image").asText()));
        o.put("likes_count", count("likes", "item", "video/" + id));
        o.put("comments_count", count("comments", "item", "video/" + id));
        o.put("products_count", v.path("products").size());
        o.put("is_liked", has("likes", viewer, "video/" + id));
        return o;
    }

    ObjectNode topic(ObjectNode t, String viewer) {
        String id = t.get("id").asText();
        ObjectNode o = M.createObjectNode();
        o.put("type", "ForumTopic").put("ciphered_id", id);
        o.put("title", t.path("title").asText()).put("category", t.path("category").asText());
        o.put("created", t.path("created").asText());
        List<JsonNode> cs = commentsOf("forum-topic/" + id);
        o.put("comments_count", cs.size());
        JsonNode last = cs.isEmpty() ? t : cs.get(cs.size() - 1);
        o.set("last_active_user", userRef(last.path("user").asText(), viewer));
        o.put("last_active_timestamp", last.path("created").asText());
        o.put("is_followed", has("follows", viewer, "forum-topic/" + id));
        return o;
    }

    ObjectNode collection(ObjectNode c) {
        ObjectNode o = M.createObjectNode();
        o.put("type", "ProductCollection").put("ciphered_id", c.get("id").asText());
        o.put("name", c.path("name").asText()).put("list_name", c.path("list_name").asText());
        o.put("url", base + "product-collection/" + c.get("id").asText());
        o.set("image", image(c.path("image").asText()));
        o.set("hero_image", image(c.path("image").asText()));
        return o;
    }

    List<JsonNode> commentsOf(String item) {
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode c : arr("comments")) if (item.equals(c.path("item").asText())) l.add(c);
        return l; // oldest first, as stored
    }

    ObjectNode comment(JsonNode c, String viewer) {
        ObjectNode o = M.createObjectNode();
        o.put("type", "Comment").put("ciphered_id", c.get("id").asText());
        o.put("text", c.path("text").asText()).put("created", c.path("created").asText()).put("featured", "false");
        o.set("user", userRef(c.path("user").asText(), viewer));
        if (c.hasNonNull("image")) o.set("image", image(c.get("image").asText()));
        ArrayNode rs = o.putArray("replies");
        for (JsonNode r : c.path("replies")) {
            ObjectNode x = rs.addObject();
            x.put("text", r.path("text").asText()).put("created", r.path("created").asText());
            ObjectNode u = userRef(r.path("user").asText(), viewer);
            if (u != null) x.set("user", u);
        }
        return o;
    }

    ObjectNode section(ObjectNode s) {
        ObjectNode o = M.createObjectNode();
        o.put("type", "Section").put("ciphered_id", s.get("id").asText());
        o.put("name", s.get("name").asText()).put("icon", s.path("icon").asText());
        o.put("url", base + s.get("url").asText());
        ArrayNode fs = o.putArray("filters");
        String key = s.path("filter_key").asText();
        for (JsonNode f : s.path("filters")) {
            String fid = f.asText();
            String name = fid;
            ObjectNode t = find(key.equals("category") ? "topic_categories" : "tags", fid);
            if (t != null) name = t.get("name").asText();
            fs.addObject().put("type", "Filter").put("ciphered_id", fid).put("name", name).put("id_string", fid)
                    .put("url", base + s.get("url").asText() + "?filter=" + key + ":" + fid);
        }
        return o;
    }

    // ---------------------------------------------------------------- lists

    static List<JsonNode> newestFirst(Iterable<JsonNode> src, String field) {
        List<JsonNode> l = new ArrayList<>();
        for (JsonNode n : src) l.add(n);
        l.sort((a, b) -> b.path(field).asText().compareTo(a.path(field).asText()));
        return l;
    }

    /** True when the record passes every filter "key:value" (search:<q>, tag:, category:, brand:). */
    boolean matches(JsonNode n, List<String> filters) {
        for (String f : filters) {
            int c = f.indexOf(':');
            if (c < 0) continue;
            String k = f.substring(0, c), v = f.substring(c + 1).toLowerCase(Locale.ROOT);
            if (k.equals("search")) {
                if (v.isEmpty()) continue;
                StringBuilder hay = new StringBuilder();
                for (String fld : new String[]{"name", "headline", "title", "summary", "description", "text"})
                    hay.append(n.path(fld).asText()).append(' ');
                ObjectNode b = find("brands", n.path("brand").asText());
                if (b != null) hay.append(b.get("name").asText());
                for (JsonNode x : n.path("variants")) hay.append(' ').append(x.path("name").asText());
                String h = hay.toString().toLowerCase(Locale.ROOT);
                for (String word : v.trim().split("\\s+")) if (!h.contains(word)) return false;
            } else if (!n.path(k).asText().toLowerCase(Locale.ROOT).equals(v)) {
                return false;
            }
        }
        return true;
    }

    /** All records of a list type, newest first, filtered; rendered. */
    List<ObjectNode> list(String urlType, List<String> filters, String viewer) {
        String sec = section(urlType);
        List<ObjectNode> out = new ArrayList<>();
        if (sec == null) return out;
        String order = urlType.equals("article") ? "published" : urlType.equals("brand") || urlType.equals("user") ? "id" : "created";
        List<JsonNode> src = newestFirst(arr(sec), order);
        if (urlType.equals("brand") || urlType.equals("user")) Collections.reverse(src);
        for (JsonNode n : src) if (matches(n, filters)) out.add(render(urlType + "/" + n.get("id").asText(), viewer));
        return out;
    }

    static ArrayNode page(List<ObjectNode> all, int page) {
        ArrayNode a = M.createArrayNode();
        int from = (Math.max(page, 1) - 1) * PAGE;
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) a.add(all.get(i));
        return a;
    }

    List<ObjectNode> refs(JsonNode ids, String type, String viewer) {
        List<ObjectNode> l = new ArrayList<>();
        for (JsonNode id : ids) {
            ObjectNode o = render(type + "/" + id.asText(), viewer);
            if (o != null) l.add(o);
        }
        return l;
    }

    // ---------------------------------------------------------------- tokens

    synchronized ObjectNode issueTokens(String userId, boolean newUser) {
        String at = "at-" + UUID.randomUUID(), rt = "rt-" + UUID.randomUUID();
        int life = db.path("shop").path("token_lifetime").asInt(3600);
        tokens.put(at, new Object[]{userId, System.currentTimeMillis() + life * 1000L});
        refreshTokens.put(rt, userId);
        ObjectNode r = M.createObjectNode();
        r.put("user_id", userId).put("access_token", at).put("refresh_token", rt).put("token_type", "bearer");
        r.put("expires_in", life).put("new_user", newUser);
        boolean member = "member".equals(find("users", userId).path("role").asText());
        r.putObject("access_list").put("profile_enabled", member).put("topic_enabled", member)
                .put("comment_enabled", member).put("like_enabled", true);
        ObjectNode w = M.createObjectNode().put("success", true);
        w.set("response", r);
        return w;
    }

    /** The user id of a live access token, or null for an unknown or expired one. */
    synchronized String userForToken(String token) {
        Object[] t = tokens.get(token);
        if (t == null || (Long) t[1] <= System.currentTimeMillis()) return null;
        return (String) t[0];
    }

    synchronized String userForRefresh(String rt) { return refreshTokens.get(rt); }

    synchronized void expireTokens() { for (Object[] t : tokens.values()) t[1] = 0L; }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
