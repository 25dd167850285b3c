/*
 * Renders a mixed list of form rows: FormInput objects, FormObject subclasses, plain
 * LinkedHashMaps and CartItems, plus an optional trailing loading row. getCount adds one slot when
 * hasMoreToLoad is set, getItemViewType maps that slot to AdapterHelper's type for null, and
 * getView inflates row_loading for it. Every other row gets a fresh view from FormHelper and a new
 * ViewHolder, then is filled by the branch that matches its item type. The url and objectSelect
 * fields are read during binding: url decides whether cart rows get editable quantity controls,
 * and objectSelect decides which map row's radio button is checked.
 */
package com.mividex.controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.helpers.AdapterHelper;
import com.mividex.helpers.ApiHelper;
import com.mividex.helpers.DeviceHelper;
import com.mividex.helpers.FormHelper;
import com.mividex.helpers.StringHelper;
import com.mividex.models.ApiObject;
import com.mividex.models.CartItem;
import com.mividex.models.FormAction;
import com.mividex.models.FormCheckbox;
import com.mividex.models.FormCreditCard;
import com.mividex.models.FormCreditCardReverify;
import com.mividex.models.FormFile;
import com.mividex.models.FormInput;
import com.mividex.models.FormObject;
import com.mividex.models.FormObjectSelect;
import com.mividex.models.FormProductTagger;
import com.mividex.models.FormRating;
import com.mividex.models.Image;
import com.mividex.models.Order;
import com.mividex.views.BCreditCardReverifyRow;
import com.mividex.views.BCreditCardRow;
import com.mividex.views.StarsView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class FormAdapter extends ArrayAdapter<Object>
{
	private static final String TAG = "FormAdapter";
	/**
	 * When true, getCount reports one row more than the stored items, and that last position is
	 * drawn as the loading row.
	 */
	public boolean hasMoreToLoad = false;
	protected LayoutInflater mLayoutInflater;
	/**
	 * Compared, ignoring case, with the cart/view URL while binding a CartItem row; only on a
	 * match can purchasable items show the plus and minus controls.
	 */
	public String url = null;

	/**
	 * Child views looked up once in getView; any field is null when the inflated layout has no
	 * view with that id.
	 */
	public static class ViewHolder
	{
		TextView titleText;
		TextView detailText;
		ImageView image;
		BCreditCardRow ccView;
		BCreditCardReverifyRow ccReverifyView;
		CheckBox checkBox;
		Object object;
		RadioButton radioButton;
		LinearLayout quantityAdjuster;
		ImageButton quantityMinus;
		ImageButton quantityPlus;
		Button quantityNumber;
		TextView quantityLabel;
		StarsView ratingStars;
	}

	/**
	 * Making this public for pointers ie FormObjectSelect.selected vs
	 * objectSelect.selected
	 * 
	 */
	public FormObjectSelect objectSelect = null;

	/**
	 * The inflater is taken from the given context and is used only for the loading row layout.
	 */
	public FormAdapter(Context context, int resource, ArrayList<Object> items)
	{
		super(context, resource, items);
		
		mLayoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}

	@Override
	public int getCount()
	{
		// Example: with 5 stored items and hasMoreToLoad set, this returns 6, and position 5 is
		// the loading row.
		if (hasMoreToLoad)
		{
			return super.getCount() + 1;
		}
		else
		{
			return super.getCount();
		}
	}

	@Override
	public int getViewTypeCount()
	{
		return AdapterHelper.getFormViewTypeCount();
	}

	@Override
	public int getItemViewType(int position)
	{
		if (position < this.getCount())
		{
			// The loading slot has no stored item, so it is passed as null rather than calling
			// getItem with an index past the stored list.
			if (position == this.getCount() - 1 && hasMoreToLoad)
			{
				return AdapterHelper.getFormViewType(null);
			}

			return AdapterHelper.getFormViewType(getItem(position));
		}

		// Positions at or beyond getCount fall back to type 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A ViewHolder keeps references to children views to avoid
		// unneccessary calls to findViewById() on each row.
		ViewHolder holder = null;

		// Just use a basic loader for right now
		if (hasMoreToLoad && this.getItemViewType(position) == this
				.getViewTypeCount() - 1)
		{

			// Inflate the layout
			convertView = mLayoutInflater.inflate(R.layout.row_loading, parent,
					false);

		}
		else if (position < this.getCount())
		{
			// Use the FormHelper to find the right view
			convertView = FormHelper.getView(this.getContext(), parent,
					getItem(position));

			// The weird logic/cast nonsense
			holder = new ViewHolder();
			holder.titleText = (TextView) convertView
					.findViewById(android.R.id.text1);

			holder.detailText = (TextView) convertView
					.findViewById(android.R.id.text2);

			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.ccView = (BCreditCardRow) convertView
					.findViewById(R.id.cc_row);
			holder.ccReverifyView = (BCreditCardReverifyRow) convertView
					.findViewById(R.id.ccr_row);
			holder.radioButton = (RadioButton) convertView
					.findViewById(R.id.radioButton);
			holder.quantityAdjuster = (LinearLayout) convertView
					.findViewById(R.id.quantityAdjuster);
			holder.quantityLabel = (TextView) convertView
					.findViewById(R.id.quantityLabel);
			holder.quantityNumber = (Button) convertView
					.findViewById(R.id.quantityNumber);
			holder.quantityMinus = (ImageButton) convertView
					.findViewById(R.id.quantityMinus);
			holder.quantityPlus = (ImageButton) convertView
					.findViewById(R.id.quantityPlus);
			holder.checkBox = (CheckBox) convertView
					.findViewById(R.id.checkbox);
			holder.ratingStars = (StarsView)convertView.findViewById(R.id.starsRating);

			convertView.setTag(holder);

			// Any exception while binding, such as a null view or a bad number, is printed in the
			// catch below, and the partly filled view is still returned.
			try
			{

				// Get the object as a LinkedHashMap
				if (this.getItem(position) instanceof FormInput)
				{
					FormInput formInput = (FormInput) getItem(position);
					// FormInput rows bind themselves through updateView, so the holder is not used
					// for them.
					formInput.updateView(convertView);
				}
				else if (this.getItem(position) instanceof FormObject)
				{
					FormObject formObject = (FormObject) getItem(position);

					if (holder.titleText != null)
					{
						holder.titleText.setText(formObject.label);
					}

					if (holder.detailText != null)
					{
						// getSetValue is the default detail; the tagger, rating, order and
						// FormAction branches below may replace or hide it.
						holder.detailText.setText(formObject.getSetValue());
					}

					// If formAction
					if (formObject instanceof FormAction)
					{
						holder.detailText.setVisibility(View.GONE);
					}

					if (formObject instanceof FormProductTagger)
					{
						ArrayList<ApiObject> taggedProducts = ((FormProductTagger) formObject).taggedProducts;

						if (taggedProducts != null)
						{
							// A null or empty list shows the none string, one item shows "1
							// product", and 3 items show "3 products".
							if (taggedProducts.size() == 0)
							{
								holder.detailText.setText(R.string.none);
							}
							else if (taggedProducts.size() == 1)
							{
								holder.detailText.setText("1 product");
							}
							else
							{
								holder.detailText.setText(taggedProducts.size()
										+ " products");
							}
						}
						else
						{
							holder.detailText.setText(R.string.none);
						}
					}

					// If its a credit card set it
					if (formObject instanceof FormCreditCard)
					{
						// Store the card data
						holder.ccView.creditCard = (FormCreditCard) formObject;
					}

					// If its a credit card set it
					if (formObject instanceof FormCreditCardReverify)
					{
						// Store the card data
						holder.ccReverifyView.creditCardReverify = (FormCreditCardReverify) formObject;
					}

					// holder.checkBox and holder.ratingStars are used without null checks, so
					// binding any FormObject row requires the layout to contain both views.
					if (formObject instanceof FormCheckbox)
					{
						holder.checkBox.setVisibility(View.VISIBLE);
						holder.checkBox
								.setChecked(((FormCheckbox) formObject).checked);
					}
					else
					{
						holder.checkBox.setVisibility(View.GONE);
					}

					if (formObject instanceof FormRating)
					{
						holder.ratingStars.setVisibility(View.VISIBLE);
						holder.detailText.setVisibility(View.GONE);
						// The rating is stored as text, so "4.5" shows four and a half stars; a
						// non-numeric value throws NumberFormatException, which is caught below.
						float rating = Float.parseFloat(((FormRating)formObject).value);
						holder.ratingStars.setRating(rating);
					}
					else
					{
						holder.ratingStars.setVisibility(View.GONE);
						// Restores the detail text for non-rating rows while keeping it hidden for
						// FormAction rows.
						holder.detailText.setVisibility(formObject instanceof FormAction ? View.GONE : View.VISIBLE);
					}
					
					if (formObject instanceof Order)
					{
						Order order = (Order)formObject;
						// An Order row shows how long ago it was created as its title and the
						// order number as its detail, replacing the label and set value.
						holder.titleText.setText(StringHelper.getAgo(StringHelper.getDate(order.created)));
						holder.detailText.setText(order.order_number);
					}

					// A FormFile row shows the logged-in user's profile image, or blank_profile
					// when the user has none; every other FormObject row hides the image.
					if (formObject instanceof FormFile)
					{
						// Grab the profile image from our logged in user and set that as the image for the ImageView
						Image profileImage = LoginController.getInstance().user.image;
						if (profileImage == null)
						{
							holder.image.setImageResource(R.drawable.blank_profile);
						}
						else
						{
							// Load a mediumbox
							ApiHelper.setUrlForImageView(profileImage.mediumbox_url, holder.image);
						}

						holder.image.setVisibility(View.VISIBLE);
					}
					else
					{
						holder.image.setVisibility(View.GONE);
					}

				}
				else
				// use the old anonymous classes / linked hash maps
				{
					// Fallback path: title and detail are built from a map or CartItem and then
					// applied to the holder together further down.
					String title = null;
					String detailText = null;
					String isEnabled = null;

					Object object = this.getItem(position);

					if (object instanceof LinkedHashMap)
					{
						@SuppressWarnings("unchecked")
						LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) object;

						// The first non-null value among title, name and full_name becomes the row
						// title.
						if ((String) data.get("title") != null)
						{
							title = (String) data.get("title");
						}
						else if ((String) data.get("name") != null)
						{
							title = (String) data.get("name");
						}
						else if ((String) data.get("full_name") != null)
						{
							title = (String) data.get("full_name");
						}

						if ((String) data.get("detail_text") != null)
						{
							detailText = (String) data.get("detail_text");
						}

						// Card rows need all three fields; for example, mask M, exp_month 3 and
						// exp_year 30 give "M 3/30".
						if ((String) data.get("mask") != null
								&& (String) data.get("exp_month") != null
								&& (String) data.get("exp_year") != null)
						{
							detailText = (String) data.get("mask") + " "
									+ (String) data.get("exp_month") + "/"
									+ (String) data.get("exp_year");
						}

						// Build a multi-line address
						if ((String) data.get("street_address") != null)
						{
							detailText = (String) data.get("street_address");
							if ((String) data.get("extended_address") != null)
							{
								detailText += " \n"
										+ (String) data.get("extended_address");
							}

							if ((String) data.get("locality") != null)
							{
								detailText += " \n"
										+ (String) data.get("locality");
								if ((String) data.get("region") != null)
								{
									detailText += ", "
											+ (String) data.get("region");
								}
								if ((String) data.get("postal_code") != null)
								{
									detailText += " "
											+ (String) data.get("postal_code");
								}
							}

							if ((String) data.get("phone") != null)
							{
								detailText += " \n"
										+ (String) data.get("phone");
							}
						}

						// This is to be able to flag cards that arent
						// supported for flexible payments
						if ((String) data.get("enabled") != null)
						{
							// isEnabled is kept beyond this block because the radio button step
							// below reads it again.
							isEnabled = (String) data.get("enabled");
							if (isEnabled.equalsIgnoreCase("false"))
							{
								detailText = (detailText != null ? detailText + " \n" : "")
										+ "This card may not be used with Flexible Payments.";
							}
						}
					}
					else if (object instanceof CartItem)
					{
						// Cart rows take their title from the variant's full name and their detail
						// from the offer price.
						title = ((CartItem) object).offer.variant.full_name;
						detailText = ((CartItem) object).offer.price;

						// See if we should show the image for this object
						if (holder.image != null)
						{
							holder.image.setVisibility(View.VISIBLE);
							// Tablets load the large image and other devices the medium one.
							if (DeviceHelper.isTablet(this.getContext()))
							{
								ApiHelper.setLargeImageForImageView(object,
										holder.image);
							}
							else
							{
								ApiHelper.setMediumImageForImageView(object,
										holder.image);
							}
						}

						// todo: this is ugly.
						if (url.equalsIgnoreCase(ApiHelper
								.getUrl("cart/view")))
						{
							// Items that cannot be purchased show a read-only quantity label, even
							// in the cart view.
							if (((CartItem) object).offer.not_purchasable)
							{
								holder.quantityLabel
										.setVisibility(View.VISIBLE);
								holder.quantityAdjuster
										.setVisibility(View.GONE);
								holder.quantityLabel.setText("Quantity: "
										+ ((CartItem) object).quantity);

							}
							else
							{
								holder.quantityLabel.setVisibility(View.GONE);
								holder.quantityAdjuster
										.setVisibility(View.VISIBLE);

								if (holder.quantityNumber != null)
								{
									// The CartItem is set as the tag of the number, plus and minus
									// views, so it can be read back from those views with getTag.
									holder.quantityNumber.setTag(object);
									holder.quantityNumber
											.setText(String
													.valueOf(((CartItem) object).quantity));
								}

								if (holder.quantityPlus != null)
								{
									holder.quantityPlus.setTag(object);
								}

								if (holder.quantityMinus != null)
								{
									holder.quantityMinus.setTag(object);
								}
							}
						}
						else
						{
							// Outside the cart view, quantity is always shown as a read-only
							// label.
							holder.quantityLabel.setVisibility(View.VISIBLE);
							holder.quantityAdjuster.setVisibility(View.GONE);

							holder.quantityLabel.setText("Quantity: "
									+ ((CartItem) object).quantity);
						}
					}

					if (holder.titleText != null)
					{
						holder.titleText.setText(title);
					}

					if (holder.detailText != null)
					{
						holder.detailText.setText(detailText);
					}

					// Check if its a radio button
					if (holder.radioButton != null)
					{
						// Unchecked by default. Only a map whose ciphered_id equals
						// objectSelect.selected gets checked.
						holder.radioButton.setChecked(false);

						// If object is selected...
						if (objectSelect != null
								&& object instanceof LinkedHashMap)
						{

							@SuppressWarnings("unchecked")
							LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>) object;

							String cipheredId = (String) data
									.get("ciphered_id");

							// A card flagged enabled=false gets a disabled, non-clickable radio
							// button and stays unchecked whatever is selected. Any other map row
							// is checked only when objectSelect.selected equals its ciphered_id.
							if (isEnabled != null
									&& isEnabled.equalsIgnoreCase("false"))
							{
								// This card isnt elgible for flexible payments
								holder.radioButton.setClickable(false);
								holder.radioButton.setEnabled(false);
							}
							else if (objectSelect.selected.equals(cipheredId))
							{
								holder.radioButton.setChecked(true);
							}
							else
							{
								holder.radioButton.setChecked(false);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// The loading row or the newly built row is returned; convertView comes back unchanged
		// only when position is at or past getCount and it is not the loading row.
		return convertView;
	}

}
