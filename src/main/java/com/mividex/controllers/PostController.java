/*
 * A singleton that sends like, unlike, comment, topic, photo and profile-image requests to the API
 * on background tasks, and reports the results to registered listeners. Each public action first
 * records itself with setAction. If the access token is not valid, delayAction waits for a token
 * refresh, and didLogin then replays the stored action from its saved arguments. Each request is a
 * map holding a URL, a bearer header and a body from postBodyFor. ApiTask keeps the action code it
 * was created with, fetches the reply off the main thread, and postTask turns the JSON reply into
 * success or failure callbacks.
 */
package com.mividex.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.models.ApiObject;
import com.mividex.models.ImageFile;
import com.mividex.models.Section;
import com.mividex.models.Topic;
import com.mividex.models.User;
import com.mividex.views.PostActivity;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PostController implements LoginController.LoginListener {
	/**
	 * Comment, topic and photo actions get callbacks from postTask, fail and didFailLogin. Like
	 * and unlike get none. On invalid_grant, invalidGrant is sent before the failure callback.
	 */
	public interface PostListener{
		void didLike();
		void didFailLike(BError error); 
		void didUnlike(); 
		void didFailUnlike(BError error);
		void didComment();
		void didFailComment(BError error); 
		void didCreateTopic(); 
		void didFailCreateTopic(BError error); 
		void didCreatePhoto(); 
		void didFailCreatePhoto(BError error); 
		void invalidGrant();
	}
	public static final String POST_SECTION = "POST_SECTION";
	
	private static final String TAG = "PostController";
	/**
	 * Starting value of postAction. didLogin's default branch does nothing for it, so a login
	 * before any action replays nothing.
	 */
	private static final int NO_ACTION = -1;
	
	/**
	 * Keys of postExtras, the saved arguments that didLogin reads back to replay an action. They
	 * are never sent to the server.
	 */
	private static final String TITLE_TEXT_KEY = "TITLE_TEXT_KEY";
	private static final String COMMENT_TEXT_KEY = "COMMENT_TEXT_KEY";
	private static final String CATEGORY_KEY = "CATEGORY_KEY";
	private static final String IMAGE_FILE_KEY = "IMAGE_FILE_KEY";
	private static final String PRODUCTS_KEY = "PRODUCTS_KEY";
	
	/**
	 * Keys of the request map built by requestFor and unpacked again in ApiTask.doInBackground.
	 */
	private static final String URL_KEY = "URL_KEY";
	private static final String HEADERS_KEY = "HEADERS_KEY";
	private static final String POST_BODY_KEY = "POST_BODY_KEY";
	
	/**
	 * Action codes held in postAction and copied into each ApiTask. They choose both the replay in
	 * didLogin and the listener callback that fires.
	 */
	private static final int LIKE_ACTION = 0;
	private static final int UNLIKE_ACTION = 1;
	private static final int COMMENT_ACTION = 2;
	private static final int CREATE_TOPIC_ACTION = 3;
	private static final int CREATE_PHOTO_ACTION = 4;
	private static final int UPDATE_PHOTO_ACTION = 5;
	
    private static PostController sInstance;
	protected ObjectMapper mMapper = new ObjectMapper();
    private List<PostListener> mListeners;

    /**
     * Holds only the last action asked for. Each call overwrites it, so only the most recent
     * action is replayed after a token refresh.
     */
    private int postAction = NO_ACTION;
    
    private ApiObject postObject = null;
    private LinkedHashMap<String, Object> postExtras = null;
    
    /**
     * A weak reference, so the singleton does not hold on to an Activity. get() can return null
     * once the context has been collected.
     */
    public WeakReference<Context> context;

	/**
	 * Set by postTask on an invalid_grant reply, then read and cleared by fail.
	 */
	boolean invalidGrant;
    
    private PostController(Context c) {
    	// Unknown fields in server JSON are ignored instead of failing the parse.
    	mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    	
    	// Copy-on-write, so a listener can add or remove itself inside a callback loop without a
    	// ConcurrentModificationException.
    	mListeners = new CopyOnWriteArrayList<PostController.PostListener>();
    	setContext(c);
    }
    
    /**
     * The first call creates the instance. Later calls only swap in the caller's context, so the
     * weak context follows the latest caller.
     */
    public static PostController getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new PostController(c);
        } else {
        	sInstance.setContext(c);
        }
        return sInstance;
    }
    
    
    
    public void setContext (Context c){
    	this.context = new WeakReference<Context>(c);
    }
    
    public Context getContext(){
    	return this.context.get();
    }
    
    /**
     * Returns null when there is no context or it has been collected. addTopic and addPhoto use
     * this as a check.
     */
    public SharedPreferences getSharedPreferences()
    {
		return (context!=null && context.get()!=null) ? context.get().getSharedPreferences("com.mividex.helpers.ApiHelper.API_PREFS_KEY", Context.MODE_PRIVATE) : null;
    }
    
	/**
	 * setAction runs before the token check so that a delayed like can be replayed. For a User or
	 * Topic, a like sets is_followed; for other objects it sets is_liked.
	 */
	public void like(ApiObject o) {
		setAction(LIKE_ACTION, o, null);
		
		if (isTokenValid()) {
			new ApiTask().execute(requestFor(ApiHelper.likeUrlFor(o), null));
		} else {
			delayAction();
		}
		
		// The local flag changes at once, without waiting for the server reply.
		if (o != null) {
			if (o instanceof User) {
				((User) o).is_followed = true;
			} else if (o instanceof Topic) {
				((Topic) o).is_followed = true;
			} else {
				o.is_liked = true;
			}
		}
	}
	
	/**
	 * The mirror of like: the same setAction, token check and delay, but it clears the flag
	 * instead of setting it.
	 */
	public void unlike(ApiObject o) {
		setAction(UNLIKE_ACTION, o, null);
		
		if (isTokenValid()) {
			new ApiTask().execute(requestFor(ApiHelper.unlikeUrlFor(o), null));
		} else {
			delayAction();
		}
		
		if (o != null) {
			if (o instanceof User) {
				((User) o).is_followed = false;
			} else if (o instanceof Topic) {
				((Topic) o).is_followed = false;
			} else {
				o.is_liked = false;
			}
		}
	}
	
	/**
	 * Chooses by type which flag to test: is_followed for a User or Topic, is_liked otherwise. For
	 * example, a Topic with is_followed true is unliked.
	 */
	public void toggleLike(ApiObject o) {
		if (o != null && o instanceof User) {
			if (o != null && ((User) o).is_followed) {
				unlike(o);
			} else {
				like(o);
			}
		} else if (o != null && o instanceof Topic) {
			if (o != null && ((Topic) o).is_followed) {
				unlike(o);
			} else {
				like(o);
			}
		} else {
			if (o != null && o.is_liked) {
				unlike(o);
			} else {
				like(o);
			}
		}
	}
	
	/**
	 * The raw arguments are saved as extras so a replay can rebuild the body. postBodyFor drops
	 * null values, so a comment with no image sends only comment_text.
	 */
	public void postComment(ApiObject o, String comment, ImageFile image) {
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(COMMENT_TEXT_KEY, comment);
		m.put(IMAGE_FILE_KEY, image);
		
		setAction(COMMENT_ACTION, o, m);

		if (isTokenValid()){
			LinkedHashMap<String, Object> pb = postBodyFor(new ArrayList<String>(Arrays.asList("comment_text", "image")), new ArrayList<Object>(Arrays.asList(comment, image)));
			new ApiTask().execute(requestFor(ApiHelper.commentUrlFor(o), pb));	
		} else {
			delayAction();
		}
	}

	/**
	 * Returns an Intent for PostActivity carrying the topic form URL. It returns null when there
	 * is no usable context, the user is not logged in, or topic_enabled is not allowed, so callers
	 * must check for null.
	 */
	public Intent addTopic(Section s) {
		Intent i = null;
		if (getSharedPreferences() != null && LoginController.getInstance().isLoggedIn() && LoginController.getInstance().can("topic_enabled")) {
			i = new Intent(context.get(), PostActivity.class);
			Bundle b = new Bundle();
			b.putString("com.mividex.views.BFormActivity.FORM_URL", PostActivity.getTopicCreateUrl());
			i.putExtras(b);
		}
		
		return i;
	}


	/**
	 * Uses the same checks as addTopic, including the topic_enabled permission, but passes the
	 * photo form URL.
	 */
	public Intent addPhoto(Section s) {
		Intent i = null;
		if (getSharedPreferences() != null && LoginController.getInstance().isLoggedIn() && LoginController.getInstance().can("topic_enabled")) {
			i = new Intent(context.get(), PostActivity.class);
			Bundle b = new Bundle();
			b.putString("com.mividex.views.BFormActivity.FORM_URL", PostActivity.getPhotoCreateUrl());
			i.putExtras(b);
		}
		
		return i;
	}
	
	/**
	 * The form fields go to the server as title, comment_text, category and image, sent to the
	 * create URL for forum-topic.
	 */
	public void postTopic(String title, String desc, String categoryIdString, ImageFile image) {
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(TITLE_TEXT_KEY, title);
		m.put(COMMENT_TEXT_KEY, desc);
		m.put(CATEGORY_KEY, categoryIdString);
		m.put(IMAGE_FILE_KEY, image);
		
		setAction(CREATE_TOPIC_ACTION, null, m);
		
		if (isTokenValid()){
			LinkedHashMap<String, Object> pb = postBodyFor(new ArrayList<String>(Arrays.asList("title", "comment_text", "category", "image")), 
					new ArrayList<Object>(Arrays.asList(title, desc, categoryIdString, image)));
			new ApiTask().execute(requestFor(ApiHelper.createUrlFor("forum-topic"), pb));
		} else {
			delayAction();
		}
	}
	
	/**
	 * Unlike postTopic, the description goes as "description" and the category as "categories",
	 * with products added as well.
	 */
	public void postPhoto(String title, String desc, String categoryIdString, ImageFile image, String products) {
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(TITLE_TEXT_KEY, title);
		m.put(COMMENT_TEXT_KEY, desc);
		m.put(CATEGORY_KEY, categoryIdString);
		m.put(IMAGE_FILE_KEY, image);
		m.put(PRODUCTS_KEY, products);
		
		setAction(CREATE_PHOTO_ACTION, null, m);
		
		if (isTokenValid()){
			LinkedHashMap<String, Object> pb = postBodyFor(new ArrayList<String>(Arrays.asList("title", "description", "categories", "image", "products")), 
					new ArrayList<Object>(Arrays.asList(title, desc, categoryIdString, image, products)));
			new ApiTask().execute(requestFor(ApiHelper.createUrlFor("photo"), pb));
		} else {
			delayAction();
		}
	}
	
	/**
	 * Sends action=profile_image with the image to the user update URL. The action value is a
	 * constant and never null, so it is always in the body. Results come back through
	 * didCreatePhoto and didFailCreatePhoto.
	 */
	public void updatePhoto(ImageFile image) {
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(IMAGE_FILE_KEY, image);
		
		setAction(UPDATE_PHOTO_ACTION, null, m);
		
		if (isTokenValid()){
			LinkedHashMap<String, Object> pb = postBodyFor(new ArrayList<String>(Arrays.asList("action", "image")), 
					new ArrayList<Object>(Arrays.asList("profile_image", image)));
			new ApiTask().execute(requestFor(ApiHelper.updateUrlForUser(), pb));
		} else {
			delayAction();
		}
	}
	
	/**
	 * Pairs keys and values by position, skips null values and keeps the key order. If the list
	 * sizes differ it returns an empty map. Example: keys [title, image] and values ["Hi", null]
	 * give {title=Hi}.
	 */
	protected LinkedHashMap<String, Object> postBodyFor(ArrayList<String> keys, ArrayList<Object> values) {
		LinkedHashMap<String, Object> pb = new LinkedHashMap<String, Object>();
		if (keys.size() == values.size()) {
			int i = 0;
			for (String key : keys) {
				if (values.get(i) != null) {
					pb.put(key, values.get(i));
				}
				
				i++;
			}
		}
		
		return pb;
	}
	
	/**
	 * The bearer header is built from the access token at call time. postBody is null for like and
	 * unlike.
	 */
	protected LinkedHashMap<String, Object> requestFor(String url, LinkedHashMap<String, Object> postBody) {
		LinkedHashMap<String, Object> req = new LinkedHashMap<String, Object>();
		LinkedHashMap<String, String> headerBody = new LinkedHashMap<String, String>();
		headerBody.put("Authorization", "Bearer " + LoginController.getInstance().accessToken);
		
		req.put(URL_KEY, url);
		req.put(HEADERS_KEY, headerBody);
		req.put(POST_BODY_KEY, postBody);
		
		return req;
	}
	
	protected boolean isTokenValid() {
		return LoginController.getInstance().isTokenValid();
	}
	
	/**
	 * Callers must call this before the token check, or didLogin would replay an older action.
	 */
	protected void setAction(int action, ApiObject o, LinkedHashMap<String, Object> extras) {
		postAction = action;
		postObject = o;
		postExtras = extras;
	}
	
	/**
	 * Registers once for the login result and refreshes. didLogin then unregisters and re-runs the
	 * stored action once.
	 */
	protected void delayAction() {
		// Removing first keeps a single registration even when several actions are delayed before
		// the refresh ends.
		LoginController lc = LoginController.getInstance();
		lc.removeListener(this);
		lc.addListener(this);
		lc.refreshToken();
	}
	
	/**
	 * Null is ignored. Adding the same listener twice makes it receive each callback twice.
	 */
	public void addListener(PostListener l) {
		if (l != null) {
			mListeners.add(l);
		}
	}
	
	public void removeListener(PostListener l) {
		if (mListeners.contains(l)) {
			mListeners.remove(l);
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void postTask(String url, String result, int postAction) {
		if (result != null) {
			try {
				LinkedHashMap<?, ?> apiData = mMapper.readValue(result, LinkedHashMap.class);
				if (apiData.containsKey("success") && (Boolean) apiData.get("success") && apiData.containsKey("response")) {
					if (apiData.get("response") instanceof LinkedHashMap) {
						for (PostListener l : mListeners) {
							// Callbacks are picked by postAction, the action this request was
							// sent for, so a newer call to setAction does not change them.
							if (postAction == COMMENT_ACTION) {
								l.didComment();
							} else if (postAction == CREATE_TOPIC_ACTION) {
								l.didCreateTopic();
							} else if (postAction == CREATE_PHOTO_ACTION || postAction == UPDATE_PHOTO_ACTION) {
								l.didCreatePhoto();
							}
						}
					} else if (postAction == UPDATE_PHOTO_ACTION) {
						for (PostListener l : mListeners) {
							l.didCreatePhoto();
						}
					}
				} else if (apiData.containsKey("ciphered_id") && (postAction == CREATE_PHOTO_ACTION || postAction == UPDATE_PHOTO_ACTION)) {
					for (PostListener l : mListeners) {
						l.didCreatePhoto();
					}
				} else if (apiData.containsKey("error")) {
					// The server's message is preferred, with error_reason as the fallback.
					String msg;
					if ((String) apiData.get("message") != null) {
						msg = (String) apiData.get("message");
					} else {
						msg = (String) apiData.get("error_reason");
					}
					
					
					// On invalid_grant, fail() sends invalidGrant plus a generic failure, and the
					// failure built from the server's error below is not sent.
					if (apiData.get("error") != null && ((String) apiData.get("error")).equalsIgnoreCase("invalid_grant")) {
						invalidGrant = true;
						fail(postAction);
						return;
					}
					
					// Built from the server's error code and message, unlike fail, which sends a
					// generic error.
					for (PostListener l : mListeners) {
						if (postAction == COMMENT_ACTION) {
							l.didFailComment(ErrorController.error((String) apiData.get("error"), msg));
						} else if (postAction == CREATE_TOPIC_ACTION) {
							l.didFailCreateTopic(ErrorController.error((String) apiData.get("error"), msg));
						} else if (postAction == CREATE_PHOTO_ACTION || postAction == UPDATE_PHOTO_ACTION) {
							l.didFailCreatePhoto(ErrorController.error((String) apiData.get("error"), msg));
						}
					}
				} else {
					fail(postAction);
				}
			} catch (Exception e) {
				e.printStackTrace();
				fail(postAction);
			}
		} else {
			fail(postAction);
		}
	}
	
	/**
	 * Sends each listener a generic error for the given action. Like and unlike get no failure
	 * callback.
	 */
	private void fail(int postAction) {
		BError error = ErrorController.genericError();
		// The flag is set for one invalid_grant response and cleared once it is reported.
		if (invalidGrant) {
			invalidGrant = false;
			for (PostListener l : mListeners) {
				l.invalidGrant();
			}
		}
		
		for (PostListener l : mListeners) {
			if (postAction == COMMENT_ACTION) {
				l.didFailComment(error);
			} else if (postAction == CREATE_TOPIC_ACTION) {
				l.didFailCreateTopic(error);
			} else if (postAction == CREATE_PHOTO_ACTION || postAction == UPDATE_PHOTO_ACTION) {
				l.didFailCreatePhoto(error);
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	private class ApiTask extends AsyncTask<LinkedHashMap, Void, String> {
		public String url;
		private int action = postAction;

		@Override
		protected String doInBackground(@SuppressWarnings("unchecked") LinkedHashMap... params) {
			ApiController api = new ApiController(context.get());
			String result = null;
			if (0 < params.length) {
				LinkedHashMap<String, Object> l = params[0];
				if (l.containsKey(URL_KEY)) {
					url = (String) l.get(URL_KEY);
					LinkedHashMap<String, String> headers = null;
					LinkedHashMap<String, ?> postBody = null;
					if (l.containsKey(HEADERS_KEY)) {
						headers = (LinkedHashMap<String, String>) l.get(HEADERS_KEY);
					}
					if (l.containsKey(POST_BODY_KEY)) {
						postBody = (LinkedHashMap<String, ?>) l.get(POST_BODY_KEY);
					}
					result = api.dataFor(url, headers, postBody, true);
				}
			}
			return result;
		}
		
		@Override 
		protected void onPostExecute(String result) {
			// Runs on the main thread, so every listener callback from postTask arrives there.
			postTask(url, result, action);
		}
	}

	@Override
	public void didLogin() {
		// Unregistering first lets the replayed action register again if the token is still not
		// valid. The replay calls the public method, which stores the same action again.
		LoginController.getInstance().removeListener(this);
		switch (postAction) {
			case LIKE_ACTION:
				like(postObject);
				break;
			case UNLIKE_ACTION:
				unlike(postObject);
				break;
			case COMMENT_ACTION: {
					String comment = (String) postExtras.get(COMMENT_TEXT_KEY);
					ImageFile image = (ImageFile) postExtras.get(IMAGE_FILE_KEY);
					postComment(postObject, comment, image);
					}
				break;
			case CREATE_TOPIC_ACTION: {
				String title = (String) postExtras.get(TITLE_TEXT_KEY);
				String comment = ((String) postExtras.get(COMMENT_TEXT_KEY));
				String category = (String) postExtras.get(CATEGORY_KEY);
				ImageFile image = (ImageFile) postExtras.get(IMAGE_FILE_KEY);
				postTopic(title, comment, category, image);
				}
				break;
			case CREATE_PHOTO_ACTION: {
				String title = (String) postExtras.get(TITLE_TEXT_KEY);
				String comment = ((String) postExtras.get(COMMENT_TEXT_KEY));
				String category = (String) postExtras.get(CATEGORY_KEY);
				ImageFile image = (ImageFile) postExtras.get(IMAGE_FILE_KEY);
				String products = (String) postExtras.get(PRODUCTS_KEY);
				postPhoto(title, comment, category, image, products);
				}
				break;
			case UPDATE_PHOTO_ACTION: {
				ImageFile image = (ImageFile) postExtras.get(IMAGE_FILE_KEY);
				updatePhoto(image);
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void didFailLogin(BError error) {
		LoginController.getInstance().removeListener(this);
		if (error == null) {
			error = ErrorController.loginError();
		}
		
		if (error != null && error.error != null && error.error.equals("invalid_grant")) {
			LoginController.getInstance(getContext()).forceLogout();
		}
		
		for (PostListener l : mListeners ){
			if (error.error != null && error.error.equals("invalid_grant")) {
				l.invalidGrant();
			}
			
			if (postAction == COMMENT_ACTION) {
				l.didFailComment(error);
			} else if (postAction == CREATE_TOPIC_ACTION) {
				l.didFailCreateTopic(error);
			} else if (postAction == CREATE_PHOTO_ACTION ||  postAction == UPDATE_PHOTO_ACTION) {
				l.didFailCreatePhoto(error);
			}
		}
	
	}

	@Override
	public void didSignup() {
		// Signup results only end the one-time registration made by delayAction.
		LoginController.getInstance().removeListener(this);
	}
	
	@Override
	public void didFailSignup(BError error) {
		LoginController.getInstance().removeListener(this);
		
	}

	/**
	 * Merge and signup prompts are not handled by this controller.
	 */
	@Override
	public void promptMerge(String mergeEmail, String grantType) {
		
	}

	@Override
	public void promptSignUp() {
		
	}

	public void signUpViaFb()
	{
		
	}

	

}
