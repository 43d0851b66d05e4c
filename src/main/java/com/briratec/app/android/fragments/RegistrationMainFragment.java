/*
 * Shows the first registration screen with three buttons and reports the tapped one to the host
 * activity as a RegistrationSignInActivity.RegistrationPath: Facebook sign-in, email sign-in, or
 * new-user registration. The fragment keeps no state and does nothing beyond forwarding that
 * choice, so the activity decides what each path leads to.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briratec.app.android.R;
import com.briratec.app.android.RegistrationSignInActivity;

public class RegistrationMainFragment extends Fragment {

    // Interfaces
    public interface OnRegistrationSelectedListener {
        /**
         * Implemented by the host activity; called once per tap with the path that the tapped
         * button stands for.
         */
        public void onRegistrationSelected(RegistrationSignInActivity.RegistrationPath registrationPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast throws ClassCastException at view creation if the host activity does not
        // implement the listener, before any button can be tapped.
        final OnRegistrationSelectedListener activityListener
            = (OnRegistrationSelectedListener) getActivity();

        View registrationMainView = inflater.inflate(R.layout.registration_main, container, false);

        final View buttonLoginFacebook = registrationMainView
                .findViewById(R.id.buttonLoginFacebook);
        buttonLoginFacebook.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activityListener.onRegistrationSelected(
                        RegistrationSignInActivity.RegistrationPath.FacebookSignin);
            }
        });

        final View buttonEmail = registrationMainView
                .findViewById(R.id.buttonLoginEmail);
        buttonEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activityListener.onRegistrationSelected(
                        RegistrationSignInActivity.RegistrationPath.EmailSignin);
            }
        });

        final View buttonSignUp = registrationMainView
                .findViewById(R.id.buttonLoginSignup);
        buttonSignUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activityListener.onRegistrationSelected(
                        RegistrationSignInActivity.RegistrationPath.RegisterNewUser);
            }
        });

        return registrationMainView;
    }
}
