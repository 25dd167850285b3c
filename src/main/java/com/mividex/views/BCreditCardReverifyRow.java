package com.mividex.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mividex.R;
import com.mividex.models.FormCreditCardReverify;

/**
 * The security code row of a form that reverifies a saved card (row_form_ccr). FormAdapter sets
 * creditCardReverify after inflating the row, and the typed code goes straight into it.
 */
public class BCreditCardReverifyRow extends LinearLayout {
	private static final String TAG = "BCreditCardReverifyRow";

	public FormCreditCardReverify creditCardReverify;

	private EditText mSecurityCode;

	public BCreditCardReverifyRow(Context context) {
		super(context);
	}

	public BCreditCardReverifyRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mSecurityCode = (EditText) findViewById(R.id.ccSecurityCode);
		mSecurityCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// An empty field is left unset (null), as the card's updatePostBody expects.
				if (creditCardReverify != null) {
					creditCardReverify.ccSecurityCode = s.length() > 0 ? s.toString() : null;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	/**
	 * FormAdapter inflates a new row on every getView, so a row shows the code already typed.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (creditCardReverify != null) {
			mSecurityCode.setText(creditCardReverify.ccSecurityCode);
		}
	}
}
