/*
 * Keeps one shared login session for the app: the access token, refresh token, expiry time,
 * permission list and current user. They are loaded from shared preferences when the instance is
 * first built with a context, and saved again after each successful token response. Login, signup,
 * social login, merge, refresh and upgrade each build a request map with a URL, an optional header
 * map and a post body. They pass that map to an AsyncTask, which calls ApiController off the main
 * thread and sends the reply into postTask. postTask branches on the URL and on the verifyRequest,
 * signupRequest and postAction flags, then stores tokens, fetches the user record or notifies the
 * weakly held listeners. A token response that carries a user id starts a second request for that
 * user, unless an upgrade is pending. Only the user response raises didLogin or didSignup.
 */
package com.mividex.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.models.ApiObject;
import com.mividex.models.User;
import com.mividex.views.MainActivity;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * LoginController
 * This is a controller that manages the apis used for login, signup and 
 * merge actions.  This class manages the user session and the listener interface for 
 * notifying about events related to the user login state.
 * 
 * This class is a Singleton and manages state for the application.
 * Obtain it using
 * LoginController.getInstance(context)
 */
public class LoginController {
  private static final String TAG = "LoginController";
  
  /**
   * The one shared instance. If the no-argument getInstance creates it first, it has no context,
   * so the preference getters return null or 0 and the setters store nothing until
   * getInstance(Context) supplies a context.
   */
  private static LoginController sInstance;
  /**
   * Both constructors set this mapper to ignore unknown JSON properties, so extra fields in server
   * replies do not make parsing fail.
   */
  protected ObjectMapper mMapper = new ObjectMapper();  
  
  /**
   * The action to replay after a token refresh, either NO_ACTION or UPGRADE_ACTION; setAction sets
   * it and postTask clears it.
   */
  private int postAction = NO_ACTION;
  private static final int NO_ACTION = -1;
  private static final int UPGRADE_ACTION = 0;
  
  private ApiObject postObject = null;
  /**
   * For a pending upgrade this holds the whole request map, and postTask reads the Facebook values
   * back out of its POST_BODY_KEY entry.
   */
  private LinkedHashMap<String, Object> postExtras = null;
  /**
   * The last error built by fail(); the ApiTask keeps its own separate error.
   */
  public BError error = null;
  /**
   * Copied from new_user in the last token response; it decides between didSignup and didLogin
   * once the user record arrives.
   */
  public boolean newUser = false;
  
  public static final String PROFILE_PERMISSION = "profile_enabled";
  public static final String TOPIC_PERMISSION = "topic_enabled";
  public static final String COMMENT_PERMISSION = "comment_enabled";
  public static final String LIKE_PERMISSION = "like_enabled";
  
  private static final Object NEW_USER_KEY = "new_user";
  
  /**
   * Preference keys for the values saved by setGPlusId and setGPlusToken.
   */
  private static final String GPLUS_ID_KEY = "gplus_uid";
  private static final String GPLUS_CODE_KEY = "gplus_code";
  private static final String GPLUS_TOKEN_KEY = "gplus_access_token";
  public GoogleApiClient mGoogleApiClient; 
  
  public static final String FB_APP_ID_DEV = "YOUR_FB_APP_ID_DEV";
  public static final String FB_APP_ID_PROD = "YOUR_FB_APP_ID_PROD";
  
  /**
   * Preference keys for the Facebook values saved by loginViaFacebook and setFbAccessExpiration.
   */
  private static final String FB_UID_KEY = "fbUidKey";
  private static final String FB_TOKEN_KEY = "fbAccessKey";
  private static final String FB_ACCESS_EXPIRATION_KEY = "fbAccessExpKey";
  /**
   * Field names read from the JSON response of a token request.
   */
  private static final String ACCESS_TOKEN_KEY = "access_token";
  private static final String REFRESH_TOKEN_KEY = "refresh_token";
  private static final String ACCESS_LIST_KEY = "access_list";
  private static final String USER_ID_KEY = "user_id";
  private static final String EXPIRATION_KEY = "expires_in";
  
  /**
   * Keys of the request map given to ApiTask; ACTION_KEY is used inside post bodies and in
   * responses instead.
   */
  private static final String URL_KEY = "URL_KEY";
  private static final String ACTION_KEY = "action";
  private static final String POST_BODY_KEY = "POST_BODY_KEY";
  private static final String HEADERS_KEY = "HEADERS_KEY";
  
  private static final String ROLE_FB_KEY = "role_fb";
  private static final String REQUEST_NEW_TOKEN_KEY = "request_new_token";
  
  /**
   * Preference keys for the stored session, which the context constructor reads back and logout
   * removes.
   */
  private static final String USER_DATA_KEY = "userStringDataKey";
  private static final String ACCESS_TOKEN_DATA_KEY = "accessTokenDataKey";
  private static final String REFRESH_TOKEN_DATA_KEY = "refreshTokenDataKey";
  private static final String EXPIRATION_DATA_KEY = "expirationDataKey";
  private static final String ACCESS_LIST_DATA_KEY = "accessListDataKey";
  
  /**
   * Replaced on every getInstance(Context) call; used for preferences, for ApiController and to
   * start MainActivity in forceLogout.
   */
  public Context context;
  public String tokenType;
  
  public String accessToken;
  public String refreshToken;
  /**
   * An absolute time in milliseconds. When nothing is stored, the constructor reads 0, which gives
   * a date long past, so isTokenValid reports the token as expired.
   */
  public Date expiration;
  
  public User user;
  /**
   * Maps a permission name such as PROFILE_PERMISSION to a Boolean, which can() reads.
   */
  public LinkedHashMap<String, Object> accessList;
  
  /**
   * Set by the social logins so that postTask first checks the token response for a merge or
   * signup prompt.
   */
  protected boolean verifyRequest = false;  
  
  /**
   * Set by signup() until the sign-up ends, so its failures go to didFailSignup.
   */
  protected boolean signupRequest = false;
  
  /**
   * Weak references let listeners be garbage collected without removing themselves. The
   * copy-on-write list lets the fire methods iterate while listeners are added or removed.
   */
  private final List<WeakReference<LoginListener>> mListeners;
  
  // Use getInstance for this class.
  // Constructors are private.
  private LoginController() {
    super();
    this.mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    this.mListeners = new CopyOnWriteArrayList<WeakReference<LoginListener>>();
  }
  
  private LoginController(Context c) {
    super();
    this.context = c;
    this.mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    this.mListeners = new CopyOnWriteArrayList<WeakReference<LoginListener>>();
    // Restores the saved session so the user stays logged in across app restarts; a missing entry
    // leaves the field null.
    this.accessToken = getSharedPreferences().getString(ACCESS_TOKEN_DATA_KEY, null);
    this.refreshToken = getSharedPreferences().getString(REFRESH_TOKEN_DATA_KEY, null);
    this.expiration = new Date(getSharedPreferences().getLong(EXPIRATION_DATA_KEY, 0));
    
    String accessListData = getSharedPreferences().getString(ACCESS_LIST_DATA_KEY, null);

    // Builds the Google API client with the Plus API and login scope; it is not connected here.
    Plus.PlusOptions plusOptions = (new Plus.PlusOptions.Builder()).addActivityTypes("http://schemas.google.com/AddActivity", 
        "http://schemas.google.com/BuyActivity").build();
    mGoogleApiClient = (new GoogleApiClient.Builder(c)).addApi(Plus.API, plusOptions).addScope(Plus.SCOPE_PLUS_LOGIN).build();

    if(accessListData != null) {
      try {
        this.accessList = this.mMapper.readValue(accessListData, LinkedHashMap.class);
      } catch (Exception e) {
        e.printStackTrace();
        // Removes the unreadable entry so that later launches do not fail to parse it again.
        getSharedPreferences().edit().remove(ACCESS_LIST_DATA_KEY).commit();
      }
    }
    
    String userData = getSharedPreferences().getString(USER_DATA_KEY, null);
    if(userData != null) {
      // Saved user JSON goes through ApiController.parse, and it is kept only when the first
      // parsed object is a User.
      ApiController api = new ApiController(this.context);
      ArrayList<ApiObject> parsed = api.parse(userData);
      if(parsed != null && !parsed.isEmpty() && parsed.get(0) instanceof User) this.user = (User) parsed.get(0);
    }
  }
  
  /*
   * Returns the shared instance, created without a context if none exists yet
   */
  public static LoginController getInstance() {
    if(sInstance == null) {
      sInstance = new LoginController();
    }
    return sInstance;
  }
  
  /**
   * Only the first call builds the instance and restores the session; later calls just swap the
   * context, so the session outlives the activity that created it.
   */
  public static LoginController getInstance(Context c) {
    if(sInstance == null) {
      sInstance = new LoginController(c);
    } else {
      sInstance.context = c;
    }
    return sInstance;
  }
  
  /*
   * Requests a login using user's email and password
   */
  public void login(String username, String password) {
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("email", username);
    postBody.put("password", password);
    // Uses the same token endpoint as signup, which sends "create" instead; verifyRequest stays
    // false, so postTask treats the reply as a plain token response.
    postBody.put(ACTION_KEY, "login");
    postBody.put("grant_type", "password");
    
    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/token"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Requests a signup using user's email and password
   */
  public void signup(String username, String password) {
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("email", username);
    postBody.put("password", password);
    postBody.put("grant_type", "password");
    postBody.put("action", "create");
    
    AnalyticsController.log("sign-up");
    // Stays true until the user record is stored or didFailLogin reroutes a failure to
    // didFailSignup.
    this.signupRequest = true;
    
    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/token"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Returns the FB appid based on whether the production api host is used
   */
  public static String getFbAppId() {
    return ApiHelper.getHost().equals("api.storefront.example") ? FB_APP_ID_PROD : FB_APP_ID_DEV;
  }
  
  /*
   * Requests a login using user's social login: facebook uid and access token
   */
  public void loginViaFacebook(String fbuid, String fbAccessToken) {
    // Stored so that mergeFb and the no-argument upgradeUser can reuse these values later.
    setFbUid(fbuid);
    setFbToken(fbAccessToken);
    
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("fb_uid", fbuid);
    postBody.put("fb_access_token", fbAccessToken);
    postBody.put("grant_type", "facebook");
    
    // Makes postTask check this reply for a prompt_to_merge, request_new_token or show_signup_form
    // action before treating it as a token grant.
    this.verifyRequest = true;
    
    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/token"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Requests a login using user's social login: google plus id and access token
   */
  public void loginViaGPlus(String gPlusId, String gPlusToken) {
    setGPlusId(gPlusId);
    setGPlusToken(gPlusToken);
    
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("gplus_uid", gPlusId);
    postBody.put("gplus_access_token", gPlusToken);
    postBody.put("grant_type", "gplus");
    
    this.verifyRequest = true;
    
    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/token"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Requests a upgrade of the user using their last login social media data
   */
  public void upgradeUser() {
    // Uses the Facebook values saved by the last loginViaFacebook; both are null if that never
    // happened or there is no context.
    upgradeUser(getFbUid(), getFbAccessKey());
  }
  
  /*
   * Requests a upgrade of the user using user's social login: facebook uid and access token
   */
  public void upgradeUser(String fbuid, String fbAccessToken) {
    LinkedHashMap<String, String> headerBody = new LinkedHashMap<String, String>();
    headerBody.put("Authorization", "Bearer "+getInstance().accessToken);
    
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put(ACTION_KEY, ROLE_FB_KEY);
    postBody.put("fb_uid", fbuid);
    postBody.put("fb_access_token", fbAccessToken);
    
    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(HEADERS_KEY, headerBody);
    req.put(POST_BODY_KEY, postBody);
    // The upgrade URL depends on the current user, and postTask recognises the reply by rebuilding
    // this URL from this.user.
    req.put(URL_KEY, ApiHelper.getUpgradeUrl(LoginController.getInstance(context).user));
    
    // The request is recorded before the token check so that a refresh can replay it later.
    setAction(UPGRADE_ACTION, null, req);
    
    // With a valid token the request goes out now and postAction is cleared so that postTask does
    // not replay it. Otherwise postAction stays UPGRADE_ACTION, and the refresh response replays
    // the upgrade. If refreshToken sends nothing because there is no user or no refresh token, the
    // upgrade simply stays pending.
    if(isTokenValid()) {
      new ApiTask().execute(req);
      this.postAction = NO_ACTION;
    } else {      
      delayAction();
    }
  }
  
  /*
   * Delegate method for setting the post action which will happen after tokens 
   * are refreshed
   */
  protected void setAction(int action, ApiObject o, LinkedHashMap<String, Object> extras) {
    this.postAction = action;
    this.postObject = o;
    this.postExtras = extras;
  }
  
  /*
   * Check if the current tokens are valid (expiration check only)
   */
  public boolean isTokenValid() {
    boolean b = false;
    // Needs a logged-in user as well as a token. For example, an expiration of 10:00:00.000
    // checked at 09:59:59.000 gives true, and checked at 10:00:00.000 gives false.
    if(this.isLoggedIn() && this.accessToken != null && this.expiration != null) {
      Date now = new Date();
      b = this.expiration.getTime() > now.getTime();
    }
    return b;
  }
  
  /*
   * Delegate method for delaying the action if a token is expired.  When tokens
   * are refreshed the postAction (e.g. upgrade request) will be called
   */
  protected void delayAction() {
    refreshToken();
  }
  
  /* 
   * Clears the logged in user
   */
  public void logout() {
    this.user = null;
    this.accessList = null;
    this.accessToken = null;
    this.refreshToken = null;
    this.expiration = null;
    // Any exception from the Google client is ignored so that the local sign-out still finishes.
    if(mGoogleApiClient != null) {
      if(mGoogleApiClient.isConnected()) {
        try {
          mGoogleApiClient.clearDefaultAccountAndReconnect();
          mGoogleApiClient.disconnect();
        } catch(Exception e) {
        }
      }
    }
    // Without a context only the in-memory session is cleared; the Google Plus id and token stay
    // stored in either case.
    if(getSharedPreferences() == null) return;
    getSharedPreferences().edit().remove(USER_DATA_KEY).commit();
    getSharedPreferences().edit().remove(ACCESS_TOKEN_DATA_KEY).commit();
    getSharedPreferences().edit().remove(REFRESH_TOKEN_DATA_KEY).commit();
    getSharedPreferences().edit().remove(EXPIRATION_DATA_KEY).commit();
    getSharedPreferences().edit().remove(ACCESS_LIST_DATA_KEY).commit();
    getSharedPreferences().edit().remove(FB_UID_KEY).commit();
    getSharedPreferences().edit().remove(FB_TOKEN_KEY).commit();
    getSharedPreferences().edit().remove(FB_ACCESS_EXPIRATION_KEY).commit();
  }
  
  /*
   * Request a refresh for the current user with a refresh_token
   */
  public void refreshToken() {
    // Does nothing, and no listener is notified, when there is no user or no refresh token.
    if(this.isLoggedIn() && this.refreshToken != null) {
      LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
      postBody.put("refresh_token", this.refreshToken);
      postBody.put("grant_type", "refresh_token");
  
      LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
      req.put(URL_KEY, ApiHelper.getUrl("account/token"));
      req.put(POST_BODY_KEY, postBody);
      new ApiTask().execute(req);
    }
  }
  
  /**
   * grantType must be non-null; values other than "facebook" and "gplus" are ignored.
   */
  public void merge(String grantType) {
    if(grantType.equals("facebook")) {
      mergeFb();
    } else if (grantType.equals("gplus")) {
      mergeGPlus();
    }
  }
  
  /*
   * Request a merge via facebook
   */
  public void mergeFb() {
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("grant_type", "facebook");
    // Sends the values stored by the last Facebook login; postTask handles the reply through the
    // token branch, because the merge URL is listed there.
    postBody.put("fb_uid", getFbUid());
    postBody.put("fb_access_token", getFbAccessKey());

    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/merge"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Request a merge via google plus
   */
  public void mergeGPlus() {
    LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
    postBody.put("grant_type", "gplus");
    // Sends the values stored by loginViaGPlus.
    postBody.put("gplus_uid", getGPlusId());
    postBody.put("gplus_access_token", getGPlusToken());

    LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
    req.put(URL_KEY, ApiHelper.getUrl("account/merge"));
    req.put(POST_BODY_KEY, postBody);
    new ApiTask().execute(req);
  }
  
  /*
   * Check if user is logged in
   */
  public boolean isLoggedIn() {
    return this.user != null;
  }
  
  public void setGPlusId(String gPlusId) {
    if(getSharedPreferences() != null) getSharedPreferences().edit().putString(GPLUS_ID_KEY, gPlusId).commit();
  }
    
  public void setGPlusToken(String gPlusToken) {
    if(getSharedPreferences() != null) getSharedPreferences().edit().putString(GPLUS_TOKEN_KEY, gPlusToken).commit();
  }
  
  public void setFbUid(String fbUid) {
    if(getSharedPreferences() != null) getSharedPreferences().edit().putString(FB_UID_KEY, fbUid).commit();
  }
    
  public void setFbToken(String fbToken) {
    if(getSharedPreferences() != null) getSharedPreferences().edit().putString(FB_TOKEN_KEY, fbToken).commit();
  }
  
  public String getGPlusId() {
    String s = null;
    if(getSharedPreferences() != null) s = getSharedPreferences().getString(GPLUS_ID_KEY, null);
    return s;
  }
    
  public String getGPlusToken() {
    String s = null;
    if(getSharedPreferences() != null) s = getSharedPreferences().getString(GPLUS_TOKEN_KEY, null);
    return s;
  }
  
  public String getFbUid() {
    String s = null;
    if(getSharedPreferences() != null) s = getSharedPreferences().getString(FB_UID_KEY, null);
    return s;
  }
  
  public String getFbAccessKey() {
    String s = null;
    if(getSharedPreferences() != null) s = getSharedPreferences().getString(FB_TOKEN_KEY, null);
    return s;
  }
  
  public void setFbAccessExpiration(long fbAccessKeyExp) {
    if(getSharedPreferences() != null) getSharedPreferences().edit().putLong(FB_ACCESS_EXPIRATION_KEY, fbAccessKeyExp).commit();
  }
  
  public long getFbAccessExpiration() {
    long s = 0;
    if(getSharedPreferences() != null) s = getSharedPreferences().getLong(FB_ACCESS_EXPIRATION_KEY, 0);
    return s;
  }
  
  /*
   * Check if user has a permission
   */
  public boolean can(String permission) {
    boolean b = false;
    // Returns false when there is no access list or the key is absent; a present value must be a
    // Boolean for the cast to succeed.
    if(this.accessList != null && this.accessList.containsKey(permission)) b = (Boolean) this.accessList.get(permission);
    return b;
  }
  
  private SharedPreferences getSharedPreferences() {
    // Returns null when there is no context; most getters and setters check for this before using
    // it.
    return (this.context != null) ? this.context.getSharedPreferences("com.mividex.helpers.ApiHelper.API_PREFS_KEY", Context.MODE_PRIVATE) : null;
  }
  
  private void fail() {
    // Builds a generic server error and reports it through didFailLogin, which turns it into a
    // sign-up failure while signupRequest is set.
    this.error = ErrorController.serverError();
    this.didFailLogin(this.error);
  }
  
  /*
   * This method is called after the post is made to the api and will update the controller based
   * on the post result
   */
  public void postTask(String url, String result) {
    // After a social login request
    if((url.equals(ApiHelper.getUrl("account/token"))) && this.verifyRequest) {
      // Cleared at once, so only this reply gets the prompt check and later token replies take the
      // normal branch below.
      this.verifyRequest = false;
      if (result == null) {
        fail();
        return;
      }
      LinkedHashMap<?, ?> apiData;
      try {
        apiData = this.mMapper.readValue(result, LinkedHashMap.class);
        if(apiData.containsKey("success") && ((Boolean) apiData.get("success")) && apiData.containsKey("response")) {
          if(!(apiData.get("response") instanceof LinkedHashMap)) {
            fail();
            return;
          }
          LinkedHashMap<?, ?> response = (LinkedHashMap<?, ?>) apiData.get("response");
          // A reply such as {action: "prompt_to_merge", email, grant_type} without new_user true
          // calls promptMerge and returns. A reply with new_user true, or with no action at all,
          // falls through and is parsed again below as a token grant.
          if(response != null && !(response.containsKey("new_user") && ((Boolean) response.get("new_user")))
              && response.containsKey(ACTION_KEY) && response.get(ACTION_KEY) != null) {              
            if(response.get(ACTION_KEY).equals("prompt_to_merge")) {
              String email = (String) response.get("email");
              String grantType = (String) response.get("grant_type");
              promptMerge(email, grantType);
            } else if(response.get(ACTION_KEY).equals(REQUEST_NEW_TOKEN_KEY)) {
              // nothing to do for a new token request
            } else if(response.get(ACTION_KEY).equals("show_signup_form")) {
              promptSignUp();
            }
            // Returns for any non-null action, including unknown values and request_new_token, so
            // no tokens are stored for these replies.
            return;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        fail();
        return;
      }
    }
    
    // Covers the token endpoint, both merge requests and the upgrade request for the current user.
    if((url.equals(ApiHelper.getUrl("account/token"))) || (url.equals(ApiHelper.getUrl("account/merge"))) || (url.equals(ApiHelper.getUrl("account/merge")))
        || (url.equals(ApiHelper.getUpgradeUrl(this.user)))) {
      if (result == null) {
        fail();
        return;
      }
      LinkedHashMap<?, ?> apiData;
      try {
        apiData = this.mMapper.readValue(result, LinkedHashMap.class);
        if(apiData.containsKey("success") && ((Boolean) apiData.get("success")) && apiData.containsKey("response")) {
          if(apiData.get("response") instanceof LinkedHashMap) {
            LinkedHashMap<?, ?> response = (LinkedHashMap<?, ?>) apiData.get("response");
            
            // A response that carries an action stores nothing here.
            if(!response.containsKey(ACTION_KEY)) {
              String uid = (String) response.get(USER_ID_KEY);
              this.accessList = (LinkedHashMap<String, Object>) response.get(ACCESS_LIST_KEY);
              this.accessToken = (String) response.get(ACCESS_TOKEN_KEY);
              this.refreshToken = (String) response.get(REFRESH_TOKEN_KEY);
              // new_user must be present, because unboxing a missing value throws, and the catch
              // below then reports a generic failure.
              this.newUser = (Boolean) response.get(NEW_USER_KEY);
              // expires_in must arrive as a JSON integer number of seconds. For example, 3600
              // gives now + 3,600,000 − 10 milliseconds.
              this.expiration = new Date(new Date().getTime() + ((Integer)response.get(EXPIRATION_KEY)) * 1000 - 10);
              getSharedPreferences().edit().putString(ACCESS_TOKEN_DATA_KEY, this.accessToken).commit();
              getSharedPreferences().edit().putString(REFRESH_TOKEN_DATA_KEY, this.refreshToken).commit();
              getSharedPreferences().edit().putLong(EXPIRATION_DATA_KEY, this.expiration.getTime()).commit();
              getSharedPreferences().edit().putString(ACCESS_LIST_DATA_KEY, this.mMapper.writeValueAsString(this.accessList)).commit();
              // The user fetch is skipped while an upgrade is pending; the replay further down
              // handles that case instead.
              if(uid != null && this.postAction != UPGRADE_ACTION) {
                LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
                req.put(URL_KEY, ApiHelper.getUrl("user")+"/"+uid);
                new ApiTask().execute(req);
              }
            }
          }
        } else {
          if(apiData.containsKey("error")) {
            // invalid_grant logs the user out and returns to MainActivity first, then the error is
            // still reported to the listeners.
            if(((String) apiData.get("error")).equalsIgnoreCase("invalid_grant")) {
              forceLogout();
            }
            String msg = null;
            if(apiData.containsKey("message")) msg = (String) apiData.get("message");
            // A failed reply with no error field reports nothing to the listeners.
            didFailLogin(ErrorController.error((String) apiData.get("error"), msg));
          }
        }
        
        // UPGRADE_ACTION stays set only when upgradeUser found the token invalid, so this
        // replays the upgrade once the refresh response arrives, if it left a valid token. A failed
        // refresh drops the upgrade. postExtras is the whole upgrade request map, and its
        // POST_BODY_KEY entry holds the fb_uid and fb_access_token that were sent.
        if(this.postAction == UPGRADE_ACTION && this.postExtras != null && this.postExtras.containsKey(POST_BODY_KEY) ) {
          String fbuid = (String) ((LinkedHashMap<String, Object>) this.postExtras.get(POST_BODY_KEY)).get("fb_uid");
          String fbAccessToken = (String) ((LinkedHashMap<String, Object>) this.postExtras.get(POST_BODY_KEY)).get("fb_access_token");
          // postAction is cleared before the call because upgradeUser sets it again; that call
          // sends the request and clears the action, since the token was just checked.
          this.postAction = NO_ACTION;
          if(fbuid != null && fbAccessToken != null && isTokenValid()) this.upgradeUser(fbuid, fbAccessToken);
        }
      } catch (Exception e) {
        e.printStackTrace();
        fail();
      }
      // Returning here keeps token and merge replies from reaching the user parse below.
      return;
    }
    
    // Only URLs that start with the user endpoint, like the one built after a token grant, go on
    // to be parsed as a User.
    if(url.equals(ApiHelper.getUrl("account/token")) || (url.indexOf(ApiHelper.getUrl("user")) != 0)) return;
    
    try {
      this.user = this.mMapper.readValue(result, User.class);
      if(this.user == null) fail();
      if(this.user != null) {
        // The raw JSON is saved so that the context constructor can restore the user on the next
        // launch.
        getSharedPreferences().edit().putString(USER_DATA_KEY, result).commit();
        this.signupRequest = false;
        // newUser comes from the preceding token reply.
        if(this.newUser) {
          didSignup();
        } else {         
          didLogin();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      fail();
    }
  }

  /*
   * Async Task to access the API
   */
  private class ApiTask extends AsyncTask<LinkedHashMap<String, Object>, Void, String> {
    /**
     * The URL of the request that was sent, read back in onPostExecute to route the reply.
     */
    public String url;
    public BError error;
    
    @Override
    protected String doInBackground(LinkedHashMap<String, Object>... params) {
      ApiController api = new ApiController(context);
      String result =  null;
      // error is this task's own, so another task cannot reset or overwrite it.
      error = null;
      // Only the first map that has a URL is sent; any further maps are ignored.
      for (LinkedHashMap<String, Object> l : params) {
        if(l.containsKey(URL_KEY)) {
          url = (String) l.get(URL_KEY);
          LinkedHashMap<String, String> headers = null; 
          LinkedHashMap<String, ?> postBody = null;
          if(l.containsKey(HEADERS_KEY)) headers = (LinkedHashMap) l.get(HEADERS_KEY);
          if(l.containsKey(POST_BODY_KEY)) postBody = (LinkedHashMap) l.get(POST_BODY_KEY);
          result = api.dataFor(url, headers, postBody, true);
          // The API error for this request; it is checked before the result.
          error = api.error;
          break;
        }
      }
      return result;
    }
    
    @Override
    protected void onPostExecute(String result) {
      // onPostExecute runs on the main thread, so postTask and the listener callbacks run there.
      // An API error wins over any result, and a null result with no error counts as a server
      // failure.
      if(error != null) {
        didFailLogin(error);
      } else if(result != null) {
        postTask(url, result);
      } else {
        fail();
      }
    }
  }
  
  /*
   * Add delegate to listen to login & signup actions from this class
   */
  public void addListener(LoginListener l) {
    if(l != null) {
      // Duplicates are not checked, so a listener added twice gets every callback twice.
      mListeners.add(new WeakReference<LoginListener>(l));
    }
  }
  
  /*
   * Remove delegate who is listening to login actions from this class
   */
  public void removeListener(LoginListener l) {
    // Removes only the first matching entry; entries whose listener was already collected stay in
    // the list.
    for(int i = 0; i < mListeners.size(); i++) {
      if(mListeners.get(i) != null && mListeners.get(i).get() != null && mListeners.get(i).get().equals(l)) {
        mListeners.remove(i);
        break;
      }
    }
  }
  
  /*
   * Interface to expose login and signup actions
   */
  public interface LoginListener {
    public void didLogin();
    public void didSignup();
    public void didFailLogin(BError error);
    public void didFailSignup(BError error);
    public void promptMerge(String mergeEmail, String grantType);
    public void promptSignUp();
  }
  
  /**
   * Skips listeners that were already garbage collected; unlike didFailLogin, an exception thrown
   * by a listener is not caught here.
   */
  protected void didLogin() {
    for (WeakReference<LoginListener> l: mListeners) {
      if(l.get() != null) l.get().didLogin();
    }
  }
  
  protected void didSignup() {
    for (WeakReference<LoginListener> l: mListeners) {
      if(l.get() != null) l.get().didSignup();
    }
  }
  
  protected void promptMerge(String mergeEmail, String grantType) {
    for (WeakReference<LoginListener> l: mListeners) {
      if(l.get() != null) l.get().promptMerge(mergeEmail, grantType);
    }
  }
  
  protected void promptSignUp() {
    for (WeakReference<LoginListener> l: mListeners) {
      if(l.get() != null) l.get().promptSignUp();
    }
  }
  
  protected void signUpViaFb() {
    for (WeakReference<LoginListener> l: mListeners) {
    }
  }
  
  protected void didFailSignup(BError error) {
    for (WeakReference<LoginListener> l: mListeners) {
      if(l.get() != null) l.get().didFailSignup(error);
    }
  }
  
  /**
   * A listener that throws is logged, and the remaining listeners still receive the failure.
   */
  protected void didFailLogin(BError error) {
    // A failure while signing up is a sign-up failure.
    if(this.signupRequest) {
      this.signupRequest = false;
      didFailSignup(error);
      return;
    }
    if(mListeners != null) {
      for (WeakReference<LoginListener> l: mListeners) {
        try {
          if(l.get() != null) l.get().didFailLogin(error);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  public void forceLogout() {
    // Does nothing without a context or a logged-in user. FLAG_ACTIVITY_NEW_TASK is needed because
    // the stored context may not be an Activity, and CLEAR_TOP drops the screens above
    // MainActivity.
    if(this.context != null && this.isLoggedIn()) {
      this.logout();
      Intent intent = new Intent(this.context, MainActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(intent);
    }
  }
  
}
