/*
 * Builds the app's dialogs as support-library DialogFragments through static factory methods. Most
 * factories funnel into AlertDialogFragment.newInstance. That method puts plain values (title,
 * message, items, selection, flags) in the arguments Bundle and keeps listeners and any custom
 * view in instance fields. onCreateDialog later reads both back to choose between a choice list, a
 * plain list or buttons. Progress and date dialogs have their own fragment classes, and every
 * fragment calls setRetainInstance(true) so the field-held listeners and views stay with the same
 * instance when the activity is recreated.
 */
package com.mividex.helpers;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.mividex.R;
import com.mividex.models.ApiObject;

import java.util.Calendar;

public class DialogHelper {
	
	private static final String TAG = null;
	
	public interface DialogListener {
		
		public void doPositiveClick();
		public void doNegativeClick();
	}

	public static final String ERROR_DIALOG = "ERROR_DIALOG";
	public static final String INDETERMINATE_DIALOG = "INDETERMINATE_DIALOG";
	public static final String OK_CANCEL_DIALOG = "OK_CANCEL_DIALOG";
	public static final String SHARING_DIALOG = "SHARING_DIALOG";
	public static final String DATE_PICKER_DIALOG = "DATE_PICKER_DIALOG";
	/**
	 * Row labels for the sharing dialog; the index passed to the click listener is the position in
	 * this array, so reordering the entries changes what each index means to callers.
	 */
	public static final CharSequence[] SHARING_ITEMS = {"Share on Google+", 
														"Post to Facebook", 
														"Share on Twitter", 
														"Email",
														"View on Web" };
	/**
	 * Index 0 is the camera row and index 1 the album row in the listener callback.
	 */
	public static final CharSequence[] PHOTO_ITEMS = {"From Camera",
													  "From Album"};
	/**
	 * The clicked index is one less than the quantity shown, e.g. index 2 is "3".
	 */
	public static final CharSequence[] QUANTITY_ITEMS = {"1",
														 "2",
														 "3",
														 "4",
														 "5",};
	
	public DialogHelper() {
		
	}
	
	/**
	 * Resolves string resource ids to text before delegating to the String overload. A title of -1
	 * means no title, leaving newTitle null so the dialog shows none; the message id has to name
	 * an existing resource for getString to succeed.
	 */
	public static DialogFragment alertDialogFor(Context c, int title, int message) {
		String newTitle = null;
		
		if (title != -1) {
			newTitle = c.getResources().getString(title);
		}
		
		String newMessage = c.getResources().getString(message);
		
		if (newMessage == null) {
			newMessage = c.getResources().getString(R.string.error_req_generic);
		}
		
		return DialogHelper.alertDialogFor(newTitle, newMessage);
	}
	
	/**
	 * Show a generic title + message alert dialog.
	 * @param title
	 * @param message
	 * @return 
	 */
	
	public static DialogFragment alertDialogFor(String title, String message) {
		// With no listener, onCreateDialog adds a single OK button that only closes the dialog.
		return AlertDialogFragment.newInstance(title, message);
	}
	
	public static DialogFragment alertDialogFor(String title, String message, DialogInterface.OnClickListener callBack) {
		// A non-null callBack gets both OK and Cancel buttons; the listener tells them apart by
		// its which argument (BUTTON_POSITIVE or BUTTON_NEGATIVE).
		return AlertDialogFragment.newInstance(title, message,
				null, null, -1, null, callBack, null, false, false, false);
	}
	
	/**
	 * Input alert dialog with the default input type.
	 * @param c
	 * @param title
	 * @param message
	 * @param value
	 * @param hint
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment alertInputDialogFor(Context c, String title, String message, 
			String value, String hint, DialogInterface.OnClickListener callBack) {
		
		// The "default" type makes the overload below keep the layout's own input type.
		return alertInputDialogFor(c, title, message, value, hint, "default", callBack);
	}
	
	/**
	 * Input alert dialog.
	 * @param c
	 * @param title
	 * @param message
	 * @param value
	 * @param hint
	 * @param type
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment alertInputDialogFor(Context c, String title, String message, 
			String value, String hint, String type, DialogInterface.OnClickListener callBack) {
		
		// Inflated without a parent, because the fragment later hands it to the AlertDialog
		// builder; its EditText with id editText also makes onCreateDialog raise the soft
		// keyboard.
		LayoutInflater factory = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = factory.inflate(R.layout.dialog_input, null);
		EditText editText = (EditText) v.findViewById(R.id.editText);
		
		if (value != null) {
			editText.setText(value);
			// Places the caret after the preset text, e.g. value "abc" puts it at index 3, so
			// typing appends.
			editText.setSelection(value.length(), value.length());
		}
		
		// Null or "default" in any case keeps the layout's input type; other names go through
		// KeyboardHelper, which turns unknown names into a number keyboard.
		if (type != null && !type.equalsIgnoreCase("default")) {
			editText.setRawInputType(KeyboardHelper.inputTypeFor(type));
		}
		
		editText.setHint(hint);
		
		// The callback receives only the dialog and the button pressed, not the typed text.
		return AlertDialogFragment.newInstance(title, message, v,
				null, -1, null, callBack, null, false, false, false);
	}
	
	/**
	 * Generic alert dialog using an existing view passed in.  you can stylize the dialog's views 
	 * if you'd like and pass it in.
	 * @param title
	 * @param message
	 * @param customView
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment alertViewDialogFor(String title, String message, View customView,
			DialogInterface.OnClickListener callBack) {
		// Same button rules as the message-only dialogs; the view is detached from its parent in
		// onDestroyView so it can be reused after recreation.
		return AlertDialogFragment.newInstance(title, message, customView,
				null, -1, null, callBack, null, false, false, false);
	}
	
	/**
	 * Generic alert dialog using a CharSequence[] of items to choose from.
	 * @param title
	 * @param items
	 * @param selectedIndex
	 * @param checkSelectedItems
	 * @param callBack
	 * @param multiChoiceCallBack
	 * @param isMultiChoice
	 * @return DialogFragment
	 */
	
	public static DialogFragment alertChoiceDialogFor(String title, CharSequence[] items, int selectedIndex, 
			boolean[] checkSelectedItems, DialogInterface.OnClickListener callBack, 
			DialogInterface.OnMultiChoiceClickListener multiChoiceCallBack, Boolean isMultiChoice) {
		// choice is true, so the items show as radio buttons or checkboxes followed by OK/Cancel.
		// selectedIndex picks the checked radio row (-1 for none). For multi choice,
		// checkSelectedItems marks the rows and the multi-choice listener gets each toggle, while
		// OK/Cancel still go to callBack.
		return AlertDialogFragment.newInstance(title, null, null,
				items, selectedIndex, checkSelectedItems, callBack, multiChoiceCallBack, true, isMultiChoice, false);
	}
	
	/**
	 * Show a customized alert dialog for sharing an object.
	 * @param apiObject
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment sharingDialogFor(ApiObject apiObject, DialogInterface.OnClickListener callBack) {
		// A plain item list: tapping a row calls callBack with its index into SHARING_ITEMS and
		// closes the dialog; no buttons are added.
		return AlertDialogFragment.newInstance("Share", null, null,
				SHARING_ITEMS, -1, null, callBack, null, false, false, false);
	}
	
	/**
	 * Show a customized alert dialog for selecting quantity.
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment quantityDialogFor(DialogInterface.OnClickListener callBack) {
		// Plain list of QUANTITY_ITEMS, so the chosen index arrives in callBack and the dialog
		// closes.
		return AlertDialogFragment.newInstance("Quantity", null, null,
				QUANTITY_ITEMS, -1, null, callBack, null, false, false, false);
	}

	/**
	 * Show a customized alert dialog with a custom view.
	 * @param title
	 * @param customView
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment customViewDialogFor(String title, View customView, DialogInterface.OnClickListener callBack) {
		// noButtons is true and there are no items, so the dialog shows only the title and the
		// view; the view has to supply its own controls.
		return AlertDialogFragment.newInstance(title, null, customView, null, -1, 
				null, callBack, null, false, false, true);
	}
	
	/**
	 * Show a customized alert dialog with a custom view.
	 * @param customView
	 * @return 
	 */
	
	public static DialogFragment customViewDialogFor(View customView) {
		// Same layout as above with a fixed title and no listener.
		return AlertDialogFragment.newInstance("Add to Cart", null, customView, null, -1, 
				null, null, null, false, false, true);
	}
	
	/**
	 * Show a customized date picking dialog with a default date passed in.
	 * @param year
	 * @param month
	 * @param day
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment dateDialogFor(int year, int month, int day, 
			DatePickerDialog.OnDateSetListener callBack) {
		// Takes a 1-based month and converts it to the 0-based month that Calendar and
		// DatePickerDialog use, e.g. month 3 becomes 2.
		return DateDialogFragment.newInstance(year, month - 1, day, callBack);
	}
	
	/**
	 * Show a customized alert dialog for camera/album
	 * @param callBack
	 * @return 
	 */
	
	public static DialogFragment photoDialog(DialogInterface.OnClickListener callBack) {
		return AlertDialogFragment.newInstance("Add a Photo", null, null,
				PHOTO_ITEMS, -1, null, callBack, null, false, false, false);
	}
	
	/**
	 * Show an indeterminate progress dialog with a message & title.
	 * @param title
	 * @param message
	 * @return 
	 */
	
	public static DialogFragment indeterminateDialog(String title, String message) {
		// Non-cancelable spinner dialog; the caller has to dismiss the returned fragment when the
		// work ends.
		return IndeterminateDialogFragment.newInstance(title, message);
	}
	
	/**
	 * The Message Dialog
	 */
	
	public static class AlertDialogFragment extends DialogFragment {
		
		private static final String TAG = "AlertDialogFragment";
		/**
		 * Listeners and the custom view cannot go into a Bundle, so they live in fields set by
		 * newInstance and are kept only through the retained instance.
		 */
		DialogInterface.OnClickListener clickListener = null;
		DialogInterface.OnMultiChoiceClickListener multiChoiceClickListener = null;
		View customView = null;
		
		public static AlertDialogFragment newInstance(String title, String message) {
			
			return AlertDialogFragment.newInstance(title, message, null, null, -1, null, 
					null, null, false, false, false);
		}
		
		/**
		 * choice selects radio/checkbox lists over a plain list, and isMultiChoice selects
		 * checkboxes. noButtons suppresses buttons only when there are no items.
		 */
		public static AlertDialogFragment newInstance(String title, String message, View cv,
				CharSequence[] items, int selectedIndex, boolean[] selectedItems, 
				DialogInterface.OnClickListener callBack, 
				DialogInterface.OnMultiChoiceClickListener multiChoiceCallBack, Boolean choice, 
				Boolean isMultiChoice, Boolean noButtons) {
			
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);
			args.putCharSequenceArray("items", items);
			args.putBooleanArray("multiSelectedItems", selectedItems);
			args.putBoolean("choice", choice);
			args.putBoolean("noButtons", noButtons);
			args.putBoolean("multiChoice", isMultiChoice);
			args.putInt("selectedIndex", selectedIndex);
			
			frag.clickListener = callBack;
			frag.multiChoiceClickListener = multiChoiceCallBack;
			frag.customView = cv;
			
			frag.setArguments(args);
			
			return frag;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this instance, with its field-held listeners and view, across configuration
			// changes.
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {

			// super.onDestroyView dismisses the dialog. Clearing the dismiss listener first keeps
			// that dismissal from reaching the fragment, so a retained fragment is not removed on
			// rotation.
			if (getDialog() != null && getRetainInstance()) {
				getDialog().setOnDismissListener(null);
			}

			// The same customView is handed to the new dialog after recreation, and a view that
			// still has a parent cannot be added again, so it is detached here.
			if (customView != null) {
				((ViewGroup) customView.getParent()).removeView(customView);
			}
			
			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");
			
			CharSequence[] items = getArguments().getCharSequenceArray("items");
			boolean[] selectedItems = getArguments().getBooleanArray("multiSelectedItems");
			// These keys always exist because every factory path goes through newInstance, which
			// writes all of them.
			int selectedItem = getArguments().getInt("selectedIndex");
			Boolean choice = getArguments().getBoolean("choice");
			Boolean noButtons = getArguments().getBoolean("noButtons");
			Boolean isMultiChoice = getArguments().getBoolean("multiChoice");
			boolean hasInput = false;
			
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);
			
			// A custom view containing an editText child is treated as an input dialog, so the
			// keyboard is raised further down.
			if (customView != null) {
				b.setView(customView);
				
				EditText t = (EditText) customView.findViewById(R.id.editText);
				
				if (t != null) {
					hasInput = true;
				}
				
			}

			// Items take priority: when present, noButtons is ignored and buttons are added only
			// for choice lists.
			if (items != null) {
				//Includes passed in items
				if (choice) {
					
					if (isMultiChoice) {
						for (boolean selected : selectedItems) {
						}
						
						b.setMultiChoiceItems(items, selectedItems, multiChoiceClickListener);
					} else {
						// Tapping a radio row calls clickListener with the row index but leaves
						// the dialog open; OK/Cancel then arrive as
						// BUTTON_POSITIVE/BUTTON_NEGATIVE.
						b.setSingleChoiceItems(items, selectedItem, clickListener);
					}
					
					//buttons only available for choice
					b.setPositiveButton(R.string.dialog_ok, clickListener);
					b.setNegativeButton(R.string.dialog_cancel, clickListener);
				} else {
					// A plain list closes on tap and passes the row index to clickListener.
					b.setItems(items, clickListener);
				}
				
			} else if (!noButtons && clickListener != null){
				//Includes OK/Cancel
				b.setPositiveButton(R.string.dialog_ok, clickListener);
				b.setNegativeButton(R.string.dialog_cancel, clickListener);
			} else if (!noButtons) {
				// Without a listener, a lone OK button with a no-op handler still closes the
				// dialog.
				b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
			}
			
			AlertDialog a = b.create();
			
			if (hasInput) {
				// Set on the created dialog's window before it is shown, so the keyboard opens
				// together with the dialog.
				a.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}

			return a;
		}
    }
	
	/**
	 * An indeterminate progress dialog
	 */
	
	public static class ListFragmentDialogFragment extends DialogFragment {

		/**
		 * Produces the same non-cancelable spinner dialog as IndeterminateDialogFragment from a
		 * title and message kept in its arguments.
		 */
		public static ListFragmentDialogFragment newInstance(String title, String message) {
			ListFragmentDialogFragment frag = new ListFragmentDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);

			frag.setArguments(args);
			// setCancelable(false) on the fragment blocks back-press and outside-touch dismissal;
			// onCreateDialog also sets the dialog's own flag.
			frag.setCancelable(false);

			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {

			if (getDialog() != null && getRetainInstance()) {
				getDialog().setOnDismissListener(null);
			}

			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");

			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			return dialog;
		}
    }
	
	/**
	 * The Indeterminate Dialog
	 */
	
	public static class IndeterminateDialogFragment extends DialogFragment {

		/**
		 * Title and message go in the arguments, so they are read back in onCreateDialog; the
		 * caller must dismiss the fragment itself.
		 */
		public static IndeterminateDialogFragment newInstance(String title, String message) {
			IndeterminateDialogFragment frag = new IndeterminateDialogFragment();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putString("message", message);

			frag.setArguments(args);
			frag.setCancelable(false);

			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {

			if (getDialog() != null && getRetainInstance()) {
				getDialog().setOnDismissListener(null);
			}

			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String title = getArguments().getString("title");
			String message = getArguments().getString("message");

			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);

			return dialog;
		}
    }
	
	/**
	 * The Datepicker Dialog
	 */
	
	public static class DateDialogFragment extends DialogFragment {

		/**
		 * The callback and date are fields rather than Bundle arguments, so they persist only
		 * through the retained instance; month is 0-based.
		 */
		DatePickerDialog.OnDateSetListener callBack;
		int year = -1;
		int month = -1;
		int day = -1;

		/**
		 * Defaults the picker to the current date from the device calendar.
		 */
		public static DateDialogFragment newInstance(DatePickerDialog.OnDateSetListener callBack) {
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			DateDialogFragment frag = new DateDialogFragment();

			frag.callBack = callBack;
			frag.year = year;
			frag.month = month;
			frag.day = day;

			return frag;
		}
		
		/**
		 * Expects a 0-based month; dateDialogFor converts from 1-based before calling this.
		 */
		public static DateDialogFragment newInstance(int year, int month, int day, DatePickerDialog.OnDateSetListener callBack) {

			DateDialogFragment frag = new DateDialogFragment();

			frag.callBack = callBack;
			frag.year = year;
			frag.month = month;
			frag.day = day;

			return frag;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		@Override
		public void onDestroyView() {

			if (getDialog() != null && getRetainInstance()) {
				getDialog().setOnDismissListener(null);
			}

			super.onDestroyView();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			
			// When the user sets a date, the picker calls callBack with a 0-based month.
			return new DatePickerDialog(getActivity(), callBack, year, month, day);
		}
    }

}
