/*
 * Builds API endpoint URLs, turns site links and API objects into Android intents, and fills
 * views, action-bar titles and images from API model objects. The protocol, host, path, version,
 * platform, secret and permission list come from a private SharedPreferences file once setContext
 * has supplied a context; otherwise built-in defaults are used, and updateUrls writes new protocol
 * and host values into that file. Most endpoint builders start from urlStringForItem, which joins
 * the prefix, a type segment and the object's ciphered_id, and then add a suffix such as
 * "/comments". Images go through setUrlForImageView: it checks a soft-reference cache first, and
 * on a miss a 12-thread pool downloads the bitmap while a Handler applies it only if the view
 * still wants that URL. All state is static and shared across the process, so setContext must run
 * before anything that depends on preferences, cookies or the form intents.
 */
package com.mividex.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.LoginController;
import com.mividex.controllers.StartupController;
import com.mividex.models.ApiObject;
import com.mividex.models.Article;
import com.mividex.models.Brand;
import com.mividex.models.CartItem;
import com.mividex.models.Comment;
import com.mividex.models.Filter;
import com.mividex.models.Photo;
import com.mividex.models.Product;
import com.mividex.models.ProductCollection;
import com.mividex.models.Reply;
import com.mividex.models.Review;
import com.mividex.models.Section;
import com.mividex.models.Topic;
import com.mividex.models.User;
import com.mividex.models.Variant;
import com.mividex.models.Video;
import com.mividex.views.BFormActivity;
import com.mividex.views.BImageView;
import com.mividex.views.UserByLine;
import com.loopj.android.http.PersistentCookieStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

@SuppressLint("DefaultLocale")
public class ApiHelper {

	public final static boolean DEBUG = false;

	public final static String ACTION_KEY = "action";
    private static final String ADDR_HEADER = "Mividex-Addr";
    public final static String ALERT_KEY = "alert";
    private static final String API_HEADER = "Mividex-API";
	private static final String API_PLATFORM = "android";
    public final static String API_PLATFORM_KEY = "api_platform_key";
	/**
	 * Name of the private SharedPreferences file that holds every *_KEY override read by the
	 * getters below.
	 */
	public final static String API_PREFS_KEY = "com.mividex.helpers.ApiHelper.API_PREFS_KEY";
	private static final String API_SECRET = "YOUR_API_SECRET";
	public final static String API_SECRET_KEY = "api_secret_key";
	public final static String API_TYPE_KEY = "type";
    private static final String API_VERSION_HEADER = "Mividex-API-Version";
    private static final String APP_HEADER = "Mividex-App";
    public final static String ARTICLE_CSS_KEY = "article_css";
	public final static String AUTH_HEADER = "Authorization";
	public final static String AUTH_PREFIX = "Bearer ";
    public static final String BEACON_URL_TOKEN = "init/beacon";
    public static final String BEACON_VERSION_RESPONSE_HEADER = "Mividex-Beacon-Version";
	/**
	 * Bundle key under which getIntentForTypeAndId stores a link's query string and getQuery reads
	 * it back.
	 */
	public final static String BQUERY_KEY = "com.mividex.ApiHelper.BQUERY_KEY";
    public static final String CART_COUNT_URL_TOKEN = "cart/count";
    public static final String CART_URL_TOKEN = "cart/view";
	public final static String EMAIL = "email";
	public final static String ERROR_KEY = "error";
	public final static String ERROR_REASON_KEY = "error_reason";
	public final static String FBUID = "fb_uid";
	public final static String FB_ACCESS_TOKEN = "fb_access_token";
	public final static String FB_MERGE_URL_TOKEN = "account/merge";
	public final static String FB_PERMS_KEY = "facebook_permissions";
	public final static String FIRSTNAME = "first_name";
	public final static String GPLUS_MERGE_URL_TOKEN = "account/merge";
	public final static String GRANT_TYPE = "grant_type";
	public final static String GRANT_TYPE_REFRESH = "refresh_token";
	public final static String GRANT_TYPE_REQUEST = "password";
	/**
	 * Default host, used when the preferences are unavailable or hold no HOST_KEY entry.
	 */
	public static final String HOST = "api.storefront.example";
	public final static String HOST_KEY = "host_key";
	public final static String LASTNAME = "last_name";
	public final static String MERGE_KEY = "prompt_to_merge";
	public final static String MESSAGE_KEY = "message";
	public final static String NEW_USER_KEY = "new_user";
	public final static String PASSWORD = "password";
	/**
	 * Default path segment, placed between the host and every endpoint token by getUrlPrefix.
	 */
	private final static String PATH = "api/v3";
	public final static String PATH_KEY = "path_key";
	private final static String PROTOCOL = "https";
	public final static String PROTOCOL_KEY = "protocol_key";
	public final static String REFRESH_TOKEN = "refresh_token";
	public final static String RESPONSE_KEY = "response";
	public final static String ROLE = "role";
	public final static String SECTIONS_URL_KEY = "sections_url";
	public static final String SETTINGS_URL_TOKEN = "init/your-account-menu";
    public static final String SHOP_URL_TOKEN = "shop";
	public final static String SIGN_UP_KEY = "show_signup_form";
	public final static String SUCCESS_KEY = "success";
    public static final String TABLET_SHOP_URL_TOKEN = "shop/home-tablet";
	private final static String TAG = "ApiHelper";
	public final static String TOKEN_URL_TOKEN = "account/token";
	public final static String USERNAME = "email";
	private final static String USER_HEADER = "Mividex-User";
	public static final String USER_URL_TOKEN = "user";
	/**
	 * Default API version, returned by getApiVersion when no VERSION_KEY override is stored.
	 */
	private static final String VERSION = "7";
	private static final String VERSION_HEADER = "Mividex-Version";
	public final static String VERSION_KEY = "version_key";
    public static final String WALLET_CONFIRMATION_URL_TOKEN = "checkout/review-wallet";
    public static final String WIZARD_ATTRIBUTES_URL_TOKEN = "wizard/attributes";
    public static final String WIZARD_CREATE_PROFILE_URL_TOKEN = "wizard/create-profile";
	/**
	 * Shared by every static helper for preferences, the cookie store and the BFormActivity
	 * intents. A null value makes the preference getters fall back to constants.
	 */
	public static Context context;
	/**
	 * Created once by getClient and reused for every later call.
	 */
	private static HttpClient mHttpClient;
	private static HttpContext mHttpContext;

	/**
	 * Section list searched by getTopicCategoryName. While it is null, category ids are returned
	 * unchanged.
	 */
	public static ArrayList<ApiObject> sections = null;

	public static void setContext(Context c) {
		context = c;
	}

	/**
	 * Each value is committed synchronously in its own edit. getSharedPreferences is null without
	 * a context, so setContext must have run before this call.
	 */
	public static void updateUrls(String protocol, String host) {
		getSharedPreferences().edit().putString(PROTOCOL_KEY, protocol).commit();
		getSharedPreferences().edit().putString(HOST_KEY, host).commit();
	}

	/**
	 * Plain concatenation with no slash handling: getUrlPrefix already ends in "/", so the token
	 * should not start with one (addUrlPrefix handles that case).
	 */
	public static String getUrl(String urlToken) {
		return getUrlPrefix() + urlToken;
	}

	/**
	 * Protocol, host and path are each overridden separately, so a stored host combines with the
	 * default protocol and path. The result always ends with "/".
	 */
	public static String getUrlPrefix() {
		return	getSharedPreferences() != null?
				getSharedPreferences().getString(PROTOCOL_KEY, PROTOCOL) + "://" + getSharedPreferences().getString(HOST_KEY, HOST) + "/" + getSharedPreferences().getString(PATH_KEY, PATH) + "/":
				PROTOCOL + "://" + HOST + "/" + PATH + "/";
	}

	public static String getProtocol() {
		return getSharedPreferences() != null? getSharedPreferences().getString(PROTOCOL_KEY, PROTOCOL): PROTOCOL;
	}

	public static String getHost() {
		return getSharedPreferences() != null? getSharedPreferences().getString(HOST_KEY, HOST): HOST;
	}

	public static String getApiVersion() {
		return getSharedPreferences() != null? getSharedPreferences().getString(VERSION_KEY, VERSION): VERSION;
	}

	/**
	 * The hard-coded pair is used only when there is no context. Otherwise the stored string is
	 * split on commas with the surrounding whitespace trimmed, so "a , b" gives ["a", "b"].
	 * Arrays.asList returns a fixed-size list.
	 */
	public static Collection<String> getFbPerms() {
		Collection<String> toReturn = Arrays.asList("public_profile","email");
		if (getSharedPreferences() != null) {
			toReturn = Arrays.asList(getSharedPreferences().getString(FB_PERMS_KEY, "").split("\\s*,\\s*"));
		}
		return toReturn;
	}

	/**
	 * These getters expose the custom header names to request-building code outside this class.
	 * They return constants and never read preferences.
	 */
	public static String getApiHeader() {
		return ApiHelper.API_HEADER;		
	}
	
	public static String getUserHeader() {
		return ApiHelper.USER_HEADER;
	}

    public static String getAppHeader() {
        return ApiHelper.APP_HEADER;
    }

    public static String getAddrHeader() {
        return ApiHelper.ADDR_HEADER;
    }

    public static String getApiVersionHeader() {
        return ApiHelper.API_VERSION_HEADER;
    }

    public static String getVersionHeader() {
		return ApiHelper.VERSION_HEADER;
	}
	public static String getPlatform() {
		return getSharedPreferences() != null? getSharedPreferences().getString(API_PLATFORM_KEY, API_PLATFORM): API_PLATFORM;
	}

	/**
	 * A stored API_SECRET_KEY value takes precedence over the built-in constant.
	 */
	public static String getSecret() {
		return getSharedPreferences() != null? getSharedPreferences().getString(API_SECRET_KEY, API_SECRET): API_SECRET;
	}
	/**
	 * The API preferences, private to this app; null before a context is set.
	 */
	public static SharedPreferences getSharedPreferences() {
		return context != null? context.getSharedPreferences(API_PREFS_KEY, Context.MODE_PRIVATE): null;
	}
	
	/**
	 * Uses the plain item URL, so a user with id "u1" yields prefix + "user/u1/update".
	 */
	public static String getUpgradeUrl(User u) {
		return urlStringForItem(u, false) + "/update";
	}
	
	/**
	 * Returns null for a null URL or a page below 1. Otherwise the page parameter is added and the
	 * result always ends in "&": "x?a=1" becomes "x?a=1&page=2&", "x?a=1&" becomes "x?a=1&page=2&"
	 * because no second "&" is added, and "x" becomes "x?page=2&".
	 */
	public static String urlStringForPage(String urlString, int page) {
		String s = null;
		if (urlString != null && page > 0) {
			s = new String(urlString);
			// A '?' at index 0 fails this test and is treated as if there were no query.
			if (urlString.lastIndexOf('?') > 0) { // query present
				if (urlString.lastIndexOf('&') != urlString.length() - 1) {
					s += "&";
				}
				s += "page=" + page + "&";
			}
			else {
				s += "?page=" + page + "&";
			}
		}
		return s;
	}

	@SuppressLint("DefaultLocale")
	public static String urlTypeForItem(ApiObject o) {
		return 	o instanceof Topic? "forum-topic": 
				o instanceof Product? "product": 
				o instanceof Variant? "product-variant": 
				o.getClass().getSimpleName().toLowerCase();
				
	}

	/**
	 * These overloads all funnel into the four-argument version below. When no query is given it
	 * stays null, so no "?" is appended.
	 */
	public static String urlStringForItem(ApiObject o) {
		return urlStringForItem(o, true);
	}
	public static String urlStringForItem(ApiObject o, String query) {
		return urlStringForItem(o, true, query);
	}

	public static String urlStringForItem(ApiObject o, boolean checkIsLiked) {
		return urlStringForItem(o, checkIsLiked, null);
	}

    /**
     * Returns null for a null object. A ProductCollection returns its own stored url and ignores
     * the query. Any other object becomes prefix + type + "/" + ciphered_id, so an Article "k9"
     * with query "x=1" gives prefix + "article/k9?x=1".
     */
    public static String urlStringForItem(ApiObject o, boolean checkIsLiked, String query) {
        String s = null;
        if (o != null) {
            if (o instanceof ProductCollection) {
				s = urlStringForProductCollection(o);
			}
			else {
				s = getUrlPrefix() + urlTypeForItem(o) + "/" + o.ciphered_id;
				if (query != null) {
					s += "?" + query;
				}
			}
        }
        return s;
    }

    public static String urlStringForProductCollection(ApiObject o) {
		String s = null;
		// A null object already fails instanceof, so the result is null for null input or for any
		// non-collection.
		if (o != null && o instanceof ProductCollection) {
			s = ((ProductCollection) o).url;
		}
		return s;
	}
	
	
	/**
	 * Only Variant and User have review lists, and every other type gets null. Variant "v1" yields
	 * prefix + "product-variant/v1/reviews".
	 */
	public static String urlStringForReviews(ApiObject o) {
		String s = null;
		if (o != null && (o instanceof Variant || o instanceof User)) {
			s = urlStringForItem(o, false) + "/reviews";
		}
		return s;
	}

	/**
	 * Note the singular "/review", as opposed to the plural list endpoint above.
	 */
	public static String urlStringForAddReview(Variant v) {
		String s = null;
		if (v != null && v instanceof Variant) {
			s = urlStringForItem(v, false) + "/review";
		}
		return s;
	}
	/**
	 * Only Articles have related articles, and every other type gets null.
	 */
	public static String urlStringForItemArticles(ApiObject o) {
		String s = null;
		if (o != null && o instanceof Article) {
			s = urlStringForItem(o, false) + "/related";
		}
		return s;
	}

	/**
	 * A Photo has no photo list of its own, so it points to its uploader's photos. Its user must
	 * be set, because a null user makes the base URL null and the result becomes the literal
	 * "null/photos".
	 */
	public static String urlStringForItemPhotos(ApiObject o) {
		String s = null;
		if (o != null) {
			if (o instanceof Photo) {
				s = urlStringForItem(((Photo) o).user, false) + "/photos";
			}
			else if (o instanceof Variant || o instanceof User) {
				s = urlStringForItem(o, false) + "/photos";
			}
		}
		return s;
	}

	/**
	 * Media items list their products under "/products". A Variant uses "/related" instead, and
	 * every other type gets null.
	 */
	public static String urlStringForItemProducts(ApiObject o) {
		String s = null;
		if (o != null) {
			if (o instanceof Article || o instanceof Photo || o instanceof Video) {
				s = urlStringForItem(o, false) + "/products";
			}
			else if (o instanceof Variant) {
				s = urlStringForItem(o, false) + "/related";
			}
		}
		return s;
	}

	/**
	 * A Video uses "/related", and Products and Users use "/videos". Any other type returns null.
	 */
	public static String urlStringForItemVideos(ApiObject o) {
    	String s = null;
    	if (o != null) {
    		if (o instanceof Video) {
    			s = urlStringForItem(o, false) + "/related";
    		}
			else if (o instanceof Product || o instanceof User) {
				s = urlStringForItem(o, false) + "/videos";
			}
    	}
    	return s;
    }
	
	/**
	 * Unlike the builders above, this accepts any non-null type.
	 */
	public static String urlStringForItemComments(ApiObject o) {
		String s = null;
		if (o != null) {		
			s = urlStringForItem(o, false) + "/comments";						
		}
		return s;
	}
	


	/**
	 * Built lazily with the user agent from StartupController. The context passed on the first
	 * call is the one used, and later arguments are ignored.
	 */
	public static HttpClient getClient(Context c) {
		if (mHttpClient == null) {
			mHttpClient = AndroidHttpClient.newInstance(StartupController.getInstance().getUserAgentString(), c);
		}
		return mHttpClient;
	}

	public static HttpContext getHttpContext() {
		// Cached after the first call. If context is still null at that moment, no persistent
		// cookie store is ever attached to this shared HTTP context.
		if (mHttpContext == null) {
			mHttpContext = new BasicHttpContext();
			if (context != null) {
				mHttpContext.setAttribute(ClientContext.COOKIE_STORE, new PersistentCookieStore(context));
			}
		}
		return mHttpContext;
	}

	/**
	 * Returns null unless LoginController reports a logged-in session with a user object.
	 */
	public static String updateUrlForUser() {
		String s = null;
		LoginController lc = LoginController.getInstance(context);
		if (lc != null && lc.isLoggedIn() && lc.user != null) {
			s = getUrlPrefix() + "account/update-profile-image";
		}
		return s;
	}

	/**
	 * For example, "photo" becomes prefix + "photo/create". A null type gives null.
	 */
	public static String createUrlFor(String objectType) {
		String s = null;
		if (objectType != null) {
			s = getUrlPrefix() + objectType + "/create";
		}
		return s;
	}

	public static String commentUrlFor(ApiObject o) {
		String s = null;
		if (o != null) {
			s = urlStringForItem(o, false) + "/comment";
		}
		return s;
	}

	/**
	 * Users and Topics are followed rather than liked, so those two types get "/follow" and
	 * everything else gets "/like". unlikeUrlFor mirrors this split.
	 */
	public static String likeUrlFor(ApiObject o) {
		String s = null;
		if (o != null) {
			if (o instanceof User || o instanceof Topic) {
				s = urlStringForItem(o, false) + "/follow";
			}
			else {
				s = urlStringForItem(o, false) + "/like";
			}
		}
		return s;
	}

	public static String unlikeUrlFor(ApiObject o) {
		String s = null;
		if (o != null) {
			if (o instanceof User || o instanceof Topic) {
				s = urlStringForItem(o, false) + "/unfollow";
			}
			else {
				s = urlStringForItem(o, false) + "/unlike";
			}
		}
		return s;
	}

	/**
	 * A null query is treated as "". URLEncoder form-encodes the text, so "red shoes" becomes
	 * "?filter=search:red+shoes". The result is null only if encoding throws.
	 */
	public static String searchForUrlString(String urlString, String query) {
		String s = null;
		String encodedQuery;
		query = query == null? "" : query;
		try {
			encodedQuery = URLEncoder.encode(query, "UTF-8");
			s = urlString + "?filter=search:" + encodedQuery;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Unlike searchForUrlString, this returns null for a null or empty type or query, and it
	 * builds the URL from the prefix rather than from a given URL.
	 */
	public static String searchFor(String type, String query) {
		String s = null;
		if (type != null && !type.equals("") && query != null && !query.equals("")) {

			try {
				String encodedQuery = URLEncoder.encode(query, "UTF-8");
				s = getUrlPrefix() + type + "?filter=search:" + encodedQuery;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * getIntent stores the object in the extras under the intent's data URI string, so that same
	 * string is the lookup key here. A missing extra or a value that is not an ApiObject gives
	 * null.
	 */
	public static ApiObject getObject(Intent intent) {
		ApiObject a = null;
		if (intent != null && intent.getData() != null) {
			Serializable s = null;
			if (intent.getExtras() != null) {
				s = intent.getExtras().getSerializable(intent.getData().toString());
				}
			if (s instanceof ApiObject) {
				a = (ApiObject) intent.getExtras().getSerializable(intent.getData().toString());
			}
		}
		return a;
	 }


	/**
	 * Returns the query that getIntentForTypeAndId stored under BQUERY_KEY, or null when there are
	 * no extras.
	 */
	public static String getQuery(Intent intent) {		
		String q = null;
		if (intent != null && intent.getExtras() != null) {
			if (intent.getExtras() != null) {
				q = intent.getExtras().getString(ApiHelper.BQUERY_KEY);
			}
		}
		return q;
	}
	
	public static String getIdFromUrlString(String urlString) {
		int li = urlString.lastIndexOf("/");
		String s;
		// Skip the one-letter type prefix: "/x/" when the path starts with a slash, else "x/"
		if (urlString.indexOf("/") == 0) {
			// For example, "/a/xyz" has its last slash at 2, so the id runs to the end: "xyz". For
			// "/a/xyz/more" the last slash is at 6, giving "xyz".
			li = li > 3? li: urlString.length();
			s = urlString.substring(3, li);	
		}
		else {
			// For example, "a/xyz" has its last slash at 1, which is not past 2, so the id is
			// "xyz". For "a/xyz/more" the last slash is at 5, giving "xyz".
			li = li > 2? li: urlString.length();
			s = urlString.substring(2, li);
		}
		return s;
	}
		
	public static String getUrlStringFromTypeAndId(String type, String ciphered_id) {
		return getUrlStringFromTypeAndId(type, ciphered_id, null);
	}
	
	public static String getUrlStringFromTypeAndId(String type, String ciphered_id, String query) {
		return query == null? getUrlPrefix() + type + "/" + ciphered_id: getUrlPrefix() + type + "/" + ciphered_id + "?" + query;
	}

	 
	/**
	 * The site prefix is stripped first, and the query is taken from the first "?". Path markers
	 * are then tried in order and the first match wins. A site link whose path matches no marker
	 * has already lost its prefix, so it no longer starts with "http" and the method returns null.
	 */
	public static Intent getIntentForUrlString(String urlString) {
		Intent i = null;
		String opening = "http://www.storefront.example/";
		if (urlString.indexOf(opening) == 0) {
		 urlString = urlString.substring(opening.length(), urlString.length()); 
		 }
		String query = null;
		if (urlString.indexOf("?") != -1) {
			query = urlString.substring(urlString.indexOf("?") + 1, urlString.length());
		}
		Log.d(TAG, "query? " + query);
		
		// The first occurrence of the marker must start at index 0 or 1, so both "a/id" and
		// "/a/id" match while a marker deeper in the path does not. For example, "/v/abc" becomes
		// a Video intent for "abc".
		if (urlString.indexOf("a/") <= 1 && urlString.indexOf("a/") != -1) {
			i = ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Article", getIdFromUrlString(urlString), query);
		}
		else if (urlString.indexOf("f/") <= 1 && urlString.indexOf("f/") != -1) {
			i = ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Photo", getIdFromUrlString(urlString), query);
		}
		
		else if (urlString.indexOf("p/") <= 1 && urlString.indexOf("p/") != -1)  {
			// Everything after "p/" becomes the product name, query included, and the lookup goes
			// through the id-string endpoint rather than a ciphered id.
			i = ApiHelper.getIntentForProductName(Intent.ACTION_VIEW, urlString.substring(urlString.indexOf("p/") + 2, urlString.length()));
			
		}
		else if (urlString.indexOf("s/") <= 1 && urlString.indexOf("s/") != -1) {
			i = ApiHelper.getIntentForVariantName(Intent.ACTION_VIEW, urlString.substring(urlString.indexOf("s/") + 2, urlString.length()));
		}
		else if (urlString.indexOf("v/") <= 1 && urlString.indexOf("v/") != -1) {
			i = ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Video", getIdFromUrlString(urlString), query);
		}
		else if (urlString.indexOf("brand/") <= 1 && urlString.indexOf("brand/") != -1) {
			String brandCid = urlString.substring(urlString.indexOf("brand/") + 6, urlString.length());
			if (urlString.indexOf("?") != -1) {
				// Cuts the brand id at the "?" so the query travels separately as the intent's
				// BQUERY_KEY extra.
				brandCid = urlString.substring(urlString.indexOf("brand/") + 6, urlString.indexOf("?"));	
			}
			i = ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "Brand", brandCid, query);
		}
        else if (urlString.indexOf("order/") <= 1 && urlString.indexOf("order/") != -1) {
            // Keeps the path from "order/" onward, query included, and rebases it onto the API
            // prefix so BFormActivity loads it as a form. This branch needs the static context.
            String orderUrl = urlString.substring(urlString.indexOf("order/"), urlString.length());
            String orderEndpoint = ApiHelper.getUrlPrefix() + orderUrl;
            i = new Intent(context, BFormActivity.class);
            Bundle b = new Bundle();
            b.putString("com.mividex.views.BFormActivity.FORM_URL", orderEndpoint);
            i.putExtras(b);
        }
		else if (urlString.indexOf("http") == 0) {
			// Any remaining absolute URL is handed to the system to open.
			i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		}
		return i;
	}
	
	public static Intent getIntentForVariantName(String action, String productName) {
		// The data URI carries the placeholder id "undefined", and the real lookup URL travels in
		// the extras. For example, "foo-bar" gives prefix + "product-variant/id-string/foo-bar".
		Intent i = new Intent(action, Uri.parse("content://com.mividex/" + "product-variant/undefined"));
		 String productUrl = getUrlPrefix() + "product-variant/id-string/" + productName;
		 Bundle b = new Bundle();
		 b.putString("com.mividex.models.Product.FULL_NAME_KEY", productUrl);
		 i.putExtras(b);
		return i;		
	}
	public static Intent getIntentForProductName(String action, String productName) {
		// Same scheme as the variant version but on the product path: "foo-bar" gives prefix +
		// "product/id-string/foo-bar" under FULL_NAME_KEY.
		Intent i = new Intent(action, Uri.parse("content://com.mividex/" + "product/undefined"));
		 String productUrl = getUrlPrefix() + "product/id-string/" + productName;
		 Bundle b = new Bundle();
		 b.putString("com.mividex.models.Product.FULL_NAME_KEY", productUrl);
		 i.putExtras(b);
		return i;		
	}

	public static Intent getIntentForTypeAndId(String action, String type, String ciphered_id) {
		return ApiHelper.getIntentForTypeAndId(action, type, ciphered_id, null);		
	}
	/**
	 * Maps a type name to its content-URI segment. An unrecognized type leaves uri null, and the
	 * method then returns null. Only a Brand gets a stub object under the URI key, built from just
	 * type and ciphered_id, so getObject can return it. The other types carry only the URI and the
	 * optional query.
	 */
	public static Intent getIntentForTypeAndId(String action, String type, String ciphered_id, String query) {
		Intent i = null;
		Uri uri = null;
		if (type.equals("Article")) {
			uri = Uri.parse("content://com.mividex/" + "article/" + ciphered_id);
		}
		else if (type.equals("Brand")) {
			uri = Uri.parse("content://com.mividex/" + "brand/" + ciphered_id);
		}
		else if (type.equals("Photo")) {
			uri = Uri.parse("content://com.mividex/" + "photo/" + ciphered_id);
		}
		else if (type.equals("Product")) {
			uri = Uri.parse("content://com.mividex/" + "product/" +  ciphered_id);
		}
		else if (type.equals("ProductCollection")) {
			uri = Uri.parse("content://com.mividex/" + "product-collection/" + ciphered_id);
		}
		else if (type.equals("ForumTopic")) {
			uri = Uri.parse("content://com.mividex/" + "forum-topic/" + ciphered_id);
		}
		else if (type.equals("User")) {
			uri = Uri.parse("content://com.mividex/" + "user/" + ciphered_id);
		}
		else if (type.equals("Video")) {
			uri = Uri.parse("content://com.mividex/" + "video/" + ciphered_id);
		}
		else if (type.equals("Video")) {
			uri = Uri.parse("content://com.mividex/" + "video/" + ciphered_id);
		}
		if (uri != null) {
			i = new Intent(action, uri);
			Bundle b = new Bundle();
			if (query != null) {
				b.putString(ApiHelper.BQUERY_KEY, query);
				Log.d(TAG, "adding query: " + query);
			}
			if (type.equals("Brand")) {
				Brand br = new Brand();
				br.type = type;
				br.ciphered_id = ciphered_id;
				b.putSerializable(uri.toString(), br);
			}
			i.putExtras(b);
		}
		return i;
	}
	
	public static Intent getIntent(String action, ApiObject a) {
		Intent i = null;
		Uri uri = null;
		// Exact class comparisons, so a subclass of any listed model matches no branch and the
		// method returns null.
		if (a.getClass() == Article.class) {
			uri = Uri.parse("content://com.mividex/" + "article/" + a.ciphered_id);
		}
		else if (a.getClass() == Photo.class) {
			uri = Uri.parse("content://com.mividex/" + "photo/" + a.ciphered_id);
		}
		else if (a.getClass() == Product.class) {
			uri = Uri.parse("content://com.mividex/" + "product/" + a.ciphered_id);
		}
		else if (a.getClass() == Brand.class) {
			uri = Uri.parse("content://com.mividex/" + "brand/" + a.ciphered_id);
		}
		else if (a.getClass() == ProductCollection.class) {
			uri = Uri.parse("content://com.mividex/" + "product-collection/" + a.ciphered_id);
		}
		else if (a.getClass() == Review.class) {
			// A review opens its product page. The product replaces the review as the stored
			// object, so getObject returns the Product. A review with no product yields a null
			// intent.
			if (((Review) a).product != null) {
				uri = Uri.parse("content://com.mividex/" + "product/" + ((Review) a).product.ciphered_id);
				a = ((Review) a).product;
			}
		}
		else if (a.getClass() == Topic.class) {
			uri = Uri.parse("content://com.mividex/" + "forum-topic/" + a.ciphered_id);
		}
		else if (a.getClass() == User.class) {
			uri = Uri.parse("content://com.mividex/" + "user/" +  a.ciphered_id);
		}
		else if (a.getClass() == Variant.class) {
			uri = Uri.parse("content://com.mividex/" + "product-variant/" + a.ciphered_id);
		}
		else if (a.getClass() == Video.class) {
			uri = Uri.parse("content://com.mividex/" + "video/" + a.ciphered_id);
		}
		if (uri != null) {
			i = new Intent(action, uri);
			Bundle b = new Bundle();
			// Stored under the URI string, the same key getObject reads.
			b.putSerializable(uri.toString(), a);
			 i.putExtras(b);
		}
		return i;
	}

	public static String getSectionUrl(Section s) {
		String url = s.url;
		// Every "$1" in the section URL becomes the logged-in user's ciphered_id, so
		// "user/$1/photos" becomes "user/abc/photos". When no user or id is known, the URL is
		// returned unchanged.
		if (url.indexOf("$1") >= 0 && LoginController.getInstance().user != null && LoginController.getInstance().user.ciphered_id != null) {
			url = url.replaceAll("\\$1", LoginController.getInstance().user.ciphered_id);
		}
		return url;
	}

   /*
	* View Methods: most of these are related to turning objects into views in the UI. There
    * are three methods/attributes which every object must have defined: 1) getRowLayout()
    * returns the resource id of the row layout that should be used to display a row for this
    * object; 2) getActionBarTitle() returns the string displayed in the app
    * when the object is viewed; 3) getActionBarSubtitle() returns the substring displayed in the app
    * when the object is viewed.
    *
    */

	public static View getView(Context c, ViewGroup parent, ApiObject a) {     
	    // Inflating with attachToRoot false uses the parent only for layout params, so the caller
	    // adds the view itself.
	    LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return layoutInflater.inflate(a.getRowLayout(), parent, false);
	}

    // If you have a url string, use it to set the subtitle and/or title

    public static void setActionBarTitles(ActionBar bar, ApiObject a, String urlString) {

        String title = null;
        String subtitle = null;

        // The title comes from whichever of the object's endpoint URLs equals urlString, checked
        // in order with the first match winning, and the subtitle comes from the object's type.
        // When nothing matches, the title is set to null.
        if (bar != null && a != null && urlString != null) {
            // First set the title based on what this page of the object is

            if (urlString.equals(ApiHelper.urlStringForItemComments(a))) {
                // For talk topic pages, title = topic title
                if (a instanceof Topic) {
                    title = ((Topic) a).title;
                    // Everything else, title = "Comments"
                } else {
                    title = "Comments";
                }
            } else if (urlString.equals(ApiHelper.urlStringForReviews(a))) {
                title = "Reviews";
            } else if (urlString.equals(ApiHelper.urlStringForItemPhotos(a))) {
                title = "Photos";
                if (a instanceof Photo) {
                    title = "Related Photos";
                }
            } else if (urlString.equals(ApiHelper.urlStringForItemProducts(a))) {
                title = "Products";
                if (a instanceof Product) {
                    title = "Related Products";
                }
            } else if (urlString.equals(ApiHelper.urlStringForItemArticles(a))) {
                title = "Articles";
                if (a instanceof Article) {
                    title = "Related Articles";
                }
            } else if (urlString.equals(ApiHelper.urlStringForItemVideos(a))) {
                title = "Videos";
                if (a instanceof Video) {
                    title = "Related Videos";
                }
            }

            // Then set the subtitle based on the type of the object

            if (a instanceof Article) {
                subtitle = ((Article) a).headline;
            } else if (a instanceof Photo) {
                if (((Photo) a).title != null) {
                    subtitle = ((Photo) a).title;
                } else {
                    subtitle = ((Photo) a).user.name;
                }
            } else if (a instanceof Product) {
                subtitle = ((Product) a).full_name;
            } else if (a instanceof ProductCollection) {
                // A collection sets the title, not the subtitle, so this replaces whatever page
                // title was chosen above.
                title = ((ProductCollection) a).name;
            } else if (a instanceof Video) {
                if (((Video) a).title != null) {
                    subtitle = ((Video) a).title;
                } else {
                    subtitle = ((Video) a).user.name;
                }
            } else if (a instanceof Topic) {
                subtitle = ApiHelper.getTopicCategoryName(((Topic) a).category);
            } else if (a instanceof User) {
                subtitle = ((User) a).name;
            } else if (a.getClass() == Variant.class) {
                title = ((Variant) a).brand_name + " " + ((Variant) a).product_name;
                if (((Variant) a).name != null && ((Variant) a).name.length() > 0) {
                    subtitle = ((Variant) a).name;
                } else {
                    subtitle = null;
                }
            }

            bar.setTitle(title);
            bar.setSubtitle(subtitle);
        }
    }

    public static void setActionBarTitles(ActionBar bar, ApiObject a) {
        // Delegates entirely to the object's own title and subtitle. Neither the bar nor the
        // object is null-checked here.
        String title = a.getActionBarTitle();
        String subtitle = a.getActionBarSubtitle();

        bar.setTitle(title);
        bar.setSubtitle(subtitle);
    }

    /**
     * Returns a one-line detail text chosen by exact class, and "" for User or any unlisted class.
     * A price is shown only when it has more than one character: "$5" is kept, while a single
     * character falls back to the tag name or the variant name.
     */
    public static String getDetail(ApiObject a) {
        String s = "";

        if (a.getClass() == Article.class) {
            s = ((Article) a).summary;
        } else if (a.getClass() == Comment.class) {
            s = ((Comment) a).text.trim();
        } else if (a.getClass() == Photo.class) {
            s = ((Photo) a).user.name;
        } else if (a.getClass() == Product.class) {
            if (((Product) a).price != null && ((Product) a).price.length() > 1) {
                s = ((Product) a).price;
            } else {
                s = ((Product) a).primary_tag.name;
            }
        } else if (a.getClass() == Review.class) {
            s = ((Review) a).text.trim();
        } else if (a.getClass() == Topic.class) {
            s = ApiHelper.getTopicCategoryName(((Topic) a).category);
        } else if (a.getClass() == User.class) {
            // Users have no detail text
        } else if (a.getClass() == Variant.class) {
            if (((Variant) a).price != null && ((Variant) a).price.length() > 1) {
            s = ((Variant) a).price;
            }
            else {                
            s = ((Variant) a).name;
            }
        } else if (a.getClass() == Video.class){
            s = ((Video) a).user_name;
        }

        return s;
    }

    /**
     * Returns a relative time built from each type's timestamp, or null for any other class.
     * Callers check for null before showing it.
     */
    public static String getAction(ApiObject a) {
        String s = null;

        if (a.getClass() == Comment.class) {
            s = StringHelper.getAgo(StringHelper.getDate(((Comment) a).created));
        } else if (a.getClass() == Reply.class) {
            s = StringHelper.getAgo(StringHelper.getDate(((Reply) a).created));
        } else if (a.getClass() == Topic.class) {
            s = StringHelper.getAgo(StringHelper.getDate(((Topic) a).last_active_timestamp));
        } else if (a.getClass() == Review.class) {
            s = StringHelper.getAgo(StringHelper.getDate(((Review) a).created));
        }
        return s;

    }

	/**
	 * The default is "no products". "/reviews" and "/comments" win first. For video and photo
	 * URLs, "no videos" or "no photos" applies only when "/product" is absent or comes no later:
	 * "product/k/videos" gives no_videos, while "video/k/products" stays no_products.
	 */
	public static int getEmptyResourceStringForUrl(String url) {
		int i = R.string.no_products;
		if (url.indexOf("/reviews") > 0) {
			i = R.string.no_reviews;
		}
		else if (url.indexOf("/comments") > 0) {
			i = R.string.no_comments;
		}
		else if (url.indexOf("video") > 0) {
			if (url.indexOf("/product") <= url.indexOf("video")) {
				i = R.string.no_videos;
			}
		}
		else if (url.indexOf("photo") > 0) {
			if (url.indexOf("/product") <= url.indexOf("photo")) {
				i = R.string.no_photos;
			}
		}			
		else if (url.indexOf("product") <= 0) {
		if (url.indexOf("article") > 0) {
			i = R.string.no_articles;
		}
		else if (url.indexOf("topic") > 0) {
			i = R.string.no_topics;
		}
		else if (url.indexOf("brand") > 0) {
			i = R.string.no_brands;
		}
		else if (url.indexOf("/user") > 0) {
			i = R.string.no_users;
		}
		else {
			i = R.string.none;
		}
	}
		return i;
	}

	public static void getExtra(Context c, ViewGroup parent, ApiObject a) {
		// Clears the container first so that rebinding a recycled row does not stack old images or
		// replies.
		parent.removeAllViews();
		LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (a instanceof Review) {
			Review r = (Review) a;
			if (r.image != null) {
				BImageView i = new BImageView(c);
				// The image fills the width and keeps its aspect ratio through adjustViewBounds.
				LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				i.setLayoutParams(ip);
                i.setAdjustViewBounds(true);
				ApiHelper.setUrlForImageView(r.image.largebox_url, i);
				parent.addView(i);
			}
		}
		else if (a.getClass() == Comment.class) {
            Comment comment = (Comment) a;
            if (comment.image != null) {
                BImageView i = new BImageView(c);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                i.setLayoutParams(ip);
                i.setAdjustViewBounds(true);
                ApiHelper.setUrlForImageView(comment.image.largebox_url, i);
                parent.addView(i);
            }
            if (comment.replies != null && !comment.replies.isEmpty()) {
                for (Object r: comment.replies) {
                    // Replies arrive as raw map entries and are converted to Reply objects.
                    // Elements of any other type are skipped.
                    if (r instanceof LinkedHashMap) {
                        Reply reply = new Reply((LinkedHashMap<String, Object>) r);
                        View replyView = layoutInflater.inflate(R.layout.row_comment, parent, false);

                        ImageView i = (ImageView) replyView.findViewById(R.id.image);
                        UserByLine u = (UserByLine) replyView.findViewById(R.id.byline);
                        TextView name = (TextView) replyView.findViewById(R.id.titleText);
                        TextView desc = (TextView) replyView.findViewById(R.id.detailText);
                        // Reply rows reuse the comment row layout with the image hidden and the
                        // title blanked, so only the byline, time and text show.
                        i.setVisibility(View.GONE);
                        u.setUser(reply.user);
                        if (getAction(reply) != null) {
                            u.setText(getAction(reply));
                        }
                        name.setText("");
                        desc.setText(reply.text.trim());
                        ApiHelper.bLinkify(desc, Linkify.WEB_URLS);
                        parent.addView(replyView);
                    }
                }
            }
		}		
	}
    @SuppressWarnings("ConstantConditions")
    public static void bLinkify(TextView t, int mask) {
        // When the text contains a product link, only product links are linkified and the mask is
        // ignored. Otherwise standard Linkify runs with the given mask.
        if (t.getText().toString().indexOf("storefront.example/p") != -1) {
            Linkify.TransformFilter itemFilter = new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(final Matcher match, String url) {
                    // The last capture group is the part after "/p/". Linkify appends it to the
                    // content-URI product path, so the link opens the in-app product screen.
                    return match.group(match.groupCount());
                }
            };

            Pattern productMatcher = Pattern.compile("\\b(http://)?(www\\.)?storefront.example/p/(\\S+)\\b");
            String productUrl = "content://com.mividex/" + "product/";
            Linkify.addLinks(t, productMatcher, productUrl, null, itemFilter);
        }
        else {
            Linkify.addLinks(t, mask);
        }
    }

    /**
     * Finds the first section named "talk", ignoring case, and returns the name of its filter
     * whose id_string matches the category. Without sections, a talk section or a matching filter,
     * the input is returned as given.
     */
    public static String getTopicCategoryName(String topicCategory) {
		String s = topicCategory;
		if (sections != null) {
		Section topics = null; 
		for (ApiObject o: sections) {
			if (o instanceof Section && ((Section) o).name.toLowerCase().equals("talk")) {
				topics =  (Section) o;
				break;
			}
		}
		if (topics != null) {
			for (Filter f: topics.filters) {
				if (f.id_string.equals(topicCategory)) {
					s = f.name;
					break;
				}
			}
			
		}
		}
		return s;
	}
	public static void setLargeImageForImageView(Object a, ImageView i) {
		// The view is made visible up front and hidden only when no branch matches, which includes
		// a ProductCollection without an image.
		i.setVisibility(View.VISIBLE);
		// CartItem is matched with instanceof and uses the offered variant's image. Every other
		// type needs an exact class match.
		if (a instanceof CartItem) {
			ApiHelper.setUrlForImageView(((CartItem) a).offer.variant.image.largebox_url, i);
		}
		else if (a.getClass() == Article.class) {
			ApiHelper.setUrlForImageView(((Article) a).image.largebox_url, i);
		}
		else if (a.getClass() == Brand.class) {
			ApiHelper.setUrlForImageView(((Brand) a).image.largebox_url, i);
		}
		else if (a.getClass() == Photo.class) {
			ApiHelper.setUrlForImageView(((Photo) a).image.largebox_url, i);
		}
		else if (a.getClass() == Product.class) {
			ApiHelper.setUrlForImageView(((Product) a).image.largebox_url, i);
		}	
		else if (a.getClass() == ProductCollection.class && ((ProductCollection) a).image != null) {
			ApiHelper.setUrlForImageView(((ProductCollection) a).image.largebox_url, i);
		}
		else if (a.getClass() == User.class) {
			ApiHelper.setUrlForImageView(((User) a).image.largebox_url, i);
		}
		else if (a.getClass() == Variant.class) {
			ApiHelper.setUrlForImageView(((Variant) a).image.largebox_url, i);
		}
		else if (a.getClass() == Video.class) {
			ApiHelper.setUrlForImageView(((Video) a).image.largebox_url, i);
		}
		else {
			i.setVisibility(View.GONE);

		}
		
	}
	public static void setMediumImageForImageView(Object a, ImageView i) {
		// Same dispatch as the large-image method, but it picks each type's medium image URL.
		i.setVisibility(View.VISIBLE);
		if (a instanceof CartItem) {
			ApiHelper.setUrlForImageView(((CartItem) a).offer.variant.image.mediumbox_url, i);
		}
		else if (a.getClass() == Article.class) {
			ApiHelper.setUrlForImageView(((Article) a).image.mediumbox_url, i);
		}
		else if (a.getClass() == Brand.class) {
			ApiHelper.setUrlForImageView(((Brand) a).image.mediumbox_url, i);
		}
		else if (a.getClass() == Photo.class) {
			ApiHelper.setUrlForImageView(((Photo) a).image.mediumbox_url, i);
		}
		else if (a.getClass() == Product.class) {
			ApiHelper.setUrlForImageView(((Product) a).image.mediumbox_url, i);
		}	
		else if (a.getClass() == ProductCollection.class && ((ProductCollection) a).image != null) {
			// Collections use their large image URL at this size as well.
			ApiHelper.setUrlForImageView(((ProductCollection) a).image.largebox_url, i);
		}
		else if (a.getClass() == User.class) {
			ApiHelper.setUrlForImageView(((User) a).image.mediumbox_url, i);
		}
		else if (a.getClass() == Variant.class) {
			ApiHelper.setUrlForImageView(((Variant) a).image.mediumbox_url, i);
		}
		else if (a.getClass() == Video.class) {
			ApiHelper.setUrlForImageView(((Video) a).image.mediumbox_url, i);
		}
		else {
			i.setVisibility(View.GONE);

		}
		
	}
	public static void setSmallImageForImageView(Object a, ImageView i) {
		
		// Same dispatch again, choosing the small image URL. Collections still use the large one.
		i.setVisibility(View.VISIBLE);
		if (a instanceof CartItem) {
			ApiHelper.setUrlForImageView(((CartItem) a).offer.variant.image.smallbox_url, i);
		}
		else if (a.getClass() == Article.class) {
			ApiHelper.setUrlForImageView(((Article) a).image.smallbox_url, i);
		}
		else if (a.getClass() == Brand.class) {
			ApiHelper.setUrlForImageView(((Brand) a).image.smallbox_url, i);
		}
		else if (a.getClass() == Photo.class) {
			ApiHelper.setUrlForImageView(((Photo) a).image.smallbox_url, i);
		}
		else if (a.getClass() == Product.class) {
			ApiHelper.setUrlForImageView(((Product) a).image.smallbox_url, i);
		}	
		else if (a.getClass() == ProductCollection.class && ((ProductCollection) a).image != null) {
			ApiHelper.setUrlForImageView(((ProductCollection) a).image.largebox_url, i);
		}
		else if (a.getClass() == User.class) {
			ApiHelper.setUrlForImageView(((User) a).image.smallbox_url, i);
		}
		else if (a.getClass() == Variant.class) {
			ApiHelper.setUrlForImageView(((Variant) a).image.smallbox_url, i);
		}
		else if (a.getClass() == Video.class) {
			ApiHelper.setUrlForImageView(((Video) a).image.smallbox_url, i);
		}
		else {
			i.setVisibility(View.GONE);

		}
		
	}

	
    // Asynchronous imaging specific methods

    private static final Map<String, SoftReference<Bitmap>> cache =
            Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    /**
     * One shared pool of 12 threads serves every image download. It sits next to a synchronized
     * map from URL to soft-referenced bitmap, and the garbage collector may clear those bitmaps
     * under memory pressure.
     */
    private static final ExecutorService pool = Executors.newFixedThreadPool(12);

    public static Bitmap getBitmapFromCache(String urlString){
        // Returns null both when the URL was never cached and when its soft reference has been
        // cleared.
        return cache.containsKey(urlString)? cache.get(urlString).get() : null;
    }
    /**
     * Blocks on the network, so it runs only on pool threads. Only bitmaps that decode
     * successfully are cached. A bad URL, an I/O error or undecodable data returns null, and the
     * connection is closed in every case.
     */
    private static Bitmap downloadBitmap(String urlString, Context c) {
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                // Convert to a bitmap
                Bitmap bm = BitmapFactory.decodeStream(in);
                if(bm != null) cache.put(urlString, new SoftReference<Bitmap>(bm));
                return bm;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Failed image load
        return null;
    }

    public static void downloadImageForImageView(final String urlString, final ImageView imageView) {
        // The Handler is bound to the calling thread's Looper, normally the UI thread, so the
        // bitmap is set on that thread.
        final Handler handler = new Handler() {
            @Override public void handleMessage(Message msg) {
                String tag = imageViews.get(imageView);
                // The view may have been given a different URL since this download began, as
                // happens when list rows are recycled, so a stale result is dropped. It has still
                // been cached.
                if (tag != null && tag.equals(urlString)) {
                    if(msg.obj != null) imageView.setImageBitmap((Bitmap)msg.obj);
                }
            }
        };

        pool.submit(new Runnable() {
            public void run() {
                // Runs on a pool thread. A null result is still posted, and the handler ignores
                // it.
                final Bitmap bmp =  downloadBitmap(urlString, imageView.getContext());
                Message message = Message.obtain();
                message.obj = bmp;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Weak keys let views be garbage-collected while they are still listed. Each view maps to the
     * last URL requested for it.
     */
    private static Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());


    public static void setUrlForImageView(final String urlString, final ImageView imageView){
        // Recording the URL before anything else makes any older download still pending for this
        // view fail the handler's tag check.
        imageViews.put(imageView, urlString);
        final Bitmap b = ApiHelper.getBitmapFromCache(urlString);
        if(b != null) {
            // A cache hit is applied synchronously. On a miss, the view keeps whatever image it
            // had until the download arrives.
            imageView.setImageBitmap(b);
        } else {
            ApiHelper.downloadImageForImageView(urlString, imageView);
        }
}

	public static Intent getUpgradeIntent(Context c) {
		return getUpgradeIntent(c, R.string.upgrade_comment);
	}
	/**
	 * Opens BFormActivity on the create-profile wizard form. getUpgradeIntent(c) routes through
	 * this overload.
	 */
	public static Intent getUpgradeIntent(Context c, int messageResource) {
        Intent i = new Intent(c, BFormActivity.class);
        i.putExtra("com.mividex.views.BFormActivity.FORM_URL", getUrl(ApiHelper.WIZARD_CREATE_PROFILE_URL_TOKEN));
        return i;
	}

	public static Intent getNewUserIntent(Context c) {
        // Opens BFormActivity on the wizard attributes form.
        Intent i = new Intent(c, BFormActivity.class);
        i.putExtra("com.mividex.views.BFormActivity.FORM_URL", getUrl(ApiHelper.WIZARD_ATTRIBUTES_URL_TOKEN));
		return i;
	}
	
    /**
     * The first match wins, so list endpoints beat object types: "article/k/comments" gives
     * "Comment" and "product/k/videos" gives "Video". "/forum-topic" does not contain "/topic", so
     * it gets its own check. An unmatched URL gives "Unknown".
     */
    public static String stringTypeForUrlString(String urlString) {
        String s = "Unknown";
        if (urlString.indexOf("/comments") > 0) {
            s = "Comment";
        }
        else if (urlString.indexOf("/reviews") > 0) {
            s = "Review";
        } 
        else if (urlString.indexOf("/article") > 0) {
            s = "Article";
        }
        else if (urlString.indexOf("/topic") > 0) {
            s = "Topic";
        }
        else if (urlString.indexOf("/forum-topic") > 0) {
            s = "Topic";
        }
        else if (urlString.indexOf("/video") > 0) {
            s = "Video";
        }
        else if (urlString.indexOf("/photo") > 0) {
            s = "Photo";
        }
        else if (urlString.indexOf("/product") > 0) {
            s = "Product";
        }
        
        return s;
    }

    public static String shopUrl() {
        return getUrlPrefix() + SHOP_URL_TOKEN;
    }

    public static String addUrlPrefix(String urlString) {
        // Any URL starting with "http" is returned unchanged. For a leading "/", the prefix's
        // trailing slash is dropped to avoid "//", so "/cart/view" and "cart/view" both become
        // prefix + "cart/view".
        if (urlString.indexOf("http") != 0) {
            String prefix = ApiHelper.getUrlPrefix();
            if (urlString.indexOf("/") == 0) {
                urlString = prefix.substring(0, prefix.length() - 1) + urlString;
            } else {
                urlString = prefix + urlString;
            }
        }
        return urlString;
    }
}
