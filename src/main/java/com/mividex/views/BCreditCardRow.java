package com.mividex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mividex.R;
import com.mividex.models.FormCreditCard;

/**
 * The credit card row of a form (row_form_cc). FormAdapter sets creditCard after inflating the
 * row, and what the user types goes straight into its fields.
 */
public class BCreditCardRow extends LinearLayout {
	private static final String TAG = "BCreditCardRow";

	public FormCreditCard creditCard;

	private EditText mNumber;
	private EditText mExpMonth;
	private EditText mExpYear;
	private EditText mSecurityCode;

	public BCreditCardRow(Context context) {
		super(context);
	}

	public BCreditCardRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mNumber = (EditText) findViewById(R.id.ccNumber);
		mExpMonth = (EditText) findViewById(R.id.ccExpMonth);
		mExpYear = (EditText) findViewById(R.id.ccExpYear);
		mSecurityCode = (EditText) findViewById(R.id.ccSecurityCode);
		mNumber.addTextChangedListener(new FieldWatcher(R.id.ccNumber));
		mExpMonth.addTextChangedListener(new FieldWatcher(R.id.ccExpMonth));
		mExpYear.addTextChangedListener(new FieldWatcher(R.id.ccExpYear));
		mSecurityCode.addTextChangedListener(new FieldWatcher(R.id.ccSecurityCode));
	}

	/**
	 * FormAdapter inflates a new row on every getView, so a row shows what the card already holds.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (creditCard != null) {
			mNumber.setText(creditCard.ccNumber);
			mExpMonth.setText(creditCard.ccExpMonth);
			mExpYear.setText(creditCard.ccExpYear);
			mSecurityCode.setText(creditCard.ccSecurityCode);
		}
	}

	private class FieldWatcher implements TextWatcher {
		private int field;

		public FieldWatcher(int field) {
			this.field = field;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (creditCard == null) {
				return;
			}
			// An empty field is left unset (null), as the card's updatePostBody expects.
			String value = s.length() > 0 ? s.toString() : null;
			switch (field) {
			case R.id.ccNumber:
				creditCard.ccNumber = value;
				break;
			case R.id.ccExpMonth:
				creditCard.ccExpMonth = value;
				break;
			case R.id.ccExpYear:
				creditCard.ccExpYear = value;
				break;
			case R.id.ccSecurityCode:
				creditCard.ccSecurityCode = value;
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
