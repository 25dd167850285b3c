/*
 * Builds the sign-up form shown inside UserPanelActivity. The email field is prefilled from the
 * EMAIL_KEY argument, and the terms disclaimer is rendered from HTML with clickable links. Both
 * buttons hand off to the host: signup calls doSignup with the typed email and password, and
 * cancel calls onLogin. The casts mean the fragment only works when its activity is a
 * UserPanelActivity.
 */
package com.mividex.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.R;

public class SignUpFragment extends Fragment {
    private static final String TAG = "SignUpFragment";
    public static final String EMAIL_KEY = "EMAIL";


    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives activity recreation, but onCreateView still runs again
        // and rebuilds the views.
        setRetainInstance(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        String email = "";
        Bundle args;

        // The email stays empty when there are no arguments.
        if ((args = getArguments()) != null)
        {
            email = args.getString(SignUpFragment.EMAIL_KEY);
        }


        View root = inflater.inflate(R.layout.userpanel_signup, container, false);



        TextView tv = (TextView) root.findViewById(R.id.disclaimer);
        // Html.fromHtml turns the string's markup into styled text, and LinkMovementMethod makes
        // its links respond to taps.
        tv.setText(Html.fromHtml(getResources().getString(R.string.join_tos)));
        tv.setMovementMethod(LinkMovementMethod.getInstance());

        final EditText username = (EditText) root.findViewById(R.id.emailField);
        username.setText(email);
        final EditText password = (EditText) root.findViewById(R.id.passwordField);
        final Button signupButton = (Button) root.findViewById(R.id.signupButton);

        // The keyboard action on the password field submits by clicking signupButton, so both
        // paths run one handler; event is null when the action comes from the soft keyboard.
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter reports its key down and its key up: only the down submits.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    signupButton.performClick();
                }
                return true; // Consume
            }
        });

        Button cancelButton = (Button) root.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserPanelActivity) getActivity()).onLogin(v);
            }
        });

        // Field values are read at click time and passed on unchanged; no checks happen here.
        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserPanelActivity) getActivity()).doSignup(username.getText().toString(), password.getText().toString());
            }
        });



        return root;


    }
}
