/*
 * Text form element bound to an EditText. updateView fills the field with the current value, shows
 * the label as the hint, and picks an input type from keyboard unless it is "default". It also
 * copies every edit back into value, which updatePostBody then puts under name.
 */
package com.mividex.models;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.mividex.helpers.KeyboardHelper;

import java.util.LinkedHashMap;

public class FormInput extends FormObject {
	private static final long serialVersionUID = 155249L;
	public static final String TYPE = "text";
	public String keyboard;
	public boolean multiline;
	
	@Override
	public String getSetValue(){
		return (value != null ? value : "");
	}
	
	/**
	 * Skipped while value is null, so a field that was never set or edited adds no key.
	 */
	public void updatePostBody(LinkedHashMap<String, Object> postBody) {
		if (this.value != null) {
			postBody.put(name, this.value);
		}
	}

	private final static String TAG = "text";
	
	public void updateView(View view) {
	    EditText et = (EditText) view.findViewById(android.R.id.text2);
	    et.setText(getSetValue());
	    et.setHint(this.label);
	    
	    if (keyboard != null && !keyboard.equalsIgnoreCase("default")){
	        et.setRawInputType(KeyboardHelper.inputTypeFor(keyboard));
	    }
	    
	    et.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, so value tracks the field text, including an empty string
                // when the field is cleared.
                FormInput.this.value = s.toString(); 
            }
        });
	}
}
