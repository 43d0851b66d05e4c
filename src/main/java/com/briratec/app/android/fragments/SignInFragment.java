/*
 * Shows the sign-in form and, when the sign-in button is tapped, passes the typed email and
 * password to the host activity as they are, with no validation here. It also turns the
 * forgot-password text into a tappable HTML link whose target comes from a string resource. The
 * host activity must implement OnSignInPressed.
 */
package com.briratec.app.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.R;

/**
 * Fragment displays UI that receives username/password entries for SignIn
 */
public class SignInFragment extends Fragment {
    public static final String FRAGMENT_TAG = "SignInFragment";

    public interface OnSignInPressed {
        // Caller must implement this to accept the two entries from this fragment
        void onSignInPressed(String email, String pwd);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.signin,  container, false);

        Typeface fontOpenSansRegular = Typeface.createFromAsset(
                getActivity().getAssets(),
                "fonts/OpenSans-Regular.ttf");

        final EditText emailField = (EditText) view.findViewById(R.id.email_field);
        emailField.setTypeface(fontOpenSansRegular);
        final EditText passwordField = (EditText) view.findViewById(R.id.password_field);
        passwordField.setTypeface(fontOpenSansRegular);

        // SignIn button
        final View signinBtn = view.findViewById(R.id.signin_button);
        // The activity is cast at click time, so a host that does not implement OnSignInPressed
        // fails with ClassCastException only on the first tap.
        signinBtn.setOnClickListener(new View.OnClickListener() {
           @Override
               public void onClick(View arg0) {
               // Call the listener and pass back the email/pwd information
               ((OnSignInPressed )getActivity()).onSignInPressed(
                       emailField.getText().toString(), passwordField.getText().toString());
           }
        });

        TextView forgotPasswordLink = (TextView) view.findViewById(R.id.forgot_password);
        forgotPasswordLink.setClickable(true);
        // LinkMovementMethod makes the anchor inside the text respond to taps; without it the link
        // would render but not open.
        forgotPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        String link = getString(R.string.forgot_password_url);
        String forgotPassword = getString(R.string.LOGIN_FORGET_PASSWORD);
        // The spaces inside the anchor pad the visible link text on both sides.
        String text = "<a href='" + link + "'> " + forgotPassword + " </a>";
        forgotPasswordLink.setText(Html.fromHtml(text));

        return view;
    }
}
