package com.mividex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.R;

/**
 * Login form. The hosting activity must be a UserPanelActivity: the login and Google+ buttons cast
 * to it, and the layout's other buttons call its onSignup, onFb and onLogoClick.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = "LoginFragment";

    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes. Only the views are rebuilt in onCreateView.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.userpanel_login, container, false);

        final EditText username = (EditText) root.findViewById(R.id.emailField);
        final EditText password = (EditText) root.findViewById(R.id.passwordField);
        final Button loginButton = (Button) root.findViewById(R.id.loginButton);

        // Any editor action on the password field, such as Enter or Done, submits exactly as
        // tapping the login button would.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports its key down and its key up: only the down submits.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    loginButton.performClick();
                }
                return true; // Consume
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserPanelActivity) getActivity()).doLogin(username.getText().toString(), password.getText().toString());
            }
        });

        Button gPlusButton = (Button) root.findViewById(R.id.gPlusButton);
        gPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserPanelActivity) getActivity()).doGPlusLogin();
            }
        });

        return root;
    }
}
