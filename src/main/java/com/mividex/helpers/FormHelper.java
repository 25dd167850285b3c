/*
 * Maps form row models to row layouts and turns form actions into navigation. getView inflates a
 * layout chosen by the runtime type of the row object, and for maps parsed from API data by their
 * "type" entry. formAction dispatches on an action's view_type to open the endpoint in another
 * app, sign out, show the current user, or start the list or form activity with the action's
 * endpoint.
 */
package com.mividex.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mividex.R;
import com.mividex.controllers.LoginController;
import com.mividex.models.CartItem;
import com.mividex.models.FormAction;
import com.mividex.models.FormCreditCard;
import com.mividex.models.FormCreditCardReverify;
import com.mividex.models.FormInput;
import com.mividex.models.FormSelect;
import com.mividex.models.OrderSummaryItem;
import com.mividex.views.BFormActivity;
import com.mividex.views.BFragmentActivity;

import java.util.LinkedHashMap;

public class FormHelper {
	
	private static final String TAG = "FormHelper";
	
	/* FROM API */
	public static final String ACTION_VIEW_TYPE_ACTION = "action";
	public static final String ACTION_VIEW_TYPE_DETAIL = "detail";
	public static final String ACTION_VIEW_TYPE_FORM = "form";
	public static final String ACTION_VIEW_TYPE_LIST = "list";
	public static final String ACTION_VIEW_TYPE_WEBVIEW = "webview";
	
	/**
	 * Endpoint value that, together with the "action" view type, forces a logout.
	 */
	public static final String ACTION_SIGN_OUT = "sign_out";

	public FormHelper() {
		
	}
	
	/* VIEW */
	public static View getView(Context c, ViewGroup parent, Object f) {
		LayoutInflater layoutInflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = null;
		
		if (f instanceof CartItem) {
			view = layoutInflater.inflate(R.layout.row_form_cart_item, parent, false);
		} else if (f instanceof OrderSummaryItem) {
			view = layoutInflater.inflate(R.layout.row_form_lr, parent, false);
		} else if (f instanceof LinkedHashMap<?, ?>) {
			// The "type" entry is matched ignoring case, and a missing or unrecognized type falls
			// through to row_form, e.g. type "label" gets row_form_lr while type "Banner" gets
			// row_form.
			LinkedHashMap<String, Object> l = (LinkedHashMap<String, Object>) f;
			
			if (l.containsKey("type")) {
				String type = l.get("type").toString();
				
				if (type.equalsIgnoreCase("Label")) {
					return layoutInflater.inflate(R.layout.row_form_lr, parent, false);
				} else if (type.equalsIgnoreCase("Paragraph")) {
					return layoutInflater.inflate(R.layout.row_form_p, parent, false);
				} else if (type.equalsIgnoreCase("PaymentMethod")) {
					return layoutInflater.inflate(R.layout.row_form_selectable, parent, false);
				} else if (type.equalsIgnoreCase("Address")) {
					return layoutInflater.inflate(R.layout.row_form_selectable, parent, false);
				} else if (type.equalsIgnoreCase("PrimaryButton")) {
					return layoutInflater.inflate(R.layout.row_form_primary_button, parent, false);
				} else if (type.equalsIgnoreCase("SecondaryButton")) {
					return layoutInflater.inflate(R.layout.row_form_secondary_button, parent, false);
				} else if (type.equalsIgnoreCase("SplitPayButton")) {
					return layoutInflater.inflate(R.layout.row_form_splitpay_button, parent, false);
				}
			}
			
			view = layoutInflater.inflate(R.layout.row_form, parent, false);
		} else if (f instanceof FormAction) {
			return layoutInflater.inflate(R.layout.row_form_lr, parent, false);
		} else if (f instanceof FormCreditCard) {
			return layoutInflater.inflate(R.layout.row_form_cc, parent, false);
		} else if (f instanceof FormCreditCardReverify) {
			return layoutInflater.inflate(R.layout.row_form_ccr, parent, false);
		} else if (f instanceof FormInput) {
			// Multiline inputs get their own layout.
			if (((FormInput) f).multiline) {
				return layoutInflater.inflate(R.layout.row_form_input_multiline, parent, false);
			} else {
				return layoutInflater.inflate(R.layout.row_form_input, parent, false);
			}
			
		} else if (f instanceof FormSelect) {
			return layoutInflater.inflate(R.layout.row_form_select, parent, false);
		} else {
			view = layoutInflater.inflate(R.layout.row_form, parent, false);
		}
		
		return view;
	}
	
	/* ACTION */
	public static void formAction(Context c, FormAction action) {
		// At most one branch runs, and a view_type matching none of the constants does nothing.
		if (action.view_type.equalsIgnoreCase(FormHelper.ACTION_VIEW_TYPE_WEBVIEW)) {
			// Hands the endpoint URI to whichever app handles ACTION_VIEW for it.
			Intent i = new Intent("android.intent.action.VIEW", Uri.parse(action.endpoint));
			c.startActivity(i);
			return;
		} else if (action.view_type.equalsIgnoreCase(FormHelper.ACTION_VIEW_TYPE_ACTION)) {
			// Other endpoints under the action type are ignored.
			if (action.endpoint.equalsIgnoreCase(FormHelper.ACTION_SIGN_OUT)) {
				LoginController.getInstance(c).forceLogout();
			}
		} else if (action.view_type.equalsIgnoreCase(FormHelper.ACTION_VIEW_TYPE_DETAIL)) {
			Log.d(TAG, "TODO: launch detail view for " + action.endpoint);
			
			// Only endpoints containing "user/me" are handled; they open the signed-in user's
			// detail view by its ciphered id.
			if (action.endpoint.indexOf("user/me") >= 0) {
				//User detail
				try {
					// Any exception from the user lookup or from building the intent is caught,
					// leaving the action without effect; a null intent is skipped as well.
					Intent i = ApiHelper.getIntentForTypeAndId(Intent.ACTION_VIEW, "User", LoginController.getInstance(c).user.ciphered_id);
					
					if (i != null) {
						c.startActivity(i);
					}
				} catch (Exception e) {
					
				}
			}
		} else if (action.view_type.equalsIgnoreCase(FormHelper.ACTION_VIEW_TYPE_LIST)) {
			//Launch list view in a new activity
			
			Intent i = new Intent(c, BFragmentActivity.class);
			// The endpoint is passed under the "URL_KEY" extra, so the receiving activity has to
			// read that exact key.
			Bundle b = new Bundle();
			
			//Init the list with the endpoint
			b.putString("URL_KEY", action.endpoint);
			
			i.putExtras(b);
			c.startActivity(i);
		} else if (action.view_type.equalsIgnoreCase(FormHelper.ACTION_VIEW_TYPE_FORM)) {
			//Launch form view in a new activity
			
			Intent i = new Intent(c, BFormActivity.class);
			// The form URL goes under the fully qualified key string, which has to match the key
			// BFormActivity reads.
			Bundle b = new Bundle();
			
			//Init the form with the endpoint
			b.putString("com.mividex.views.BFormActivity.FORM_URL", action.endpoint);
			
			i.putExtras(b);
			c.startActivity(i);
		}
	}
}
