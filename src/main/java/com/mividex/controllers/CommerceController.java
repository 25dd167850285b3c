package com.mividex.controllers;

import android.content.Context;
import android.os.AsyncTask;

import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.models.CartItem;
import com.mividex.models.Offer;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shared controller for cart and checkout requests. It also listens for login so that an action
 * blocked by an invalid token can be replayed after the token is refreshed.
 */
public class CommerceController implements LoginController.LoginListener 
{
	private static final String TAG = "CommerceController";
	private static CommerceController sInstance;

	private static final String HEADERS_KEY = "HEADERS_KEY";
	private static final String POST_BODY_KEY = "POST_BODY_KEY";
	private static final String URL_KEY = "URL_KEY";

	public static final String CART_ITEM_COUNT_KEY = "total_cart_items";

	/**
	 * Action codes handed back to listeners so they can tell which request finished. ACTION_NONE
	 * is used until the first action is stored.
	 */
	public static final int ACTION_NONE = -1;
	public static final int ACTION_ADD_TO_CART = 0;
	public static final int ACTION_UPDATE_CART = 1;
	public static final int ACTION_SAVE_ADDRESS = 2;


	/**
	 * Listener for the CommerceController
	 */
	public interface CommerceListener
	{
		public void didUpdate(int action);
		public void didFail(int action, BError error);
	}
	
	/**
	 * The ObjectMapper for uh, the object mapping
	 */
	protected ObjectMapper mMapper;

	/**
	 * This is the current Context for async calls
	 */
	public WeakReference<Context> context;

	/**
	 * ArrayLists for the listeners
	 */
	public List<WeakReference<CommerceListener>> listeners;

	/**
	 * Add a listener for this controller
	 * @param listener
	 */
	public void addListener(CommerceListener listener)
	{
		// Listeners are held weakly so a screen that never removes itself can still be collected.
		// Cleared references stay in the list and are skipped when notifying.
		WeakReference<CommerceListener> weakListener = new WeakReference<CommerceListener>(listener);
		if (listeners == null)
		{
			listeners = new CopyOnWriteArrayList<WeakReference<CommerceListener>>();
		}
		listeners.add(weakListener);
	}
	
	/**
	 * Remove a listener from this controller
	 * 
	 * @param listener
	 */
	public void removeListener(CommerceListener listener)
	{
		if (listener == null || listeners == null)
		{
			return;
		}
		
		// Remove this object from the listeners
		WeakReference<CommerceListener> refToRemove = null;
		// Matches on the referent and skips cleared entries. Only the first match is removed, so a
		// listener added twice stays registered once.
		for (WeakReference<CommerceListener> weakListener : listeners)
		{
			if (weakListener.get() != null)
			{
				if (listener.equals(weakListener.get()))
				{
					refToRemove = weakListener;
					break;
				}
			}
		}

		if (refToRemove != null)
		{			
			if (listeners.remove(refToRemove))
			{
				refToRemove.clear();
			}
		}
	}
	
	/**
	 * The cart item count
	 */
	protected int cartItemCount;

	/**
	 * Private constructor
	 */
	private CommerceController(Context c)
	{
		// Create the new Object mapper
		mMapper = new ObjectMapper();
		// Responses may carry fields the models do not declare. Without this setting, Jackson
		// throws on them.
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		
		cartItemCount = 0;
		setContext(c);
	}

	/**
	 * Get an instance of this controller
	 * @return
	 */
	public static CommerceController getInstance(Context c)
	{
		// The first call creates the instance. Later calls only replace its Context, which is held
		// weakly so the singleton does not keep an Activity alive.
		if (sInstance == null)
		{
			sInstance = new CommerceController(c);
		}
		else
		{
			sInstance.setContext(c);
		}
		return sInstance;
	}

	/**
	 * Set the Context for this CommerceController
	 * @param context
	 */
	public void setContext(Context context)
	{
		// context.get() returns null once the Context has been collected.
		this.context = new WeakReference<Context>(context);
	}
	
	/**
	 * Set the cart item count
	 * @param count
	 */
	public void setCartItemCount(int count)
	{
		cartItemCount = count;
	}

	/**
	 * Get the current cart item count
	 */
	public int getCartItemCount()
	{
		return cartItemCount;
	}

	/**
	 * Request the cart item count from the server
	 */
	public void updateCartCount()
	{
		// Only logged in users have a cart
		if (!LoginController.getInstance(context.get()).isLoggedIn())
		{
			return;
		}
		
		// Do the async thing to get the data!
		String apiUrl = ApiHelper.getUrl("cart/count");
		// With a null body, requestFor leaves out POST_BODY_KEY, and ApiTask calls dataFor without
		// a body.
		new ApiTask().execute(requestFor(apiUrl, null));
	}

	/**
	 * Save an address
	 * 
	 * @param postBody
	 */
	public void saveAddress(LinkedHashMap<String, String> postBody)
	{
		// Store the action before checking the token, because didLogin replays whatever is stored
		// here with the same body. Only one pending action is kept, so a second call before login
		// completes replaces the first.
		setAction(ACTION_SAVE_ADDRESS, postBody);

		if (isTokenValid())
		{
			new ApiTask().execute(requestFor(saveAddressUrl(), postBody));
		}
		else
		{
			delayAction();
		}
	}

	/**
	 * Add an object to the cart
	 * 
	 * @param postBody
	 */
	public void addToCart(LinkedHashMap<String, String> postBody)
	{
		setAction(ACTION_ADD_TO_CART, postBody);

		if (isTokenValid())
		{
			new ApiTask().execute(requestFor(addToCartUrl(), postBody));
		}
		else
		{
			delayAction();
		}
	}
	
	/**
	 * Add an offer to the cart
	 * @param offer
	 * @param quantity
	 */
	public void addToCart(Offer offer, int quantity)
	{
		LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
		// The quantity is sent as a decimal string, e.g. 2 becomes "2".
		postBody.put("offer_id", offer.ciphered_id);
		postBody.put("quantity", String.valueOf(quantity));
		addToCart(postBody);
	}
	
	/**
	 * Change a cart item
	 * @param postBody
	 */
	public void changeCartItem(LinkedHashMap<String, String> postBody)
	{
		setAction(ACTION_UPDATE_CART, postBody);

		if (isTokenValid())
		{
			new ApiTask().execute(requestFor(changeQuantityUrl(), postBody));
		}
		else
		{
			delayAction();
		}
	}
	
	/**
	 * Change a cart item
	 * @param cartItem
	 * @param quantity
	 */
	public void changeCartItem(CartItem cartItem, int quantity)
	{
		LinkedHashMap<String, String> postBody = new LinkedHashMap<String, String>();
		postBody.put("cart_item_id", cartItem.ciphered_id);
		postBody.put("quantity", String.valueOf(quantity));
		changeCartItem(postBody);
	}
	
	/**
	 * The URL to add an item to the cart
	 * @return The URL to add an item to the cart
	 */
	protected String addToCartUrl()
	{
		return ApiHelper.getUrl("cart/add");
	}

	/**
	 * The URL for changing the quantity of a cart item
	 * @return The URL for changing the quantity of a cart item
	 */
	protected String changeQuantityUrl()
	{
		return ApiHelper.getUrl("cart/update-quantity");
	}

	/**
	 * The URL for saving a shipping address
	 * @return The URL for saving a shipping address
	 */
	protected String saveAddressUrl()
	{
		return ApiHelper.getUrl("checkout/shipping");
	}
	
	/**
	 * Parses a response body. An "error" at the top level, or under a nested "response" object, is
	 * passed to listeners through fail(). The cart count is read from either level. An exception
	 * while parsing is passed on as a server error. Any other path without an error ends with
	 * didUpdate().
	 */
	public void postLoad(String json)
	{
		try
		{
			JsonNode node = mMapper.readTree(json);
			
			// Look for a nested response
			JsonNode nestedResponse = node.get("response"); 
			
			// Check to see if we got an error
			if (node.get("error") != null)
			{
				// An invalid grant is passed on with the server's message
				if (node.get("error").textValue().equalsIgnoreCase("invalid_grant"))
				{
					// Returning here also skips the cart count update and didUpdate.
					fail(node.get("error").textValue(), node.path("message").textValue());
					return;
				}
				else
				{
					
					String message = null;
					
					// A "message" value that is not text makes textValue() return null, and
					// error_reason is used instead.
					if (node.get("message").textValue() != null)
					{
						message = node.get("message").textValue();
					}
					else
					{
						message = node.get("error_reason").textValue();
					}
					
					fail(node.get("error").textValue(), message);
					return;
				}
			}
			else if (nestedResponse != null && nestedResponse.has("error"))
			{
				String message = null;
				if (nestedResponse.get("message").textValue() != null)
				{
					message = nestedResponse.get("message").textValue();
				}
				else
				{
					message = nestedResponse.get("error_reason").textValue();
				}

				fail(nestedResponse.get("error").textValue(), message);
				return;
			}

			// Get the item quantity
			if (node.has("total_cart_items"))
			{
				cartItemCount = node.get("total_cart_items").intValue();
			}
			// When both levels carry total_cart_items, the nested value is applied last and wins.
			if (nestedResponse != null && nestedResponse.has("total_cart_items"))
			{
				cartItemCount = nestedResponse.get("total_cart_items").intValue();
			}

			if (node.has("error"))
			{
			}
		}
		catch (Exception e)
		{
			postError(ErrorController.serverError());
			return;
		}

		// Tell everyone we're done
		didUpdate();
	}

	/**
	 * Tell our listeners we're done
	 */
	public void didUpdate()
	{
		if (listeners != null)
		{
			for (WeakReference<CommerceListener> weakListener : listeners)
			{
				CommerceListener listener = weakListener.get();
				if (listener != null)
				{
					// commAction holds the most recently started action. If requests overlap, each
					// result is reported under the latest action.
					listener.didUpdate(commAction);
				}
			}
		}
	}

	/**
	 * Tell our listeners we failed
	 */
	public void fail(String error, String message)
	{
		postError(ErrorController.error(error, message));
	}

	public void postError(BError e)
	{
		if (listeners != null)
		{
			for (WeakReference<CommerceListener> weakListener : listeners)
			{
				CommerceListener listener = weakListener.get();
				if (listener != null)
				{
					listener.didFail(commAction, e);
				}
			}
		}
	}

	/**
	 * The temporary holder of the action
	 */
	private int commAction = ACTION_NONE;
	
	/**
	 * The temporary body of the post
	 */
	private LinkedHashMap<String, String> commPostBody;
	
	private class ApiTask extends AsyncTask
	<
		LinkedHashMap<String, Object>,
		Void,
		String
	> 
	{
		public BError error;
		public String url;
		
		@Override
		protected String doInBackground(LinkedHashMap<String, Object>... params)
		{
			String jsonData = null;
			
			ApiController mApiController = new ApiController(context.get());
			
			if (0 < params.length)
			{
				LinkedHashMap<String, Object> someData = params[0];
				
				if (someData.containsKey(URL_KEY))
				{
					url = (String)someData.get(URL_KEY);
					
					LinkedHashMap<String, String> headers = null;
					if (someData.containsKey(HEADERS_KEY))
					{
						headers = (LinkedHashMap<String, String>) someData.get(HEADERS_KEY);
					}
					
					LinkedHashMap<String, ?> postBody = null;
					if (someData.containsKey(POST_BODY_KEY))
					{
						postBody = (LinkedHashMap<String, ?>) someData.get(POST_BODY_KEY);
					}
										
					// If we have a post body
					if (postBody != null)
					{
						jsonData = mApiController.dataFor(url, headers, postBody, true);
					}
					else
					{
						jsonData = mApiController.dataFor(url, headers, null);
					}

					error = mApiController.error;
				}
			}
			return jsonData;
		}
		
		@Override
		protected void onPostExecute(String json)
		{
			// An error reported by ApiController takes precedence over any body. A null body with
			// no error calls nothing.
			if (error != null)
			{
				postError(error);
			}
			else if (json != null)
			{
				postLoad(json);
			}
		}
		
	}

	boolean invalidGrant;

	@Override
	public void promptMerge(String email, String provider)
	{
		// Doesn't really matter here...
	}

	@Override
	public void promptSignUp()
	{
		// Doesn't really matter here...
	}

	@Override
	public void didLogin()
	{
		// Replays the action stored by setAction once. Each replay checks the token again and can
		// start another refresh if it is still invalid.
		LoginController.getInstance().removeListener(this);
		if (commAction == ACTION_ADD_TO_CART)
		{
			addToCart(commPostBody);
		}
		else if (commAction == ACTION_UPDATE_CART)
		{
			changeCartItem(commPostBody);
		}
		else if (commAction == ACTION_SAVE_ADDRESS)
		{
			saveAddress(commPostBody);
		}
	}

	@Override
	public void didFailLogin(BError error)
	{
		// The refresh failed, so the delayed action is not replayed and its listeners are told.
		LoginController.getInstance().removeListener(this);
		postError(error != null ? error : ErrorController.loginError());
	}

	@Override
	public void didSignup()
	{
		// Nothing here yet
	}

	@Override
	public void didFailSignup(BError error)
	{
		// Nothing here yet
	}

	/**
	 * Delays the action via a request for an accessToken
	 */
	protected void delayAction()
	{
		// Register once before refreshing so that didLogin, fired by this refresh, reaches this
		// controller and replays the stored action.
		LoginController lc = LoginController.getInstance();
		lc.removeListener(this);
		lc.addListener(this);
		lc.refreshToken();
	}

	/**
	 * Stores the action so it can be retried after login
	 * @param action
	 * @param postBody
	 */
	protected void setAction(int action, LinkedHashMap<String, String> postBody)
	{
		commAction = action;
		commPostBody = postBody;
	}

	/**
	 * Shorthand for checking if the access token is valid
	 * @return True if the access token is valid
	 */
	protected boolean isTokenValid()
	{
		return LoginController.getInstance().isTokenValid();
	}

	/**
	 * Generates a request for submitting
	 * @param apiUrl
	 * @param postBody
	 * @return
	 */
	protected LinkedHashMap<String, Object> requestFor(String apiUrl, LinkedHashMap<String, String> postBody)
	{
		LinkedHashMap<String, Object> request = new LinkedHashMap<String, Object>();

		LinkedHashMap<String, String> headerBody = new LinkedHashMap<String, String>();
		// The token is read when the request is built, not when it runs. A token refreshed while
		// the task waits is not used by that task.
		headerBody.put("Authorization", "Bearer " + LoginController.getInstance().accessToken);

		request.put(URL_KEY, apiUrl);
		if (headerBody != null)
		{
			request.put(HEADERS_KEY, headerBody);
		}
		if (postBody != null)
		{
			request.put(POST_BODY_KEY, postBody);
		}

		return request;
	}

}
