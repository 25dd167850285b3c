/*
 * Shows a server-described form as list rows, lets the user edit rows through dialogs, and posts
 * the collected values back. setup builds the adapter and starts loader 0. The loader either GETs
 * mUrl and turns its "form" JSON into row objects through getResults and parseJsonNode, or, after
 * post() sets isPost, sends getPostBody to mPostEndpoint and then redirects, finishes or stores an
 * error. onLoadFinished appends rows and button rows, and shows errors through the activity. A row
 * click sets activeRow, which the inner listeners and onDateSet later read to update that row.
 */
package com.mividex.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.controllers.ApiController;
import com.mividex.controllers.CommerceController;
import com.mividex.controllers.ErrorController;
import com.mividex.controllers.FormAdapter;
import com.mividex.controllers.LoginController;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.BError;
import com.mividex.helpers.DialogHelper;
import com.mividex.helpers.FormHelper;
import com.mividex.listeners.CreditCardNonceListener;
import com.mividex.listeners.CreditCardReverifyNonceListener;
import com.mividex.misc.BAsyncTaskLoader;
import com.mividex.models.ApiObject;
import com.mividex.models.CartItem;
import com.mividex.models.FormAction;
import com.mividex.models.FormCheckbox;
import com.mividex.models.FormCreditCard;
import com.mividex.models.FormCreditCardReverify;
import com.mividex.models.FormDate;
import com.mividex.models.FormFile;
import com.mividex.models.FormHidden;
import com.mividex.models.FormInput;
import com.mividex.models.FormObjectSelect;
import com.mividex.models.FormProductTagger;
import com.mividex.models.FormRating;
import com.mividex.models.FormSelect;
import com.mividex.models.FormSelectMultiple;
import com.mividex.models.ImageFile;
import com.mividex.models.Order;
import com.mividex.models.OrderSummaryItem;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The fragment is itself the date-set listener, the login listener and the loader callbacks, so
 * dialogs, token refreshes and loads all report back to this one object and its shared fields.
 */
public class BFormFragment extends ListFragment implements BIFragment, DatePickerDialog.OnDateSetListener, LoginController.LoginListener, LoaderManager.LoaderCallbacks<ArrayList<Object>>{

	/**
	 * JSON field names read from the root of the GET response. setFragmentVars reads the endpoint,
	 * label, title and description keys, parseGetResponse reads FORM_KEY, and the flex pay keys
	 * fill the split-pay fields.
	 */
	public static final String FORM_KEY = "form";
	public static final String POST_ENDPOINT_KEY = "post_endpoint";
	public static final String POST_LABEL_KEY = "post_button_label";
	public static final String SKIP_LABEL_KEY = "skip_label";
	public static final String SKIP_ENDPOINT_KEY = "skip_endpoint";
	public static final String FLEX_PAY_LABEL_KEY = "flex_pay_label";
	public static final String FLEX_PAY_ENDPOINT_KEY = "flex_pay_endpoint";
	public static final String TITLE_KEY = "title";
    public static final String ENDPOINT_KEY = "endpoint";
	public static final String DESC_KEY = "description";
	
	/**
	 * Request code passed to startActivityForResult by both camera and album, so the activity's
	 * result handler cannot tell the two apart by code.
	 */
	public static final int ACTIVITY_SELECT_IMAGE = 55130;
	protected static final String TAG = "BFormFragment";
    /**
     * Message code that errorHandler acts on; any other code is ignored.
     */
    protected static final int MSG_SHOW_ERROR = 55161;

    /**
     * Shares mItems with the list so row edits made through mItems show after
     * notifyDataSetChanged; it also holds objectSelect, whose selection is posted.
     */
    protected FormAdapter mAdapter;
    /**
     * Visible rows in list order; the clicked position, minus header views, indexes this list.
     */
    protected ArrayList<Object> mItems;
    /**
     * FormHidden values collected while parsing; they never appear as rows but are written into
     * every post body.
     */
    protected ArrayList<Object> mHiddenItems;
    protected String mUrl;
	protected String mTitle;
	protected String mDesc;
	/**
	 * When non-null, posted under the name of each FormFile row in place of any other value.
	 */
	protected ImageFile mImageFile;
	protected String mPostEndpoint;  
	protected String mPostLabel;
	protected String mSkipEndpoint;
	protected String mSkipLabel;
	protected String mSplitPayEndpoint;
	protected String mSplitPayLabel;
	protected ObjectMapper mMapper = new ObjectMapper();
	protected ImageView mPhotoButton;
	protected Uri imageUri = null;
	/**
	 * Set on the loader thread when the server answers invalid_grant and read in onLoadFinished,
	 * which then forces a logout instead of showing rows.
	 */
	protected boolean invalidGrant = false;
	public DialogInterface.OnClickListener photoListener = null;
	public DialogInterface.OnClickListener inputListener = null;
	public DialogInterface.OnClickListener dateListener = null;
	public DialogInterface.OnClickListener selectListener = null;
	public AdapterView.OnItemClickListener ratingsListener = null;
	public DialogInterface.OnMultiChoiceClickListener multiSelectListener = null;
	/**
	 * Index into mItems of the last clicked row, -1 until a click; the select, input and date
	 * callbacks all write to the row at this index.
	 */
	public int activeRow;
	public int activeRatingIndex = 0;
	/**
	 * Set by every edit callback; post also sets it on the create-profile form when a user or
	 * picked image exists.
	 */
	protected boolean isDirty;
	protected BError error;
	/**
	 * Chooses between posting and fetching in loadInBackground; post() sets it and the post branch
	 * clears it.
	 */
	protected boolean isPost;
	/**
	 * Tells SelectListener whether the open choice dialog is multi-select, so its positive button
	 * is forwarded to multiSelectListener.
	 */
	protected boolean isMulti;
	/**
	 * Detached from the inflated layout in onCreateView and attached as the list header in setup;
	 * setDesc writes into it.
	 */
	protected RelativeLayout formHeader;
	protected ArrayList<Object> ratingsValues;
	
	//Braintree Field Compatibility
	private FormCreditCard mFormCreditCard = null;
	private FormCreditCardReverify mFormCreditCardReverify = null;

    /**
     * Calls a public showError(BError) method on whatever activity hosts the fragment, found by
     * reflection, so no common activity type is needed. getMethod throws when the activity has no
     * such method; that exception, like any failure of the call, is printed and the error is not
     * shown.
     */
    protected Handler errorHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SHOW_ERROR) {
                if (error != null) {
                    try {
                        Activity a = getActivity();
                        Class c = a.getClass();
                        Class[] cArgs = new Class[1];
                        cArgs[0] = BError.class;
                        Method method = c.getMethod("showError", cArgs);
                        if (method != null) {
                            Object[] args = new Object[1];
                            args[0] = error;
                            method.invoke(getActivity(), args);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    /**
     * setRetainInstance keeps this object and its fields across activity recreation. Unknown JSON
     * properties are ignored so form objects may carry fields the model classes do not declare.
     */
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		isDirty = false;
		mMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		photoListener = new PhotoListener();
		activeRow = -1;
	}
	
	/**
	 * Takes the URL from a hosting BFormActivity first; setup may still replace it with a fragment
	 * argument.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getActivity() instanceof BFormActivity) {
			mUrl = ((BFormActivity) getActivity()).url;
		}
		if (mAdapter != null) {
			mAdapter.url = mUrl;
		}
		setup();
	}
	
	/**
	 * The header is pulled out of the inflated layout so setup can add it as a list header; it
	 * gets AbsListView layout params because it becomes a child of the ListView.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.frag_form, container, false);
		formHeader = (RelativeLayout) v.findViewById(R.id.formHeader);
	    v.removeView(formHeader);
	    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
	    formHeader.setLayoutParams(lp);
	    return v;
	}
	
	/**
	 * Builds fresh row lists and a new adapter on every call, so repeated activity creation never
	 * reuses old rows. A fragment argument under BLIST_URL_STRING_KEY wins over the URL taken from
	 * the activity.
	 */
	protected void setup() {
		Bundle args = getArguments();
		if (args != null && args.getString(BLIST_URL_STRING_KEY) != null) {
			mUrl = args.getString(BLIST_URL_STRING_KEY);
		}
		// Dropping and detaching an existing adapter makes the next block always run.
		if (mAdapter != null) {
			mAdapter = null;
			this.setListAdapter(mAdapter);
		}
		if (mAdapter == null) {
			mItems = new ArrayList<Object>();
			mHiddenItems = new ArrayList<Object>();
			mAdapter = new FormAdapter(getActivity(), android.R.layout.simple_list_item_2, mItems);
			mAdapter.url = mUrl;
			mAdapter.hasMoreToLoad = true;
			// The header is added before setListAdapter, so it is in place when the adapter is
			// attached.
			getListView().addHeaderView(formHeader);
			setListAdapter(mAdapter);
		}
		// With an expired token a refresh is started, and didLogin restarts the loader when it
		// succeeds; the load started below then returns null, because parseGetResponse needs a
		// valid token.
		if (!isTokenValid()) {
			LoginController lc = LoginController.getInstance();
			lc.addListener(this);
			lc.refreshToken();
		}
		getLoaderManager().initLoader(0, null, this);
	}
	
	/**
	 * Each click recreates the select, input, multi-select and rating listeners, so a dialog
	 * always starts with no chosen index and no recorded toggles. Which dialog or action opens
	 * depends on the row's class.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position,long id) {
		// Header views count as list positions: with one header, tapping the first form row gives
		// position 1, which becomes index 0 in mItems.
		if (this.getListView().getHeaderViewsCount() > 0) {
			position = position - getListView().getHeaderViewsCount();
		}
		
		if (position >= 0 &&  position < mItems.size()) {
			activeRow = position;
			ratingsListener = new RatingsListener();
			ratingsValues = new ArrayList<Object>();
			ratingsValues.add("5.0");
			ratingsValues.add("4.5");
			ratingsValues.add("4.0");
			ratingsValues.add("3.5");
			ratingsValues.add("3.0");
			ratingsValues.add("2.5");
			ratingsValues.add("2.0");
			ratingsValues.add("1.0");
			selectListener = new SelectListener();
			inputListener = new InputListener();
			multiSelectListener = new MultiSelectListener();
			if (mItems.get(activeRow) instanceof FormFile) {
				// The photo dialog hands its choice to PhotoListener; the row's image view is kept
				// in mPhotoButton.
				DialogFragment df = DialogHelper.photoDialog(photoListener);
		        df.show(getFragmentManager(), "SHARING_DIALOG");
		        mPhotoButton = (ImageView) v.findViewById(R.id.image);
			}else if (mItems.get(activeRow) instanceof FormAction) {
				FormHelper.formAction(getActivity(),(FormAction)mItems.get(activeRow));
			}else if (mItems.get(activeRow) instanceof Order) {
				// Opens the order's own form endpoint in a new form activity; this fragment stays
				// as it is.
				Order o = (Order)mItems.get(activeRow);
				String orderEndpoint = ApiHelper.getUrlPrefix() + "order/" + o.ciphered_id;
				Intent i = new Intent(getActivity(),BFormActivity.class);
				Bundle b = new Bundle();
			    b.putString(BFormActivity.FORM_URL, orderEndpoint);
			    i.putExtras(b);
			    getActivity().startActivity(i);
			}else if(mItems.get(activeRow) instanceof FormCreditCard ) {
                // credit card rows have no click action
			} else if (mItems.get(activeRow) instanceof FormRating) {
				// The rating row's index is stored separately because RatingsListener reads
				// activeRatingIndex instead of activeRow.
				this.activeRatingIndex = this.activeRow;
				BListView ratingsView = new BListView(getActivity().getBaseContext(),R.layout.row_rating);
				ratingsView.setItems(ratingsValues);
				ratingsView.setOnItemClickListener(ratingsListener);
				DialogFragment df = DialogHelper.customViewDialogFor("Rating",ratingsView,null);
				df.show(getFragmentManager(),"OK_CANCEL_DIALOG");
			}else if (mItems.get(activeRow) instanceof FormCheckbox) {
				Log.d(TAG,"TODO: FormCheckbox click");
				// The model takes the inverse of the view's current state, and the view is then
				// flipped to match; with no checkbox view in the row, the model stays unchanged.
				FormCheckbox f = (FormCheckbox) mItems.get(activeRow);
				CheckBox c = (CheckBox)v.findViewById(R.id.checkbox);
				if (c != null) {
					f.checked = !c.isChecked();
					c.setChecked(!c.isChecked());

				} 
				mAdapter.notifyDataSetChanged();
			}else if (mItems.get(activeRow) instanceof FormSelect ||  mItems.get(activeRow) instanceof FormSelectMultiple) {
				// Both select kinds use the same dialog helper; isMulti picks which listener
				// applies the choice and is read again by SelectListener.
				isMulti = mItems.get(activeRow) instanceof FormSelectMultiple;
				if (isMulti) {
					FormSelectMultiple f = (FormSelectMultiple) mItems.get(activeRow);
					DialogFragment df = DialogHelper.alertChoiceDialogFor(f.label, f.getValues(),
							f.getSelectedIndex(),f.getSetValues(),selectListener, multiSelectListener, isMulti);
					df.show(getFragmentManager(),"OK_CANCEL_DIALOG");
				}else{
					FormSelect f = (FormSelect) mItems.get(activeRow);
					DialogFragment df = DialogHelper.alertChoiceDialogFor(f.label, f.getValues(),
							f.getSelectedIndex(),f.getSetValues(),selectListener, multiSelectListener, isMulti);
					df.show(getFragmentManager(),"OK_CANCEL_DIALOG");
				}
			}else if (mItems.get(activeRow) instanceof FormDate) {
				FormDate f = (FormDate) mItems.get(activeRow);

			    // Month is taken 0-based from Calendar and raised by one, so January 0 becomes 1,
			    // matching the 1-based month that onDateSet stores. A stored value replaces all
			    // three defaults with its parsed parts.
			    final Calendar c = Calendar.getInstance();
			    int y = c.get(Calendar.YEAR);
			    y = y - 13; //default to thirteen years ago
			    int m = c.get(Calendar.MONTH);
			    m++;
			    int d = c.get(Calendar.DAY_OF_MONTH);
			    if (f.value != null) {
			    	f.parseValue();
			    	y = f.year;
			    	m = f.month;
			    	d = f.day;
			    }
			    DialogFragment df = DialogHelper.dateDialogFor(y, m, d, this);
			    df.show(getFragmentManager(),"DATE_PICKER_DIALOG");
			}else if (mItems.get(activeRow) instanceof LinkedHashMap) {
				@SuppressWarnings("unchecked")
				LinkedHashMap<String, Object> row = (LinkedHashMap<String, Object>) mItems.get(activeRow);
				if (row.containsKey("type")) {
					String type = (String) row.get("type");
					if (type.equalsIgnoreCase("paymentmethod") || type.equalsIgnoreCase("address")) {
						String cid = (String)row.get("ciphered_id");
						RadioButton r = (RadioButton)v.findViewById(R.id.radioButton);
						if (r != null) {
							r.setChecked(true);
						}
						if (mAdapter.objectSelect != null) {
							mAdapter.objectSelect.selected = cid;
							mAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Opens the skip endpoint as a new form whose result comes back to the activity; with no skip
	 * endpoint the activity just closes.
	 */
	public void skip() {
		if (mSkipEndpoint != null) {
			Intent i = new Intent(getActivity(),BFormActivity.class);
			i.putExtra(BFormActivity.FORM_URL,ApiHelper.addUrlPrefix(mSkipEndpoint));
            getActivity().startActivityForResult(i, BFormActivity.FORM_ACTIVITY_RESULT);
		}else{
			getActivity().finish();
		}
	}
	
	/**
	 * Same flow as skip, using the split-pay endpoint.
	 */
	public void splitPaySelected() {
		if (mSplitPayEndpoint != null) {
			Intent i = new Intent(getActivity(),BFormActivity.class);
			i.putExtra(BFormActivity.FORM_URL,ApiHelper.addUrlPrefix(mSplitPayEndpoint));
            getActivity().startActivityForResult(i, BFormActivity.FORM_ACTIVITY_RESULT);
		}else{
			getActivity().finish();
		}
	}
	
	/**
	 * No post endpoint means there is nothing to submit, so the activity closes. An empty row list
	 * returns before the progress dialog is shown. Otherwise loader 0 runs again with isPost set,
	 * so its background work sends the post body.
	 */
	public void post() {
		if (mPostEndpoint == null) {
			getActivity().finish();
		}else {
			if (mUrl.equals(ApiHelper.getUrl("wizard/create-profile"))) {
				if ((LoginController.getInstance().user != null && LoginController.getInstance().user.image != null) || mImageFile != null) {
					isDirty = true;
				}
			}
			if (mItems == null || mItems.isEmpty()) {
				return;
			}
			DialogFragment df = DialogHelper.indeterminateDialog(null, "Updating...");
	        df.show(getFragmentManager(), "INDETERMINATE_DIALOG");
	        isPost = true;
			// With an expired token the load is left to didLogin, which starts it once the token
			// is refreshed.
			if (!isTokenValid()) {
				LoginController lc = LoginController.getInstance();
				lc.addListener(this);
				lc.refreshToken();
				return;
			}
			// A post deferred for the token refresh keeps isPost set, so the load that didLogin
			// restarts posts the form.
			Loader<ArrayList<Object>> l = getLoaderManager().getLoader(0);
			if(l == null){
				getLoaderManager().initLoader(0,null,this);	
			}else{
				getLoaderManager().restartLoader(0,null,this);
			}
		}
	}
	
	/**
	 * Writes the selected object id first, then hidden values, then row values in list order; a
	 * later put with the same name overwrites an earlier one. Hidden values come before rows so a
	 * card row can read braintree_client_token from the map. Runs on the loader thread, from
	 * parsePostResponse.
	 */
	protected LinkedHashMap<String, Object> getPostBody() {
		LinkedHashMap<String,Object> postBody = new LinkedHashMap<String,Object>();
		if (mAdapter.objectSelect != null) {
			postBody.put("ciphered_id", mAdapter.objectSelect.selected);
		}
		for (Object o : mHiddenItems) {
			if (o instanceof FormHidden) {
				FormHidden h = (FormHidden) o;
				postBody.put(h.name, h.value);
			}
		}
		for (Object o : mItems) {
			// A FormFile row with no picked image goes on to the later type checks.
			if (o instanceof FormFile && mImageFile != null) {
				FormFile f = (FormFile) o;
				postBody.put(f.name, mImageFile);
			} else if (o instanceof FormInput) {
				FormInput fi = (FormInput)o;
				// A text row writes its own entries into the map.
				fi.updatePostBody(postBody);
			}else if (o instanceof FormRating) {
				FormRating f = (FormRating) o;
				postBody.put(f.name, f.value);
			}else if (o instanceof FormCheckbox) {
				FormCheckbox f = (FormCheckbox) o;
				// Booleans are posted as the strings "true" or "false".
				postBody.put(f.name, String.valueOf(f.checked));
			}else if (o instanceof FormDate) {
				FormDate f = (FormDate) o;
				// An unset date is left out of the body.
				if (f.value != null) {
					postBody.put(f.name, f.value);
				}
			} else if (o instanceof FormCreditCard) {
				// If the token is missing or rejected, newInstance throws, braintreeFragment stays
				// null and the card row adds nothing.
				String braintreeClientToken = (String) postBody.get("braintree_client_token");
				BraintreeFragment braintreeFragment = null;
				try {
				    braintreeFragment = BraintreeFragment.newInstance(getActivity(), braintreeClientToken);
					
				} catch (InvalidArgumentException e) {
				    // There was an issue with your authorization string.
				}
				if (braintreeFragment != null) {
					FormCreditCard cc = ((FormCreditCard) o);
					cc.setPostBody(postBody);

					mFormCreditCard = cc;

					CreditCardNonceListener nonceListener = new CreditCardNonceListener(cc);

					braintreeFragment.addListener(nonceListener);

					Card.tokenize(braintreeFragment, cc.getCardBuilder());

					// Stops once the map holds payment_method_nonce or after 500 waits of 10 ms,
					// when current reaches 5000; after a timeout the body is posted without a
					// nonce.
					int current = 0;
					int limit = 5000;
					while (!postBody.containsKey("payment_method_nonce")) {
						try {
							// Waits on the map that the nonce listener fills under the same lock.
							synchronized (postBody) {
								postBody.wait(10);
							}
						} catch (InterruptedException e) {
						}
						current += 10;
						if (current == limit)
							break;
					}

					braintreeFragment.removeListener(nonceListener);

					mFormCreditCard = null;
				}
			} else if (o instanceof FormCreditCardReverify) {
				// Same token and nonce wait as the card row above, but with the reverify row and
				// its own nonce listener.
				String braintreeClientToken = (String) postBody.get("braintree_client_token");
				BraintreeFragment braintreeFragment = null;
				try {
					braintreeFragment = BraintreeFragment.newInstance(getActivity(), braintreeClientToken);

				} catch (InvalidArgumentException e) {
					// There was an issue with your authorization string.
				}
				if (braintreeFragment != null) {
					FormCreditCardReverify ccr = ((FormCreditCardReverify) o);
					ccr.setPostBody(postBody);

					mFormCreditCardReverify = ccr;

					CreditCardReverifyNonceListener nonceListener = new CreditCardReverifyNonceListener(ccr);

					braintreeFragment.addListener(nonceListener);

					Card.tokenize(braintreeFragment, ccr.getCardBuilder());

					int current = 0;
					int limit = 5000;
					while (!postBody.containsKey("payment_method_nonce")) {
						try {
							// Waits on the map that the nonce listener fills under the same lock.
							synchronized (postBody) {
								postBody.wait(10);
							}
						} catch (InterruptedException e) {
						}
						current += 10;
						if (current == limit)
							break;
					}

					braintreeFragment.removeListener(nonceListener);

					mFormCreditCardReverify = null;
				}
			}else if (o instanceof FormSelectMultiple) {
				// Each value is a list whose first item is the posted string and whose last item
				// is the selected flag; two- and three-item lists are both read. For
				// [["a",true],["b",false],["c",true]] the joined value is "a,c"; with nothing
				// selected the name is left out.
				FormSelectMultiple s = (FormSelectMultiple) o;
				String joined = "";
				for (Object v : s.values) {
					if (v instanceof ArrayList<?>) {
						ArrayList<Object> a = (ArrayList<Object>) v;
						if (a != null && a.size() == 2 && a.get(0) != null && a.get(0) instanceof String &&
								a.get(0) != null &&  a.get(1) instanceof Boolean && ((Boolean)a.get(1)).booleanValue()) {
							joined += (String) a.get(0) + ",";
						}
						if (a != null && a.size() == 3 && a.get(0) != null && a.get(0) instanceof String &&
								a.get(0) != null &&  a.get(2) instanceof Boolean && ((Boolean)a.get(2)).booleanValue()) {
							joined += (String) a.get(0) + ",";
						}
					}
				}
				if (joined.length() > 0) {
					if (joined.charAt(joined.length()-1) == ',') joined = joined.substring(0, joined.length()-1);
					postBody.put(s.name, joined);
				}
			} else if (o instanceof FormSelect) {
				FormSelect s = (FormSelect) o;
				// The last selected entry wins; when none is selected the name is left out.
				for (Object v : s.values) {
					if (v instanceof ArrayList<?>) {
						ArrayList<Object> a = (ArrayList<Object>) v;
						if (a != null && a.size() == 2 && a.get(0) != null && a.get(0) instanceof String &&
								a.get(0) != null &&  a.get(1) instanceof Boolean && ((Boolean)a.get(1)).booleanValue()) {
							postBody.put(s.name, a.get(0));
						}
						if (a != null && a.size() == 3 && a.get(0) != null && a.get(0) instanceof String &&
								a.get(0) != null &&  a.get(2) instanceof Boolean && ((Boolean)a.get(2)).booleanValue()) {
							postBody.put(s.name, a.get(0));
						}
					}
				}
			}
		}
		return postBody;
	}
	
	/**
	 * One instance handles both item taps and the buttons of a choice dialog.
	 */
	class SelectListener implements DialogInterface.OnClickListener {
		int chosenIndex = -2;

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// chosenIndex = -2, the negative button's value, means no item chosen yet. An item tap
			// stores its index, which only takes effect on the positive button.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (isMulti) {
					// For a multi-select dialog the positive press is forwarded with
					// BUTTON_POSITIVE, so MultiSelectListener applies its recorded toggles.
					multiSelectListener.onClick(dialog, which, false);
				} else {
					if (chosenIndex != -2) {
						FormSelect f = (FormSelect) mItems.get(activeRow);
						f.select(chosenIndex);
						isDirty = true;
						mAdapter.notifyDataSetChanged();
					}
					chosenIndex = -2;
				}
			} else if (which != DialogInterface.BUTTON_NEGATIVE) {
				chosenIndex = which;
			}
		}
	}
	
	/**
	 * Index 0 starts the camera and index 1 the album picker; any other index does nothing.
	 */
	class PhotoListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
			case 0:
				camera();
				break;
			case 1:
				album();
				break;
			}
		}
	}
	
	/**
	 * The tapped position indexes ratingsValues, so position 2 stores "4.0" and position 7 stores
	 * "1.0". The dialog is then dismissed through the tag it was shown under.
	 */
	class RatingsListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Log.d(TAG,"ratings: " + position + ", parent: " + parent + ", parent.getParent: " + parent.getParent() );
			Object o = mItems.get(activeRatingIndex);
			if (o instanceof FormRating) {
				FormRating f = (FormRating) o;
				f.value = (String) ratingsValues.get(position);
				mAdapter.notifyDataSetChanged();
			}
			Fragment f = getFragmentManager().findFragmentByTag("OK_CANCEL_DIALOG");
			if (f != null) {
				Log.d(TAG,"fragment: " + f);
				if (f instanceof DialogFragment) {
					((DialogFragment) f).dismiss();
				}
			}
		}
	}
	
	class DateListener implements DatePickerDialog.OnDateSetListener {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			
		}
	}
	
	/**
	 * Every tap records its index, whether it checks or unchecks, and the positive button toggles
	 * each recorded index once. Taps on 1, 3, 1 toggle item 1 twice, which leaves it unchanged,
	 * and item 3 once.
	 */
	class MultiSelectListener  implements DialogInterface.OnMultiChoiceClickListener {
		ArrayList<Integer> toggles = new ArrayList<Integer>();
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				FormSelect f;
				for (Integer t : toggles) {
					f = (FormSelect) mItems.get(activeRow);
					f.toggle(t.intValue());
				}
				isDirty = true;
				mAdapter.notifyDataSetChanged();
			} else if (which != DialogInterface.BUTTON_NEGATIVE) {
				toggles.add(Integer.valueOf(which));
			}
		}
	}
	
	/**
	 * The row at activeRow must be a FormInput; the text comes from the dialog's editText view on
	 * the positive button only.
	 */
	class InputListener  implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE && dialog instanceof Dialog) {
				Dialog d = (Dialog)dialog;
				EditText t = (EditText)d.findViewById(R.id.editText);
				if (t != null && t.getText() != null) {
					FormInput f = (FormInput)mItems.get(activeRow);
                    f.value = t.getText().toString();
					isDirty = true;
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Runs just before a server-requested redirect; empty here.
	 */
	protected void beforeEndpointRedirect() {
	}

	/**
	 * Runs after a successful reply, or a reply that has no endpoint, success or error field; the
	 * default closes the activity.
	 */
	protected void afterParsePost(JsonNode root) {
		getActivity().finish();
	}

	/**
	 * The loader's background work fills the loader's own error field, which onLoadFinished reads
	 * through the loader.
	 */
	@Override
	public Loader<ArrayList<Object>> onCreateLoader(int id, Bundle args) {
		BAsyncTaskLoader<ArrayList<Object>> loader =   new BAsyncTaskLoader<ArrayList<Object>>(getActivity()) {

			private ArrayList<Object> parsePostResponse() {
				ApiController api = new ApiController(getActivity());
				LinkedHashMap<String,String> headerBody = new LinkedHashMap<String,String>();
				// The bearer token is sent only when mPostEndpoint begins with the API prefix.
				if (mPostEndpoint.indexOf(ApiHelper.getUrlPrefix()) == 0 ) {
					headerBody.put("Authorization", "Bearer " + LoginController.getInstance().accessToken);
				}
				String response = api.dataFor(ApiHelper.addUrlPrefix(mPostEndpoint),headerBody,getPostBody());
				FragmentManager fm = getFragmentManager();
				// The progress dialog is removed from the background thread with
				// commitAllowingStateLoss; onLoadFinished also removes it.
				if (fm.findFragmentByTag("INDETERMINATE_DIALOG") != null ) {
					fm.
					beginTransaction().
					remove(fm.findFragmentByTag("INDETERMINATE_DIALOG")).
					commitAllowingStateLoss();
				}

				try {
					JsonNode root = mMapper.readTree(response);
					// invalid_grant is checked first; otherwise a reply with an endpoint redirects
					// even when it also reports success.
					if (root.get("error") != null && root.get("error").textValue().equalsIgnoreCase("invalid_grant")) {
						invalidGrant = true;
					}else {
						if (root.has("total_cart_items")) {
							CommerceController.getInstance(getContext()).setCartItemCount(root.get("total_cart_items").intValue());
						}
						if (root.has("endpoint")) {
							beforeEndpointRedirect();
							String endpoint = root.get("endpoint").textValue();
							Intent i = new Intent(getActivity(),BFormActivity.class);
							i.putExtra(BFormActivity.FORM_URL,ApiHelper.addUrlPrefix(endpoint));

							// Request code FORM_ACTIVITY_RESULT is shared by skip, split pay and this server
							// redirect.
							getActivity().startActivityForResult(i, BFormActivity.FORM_ACTIVITY_RESULT);
						}else if (root.has("success") && root.has("response")) {
							if (mUrl.equals(ApiHelper.getUrl("wizard/create-profile"))) {
								LoginController.getInstance(getActivity().getBaseContext()).postTask(ApiHelper.getUrl("account/token"), response);
							}
							afterParsePost(root);
						}else if (root.has("error")) {
							// stored in the loader's error field, read in onLoadFinished
							if (root.has("message") || root.has("error_reason")) {
								// A non-null message is preferred; otherwise error_reason is used.
								String message = root.has("message") && root.get("message").textValue() != null ? root.get("message").textValue() : root.get("error_reason").textValue();
								error =  ErrorController.error(root.get("error").textValue(),message);
							}else{
								error =  ErrorController.genericError();
							}
						} else {
							afterParsePost(root);
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
					// No answer, or one that can't be read: the user is told.
					error = api.error != null ? api.error : ErrorController.serverError();
				}

                // A post never returns rows, so onLoadFinished leaves the list as it is.
                return null;
			}
			
			// Returns null when the token is invalid, mUrl is null or the server answers
			// invalid_grant. A parse failure or a reply without a form gives an empty list, which
			// onLoadFinished treats as already present.
			private ArrayList<Object> parseGetResponse() {
				ArrayList<Object> list = null;
				ArrayList<Object> results = new ArrayList<Object>();
				if (isTokenValid() && mUrl != null) {
					ApiController api = new ApiController(getActivity());
					LinkedHashMap<String,String> headerBody = new LinkedHashMap<String,String>();
					headerBody.put("Authorization", "Bearer " + LoginController.getInstance().accessToken);
					String response = api.dataFor(mUrl,headerBody,null);
					try {
						JsonNode root = mMapper.readTree(response);
						if (root != null && root.get("error") != null && root.get("error").textValue().equalsIgnoreCase("invalid_grant")) {
							invalidGrant = true;
							return list;
						}else {
							setFragmentVars(root, getContext());
							if (root.get(FORM_KEY) != null) {
								JsonNode form = root.get(FORM_KEY);
								results = getResults(form);
							}
                        }
					}catch (JsonProcessingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch(Exception e) {
						e.printStackTrace();
					}
					list = results;
				}
				return list;
			}

			@Override
			public ArrayList<Object> loadInBackground() {
				// Cleared on each load so onLoadFinished only sees this load's grant state, title
				// and description.
				invalidGrant = false;
				mTitle = null; mDesc = null;
				if (isPost && mPostEndpoint != null) {
					// One submit posts once; a later load fetches the form.
					isPost = false;
					return parsePostResponse();
				}else {
					return parseGetResponse();
				}
			}
		};
		return loader;
	}

	/**
	 * Post and skip endpoints are reset on every response, but their labels change only when the
	 * endpoint is present. With neither endpoint the post label becomes the close string, so the
	 * only button closes the form. The split-pay fields are only overwritten when present.
	 */
	protected void setFragmentVars(JsonNode root, Context context) {
		mPostEndpoint = null;
		if (root.get(POST_ENDPOINT_KEY) != null && !root.get(POST_ENDPOINT_KEY).isNull()) {
			mPostEndpoint = root.get(POST_ENDPOINT_KEY).textValue();
			mPostLabel = root.get(POST_LABEL_KEY).textValue();
		}

		mSkipEndpoint = null;
		if (root.get(SKIP_ENDPOINT_KEY) != null && !root.get(SKIP_ENDPOINT_KEY).isNull()) {
			mSkipEndpoint = root.get(SKIP_ENDPOINT_KEY).textValue();
			mSkipLabel = root.get(SKIP_LABEL_KEY).textValue();
		}

		if (mPostEndpoint == null && mSkipEndpoint == null) {
			mPostLabel = context.getString(R.string.close);
		}

		if (root.get(TITLE_KEY) != null) {
			mTitle = root.get(TITLE_KEY).textValue();
		}


		if (root.get(DESC_KEY) != null) {
			mDesc = root.get(DESC_KEY).textValue();
		}


		if (root.get(FLEX_PAY_ENDPOINT_KEY) != null && !root.get(FLEX_PAY_ENDPOINT_KEY).isNull()) {
			mSplitPayEndpoint = root.get(FLEX_PAY_ENDPOINT_KEY).textValue();
			mSplitPayLabel = root.get(FLEX_PAY_LABEL_KEY).textValue();
		}
	}

	/**
	 * Expects an array: nested arrays are flattened into rows in order, and top-level objects need
	 * a "type" field. For [[a,b],{text},{object_select}] the rows are a, b, the text row, then the
	 * select's own values.
	 */
	protected ArrayList<Object> getResults(JsonNode form) {
		ArrayList<Object> results = new ArrayList<Object>();
		if (form.isArray()) {
			Iterator<JsonNode> i = form.elements();
			while (i.hasNext()) {
				JsonNode next = i.next();
				if (next.isArray()) {
					int k = 0;
					JsonNode nn = next.get(k);
					while (nn != null) {
						Object o = parseJsonNode(nn);
						if (o != null) {
							results.add(o);
						}
						nn = next.get(++k);
					}
				}else {
					if (next != null && next.get("type") != null) {
						Object o = parseJsonNode(next);
						if (o != null) {
							if (o instanceof FormObjectSelect) {
								FormObjectSelect f = (FormObjectSelect) o;
								// Only the last top-level non-array item decides objectSelect. Any
								// plain item parsed after an object_select sets it back to null,
								// and its selection is then no longer posted.
								mAdapter.objectSelect = f;
								results.addAll(mAdapter.objectSelect.values);
							}else{
								mAdapter.objectSelect = null;
								results.add(o);
							}

						}
					}
				}
			}
		}
		return results;
	}
	
	/**
	 * The "type" field picks the model class; FormAction, CartItem, Order and OrderSummaryItem are
	 * matched by their class's simple name, and "file" and "image" both map to FormFile. Hidden
	 * fields return null and go to mHiddenItems unless an equal one is there. Any other object
	 * becomes a plain map, and a mapping failure returns null, so that row is skipped.
	 */
	protected Object parseJsonNode(JsonNode n) {
		Object o = null;
		String type = n.get("type").textValue();
		try {
			if (type.equals("select")) {
				o = mMapper.readValue(n.toString(), FormSelect.class);
			}else if (type.equals("object_select")) {
				o = mMapper.readValue(n.toString(), FormObjectSelect.class);
			}else if (type.equals("checkbox")) {
				o = mMapper.readValue(n.toString(), FormCheckbox.class);
			}else if (type.equals("rating_stars")) {
				o = mMapper.readValue(n.toString(), FormRating.class);
			}else if (type.equals("credit_card")) {
				o = mMapper.readValue(n.toString(), FormCreditCard.class);
			}else if (type.equals("credit_card_reverify")) {
				o = mMapper.readValue(n.toString(), FormCreditCardReverify.class);
			}else if (type.equals(FormAction.class.getSimpleName())) {
				o = mMapper.readValue(n.toString(), FormAction.class);
			}else if (type.equals(CartItem.class.getSimpleName())) {
				o = mMapper.readValue(n.toString(), CartItem.class);
			}else if (type.equals("text")) {
				o = mMapper.readValue(n.toString(), FormInput.class);
			}else if (type.equals("select_multiple")) {
				o = mMapper.readValue(n.toString(), FormSelectMultiple.class);
			}else if (type.equals("date")) {
				o = mMapper.readValue(n.toString(), FormDate.class);
			}else if (type.equals("file")) {
				o = mMapper.readValue(n.toString(), FormFile.class);
			}else if(type.equals("image")) {
				o = mMapper.readValue(n.toString(), FormFile.class);
			}else if(type.equals("product_select")) {
                o = mMapper.readValue(n.toString(), FormProductTagger.class);
            }else if(type.equals(Order.class.getSimpleName())) {
                o = mMapper.readValue(n.toString(), Order.class);
            }else if(type.equals(OrderSummaryItem.class.getSimpleName())) {
                o = mMapper.readValue(n.toString(), OrderSummaryItem.class);
            }else if (type.equals("hidden")) {
				Object h = mMapper.readValue(n.toString(), FormHidden.class);
				if (!mHiddenItems.contains(h)) {
					mHiddenItems.add(h);
				}
			}else if (n.isObject()) {
				o = mMapper.readValue(n.toString(), LinkedHashMap.class);
			}
		}catch (Exception e) {
		}
		return o;
	}
	
	/**
	 * On invalid_grant the user is logged out and nothing else is shown. An error is posted to
	 * errorHandler, so it is shown after this call returns.
	 */
	@Override
	public void onLoadFinished(Loader<ArrayList<Object>> loader, ArrayList<Object> result) {
		if (getFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG") != null ) {
			try {
				getFragmentManager().
				beginTransaction().
				remove(getFragmentManager().findFragmentByTag("INDETERMINATE_DIALOG")).
				commitAllowingStateLoss();
			} catch (Exception e) {
			}
		}
		if (invalidGrant) {
			LoginController.getInstance(getActivity()).forceLogout();
		}else {
            BError err = ((BAsyncTaskLoader<ArrayList<Object>>) loader).error;
			if (err != null) {
				this.error = err;
	            errorHandler.sendEmptyMessage(MSG_SHOW_ERROR);
			}
			mAdapter.hasMoreToLoad = false;
			if (result != null ) {
				// If every result row is already present, nothing is appended and no buttons are
				// added. An empty list is always contained, so an empty form gets no buttons; a
				// null post result leaves the list untouched.
				if (!mItems.containsAll(result)) {
					mItems.addAll(result);
					onFormParsed();
				}
				if (mTitle != null) {
					setTitle(mTitle);
				}
				setDesc(mDesc);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Button rows are plain maps, placed after the form rows; the primary button is always added,
	 * and the split-pay and secondary buttons only when their labels are set.
	 */
	protected void onFormParsed() {
		{
			LinkedHashMap<String, Object> submitButton = new LinkedHashMap<String, Object>();
			submitButton.put("type", "PrimaryButton");
			submitButton.put("title", mPostLabel);
			submitButton.put("ciphered_id", "submit-button");
			mItems.add(submitButton);
		}

		if (mSplitPayLabel != null) {
			LinkedHashMap<String, Object> splitPayButton = new LinkedHashMap<String, Object>();
			splitPayButton.put("type", "SplitPayButton");
			splitPayButton.put("title", mSplitPayLabel);
			splitPayButton.put("ciphered_id", "split-pay-button");
			mItems.add(splitPayButton);
		}

		if (mSkipLabel != null) {
			LinkedHashMap<String, Object> secondaryButton = new LinkedHashMap<String, Object>();
			secondaryButton.put("type", "SecondaryButton");
			secondaryButton.put("title", mSkipLabel);
			secondaryButton.put("ciphered_id", "secondary-button");
			mItems.add(secondaryButton);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<Object>> loader) {
	
	}
	
	/**
	 * Asks the shared login controller; every load and post checks this before using the access
	 * token.
	 */
	protected boolean isTokenValid() {
		LoginController lc = LoginController.getInstance();
		boolean valid = lc.isTokenValid();
		return valid;
	}
	
	@Override
	public void didLogin() {
		// Reloads once with the refreshed token, so the fragment stops listening. The loader is
		// restarted if one exists, otherwise created.
		LoginController.getInstance().removeListener(this);
		Loader<ArrayList<Object>> l = getLoaderManager().getLoader(0);
		if(l == null){
			getLoaderManager().initLoader(0,null,this);	
		}else{
			getLoaderManager().restartLoader(0,null,this);
		}
	
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A refresh that never came must not reach a fragment that is gone.
		LoginController.getInstance().removeListener(this);
	}
	
	@Override
	public void promptMerge(String mergeEmail, String grantType) {
		
	}
	
	@Override
	public void promptSignUp() {
		
	}
	
	@Override
	public void didFailLogin(BError error) {
		
	}
	
	public void signUpViaFb() {
		
	}
	
	@Override
	public void didSignup() {
		
	}
	
	@Override
	public void didFailSignup(BError error) {

	}
	
	/**
	 * Inserts an empty media entry to get a URI for the camera to write the photo into; the URI is
	 * kept in imageUri. The result goes to the activity, not to this fragment.
	 */
	public void camera() {
		String fileName = "lumivue_tmp.jpg";
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, fileName);
		values.put(MediaStore.Images.Media.DESCRIPTION, "Lumivue Photo Upload");
		imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		i.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		getActivity().startActivityForResult(i,ACTIVITY_SELECT_IMAGE);
	}
	
	/**
	 * The picked image comes back to the activity with the same request code as the camera.
	 */
	public void album() {
		 Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		 getActivity().startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
	}
	
	/**
	 * The list-interface methods below do nothing or return null here; rows live in mItems.
	 */
	@Override
	public void addItems(ArrayList<ApiObject> a) {
	
	}
	
	@Override
	public ArrayList<ApiObject> getItems() {
		return null;
	}
	
	@Override
	public ArrayList<ApiObject> getSelectedItems() {
		return null;
	}
	
	@Override
	public void setIsTagging(boolean b) {
	
	}

	@Override
	public void setUrl(String url) {
		
	}
	
	@Override
	public String getUrl() {
		return null;
	}

	
	/**
	 * DatePicker months are 0-based, so the month is raised by one: a January pick of 0 is stored
	 * as 1, matching the month used when the dialog opened.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		((FormDate) mItems.get(activeRow)).setValue(year,monthOfYear+1,dayOfMonth);
		isDirty = true;
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * The title is shown only when the host is a BFormActivity.
	 */
	public void setTitle(String t) {
		mTitle = t;
		if (getActivity() instanceof BFormActivity) {
			((BFormActivity)getActivity()).setTitle(mTitle);
		}
	}
	
	/**
	 * A null description hides the header text and a non-null one shows it.
	 */
	public void setDesc(String d) {
		mDesc = d;
		if (formHeader != null) {
			TextView t = (TextView) formHeader.findViewById(R.id.desc);
			if (mDesc != null) {
				if (t.getVisibility() == View.GONE) {
					t.setVisibility(View.VISIBLE);
				}
				t.setText(mDesc);
			}else{
				if (t.getVisibility() == View.VISIBLE) {
					t.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Clearing both lists lets the next result pass the containsAll check in onLoadFinished and
	 * keeps hidden values from piling up; the loader then fetches the form again.
	 */
	@Override
	public void reload() {
		mItems.clear();
		mHiddenItems.clear();
		mAdapter.hasMoreToLoad = true;
		Loader<ArrayList<Object>> l = getLoaderManager().getLoader(0);
		if(l == null){
			getLoaderManager().initLoader(0,null,this);	
		}else{
			getLoaderManager().restartLoader(0,null,this);
		}
	}
}
