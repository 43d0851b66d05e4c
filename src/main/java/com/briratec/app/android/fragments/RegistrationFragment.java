/*
 * Collects sign-up details for an email registration, validates them, asks the user to confirm the
 * email address, and hands a built User plus request body to the host activity. onCreateView
 * styles the inputs, embeds a HeightAndWeightFragment and a DisclaimerFragment as child fragments,
 * and wires the birthday field and the submit button. Submitting runs the static validators; any
 * failure opens a warning dialog that lists each bad field. Otherwise a confirmation dialog's
 * positive button reads height, weight and units from the child fragment, builds the User with
 * default goals, and calls the activity listener.
 */
package com.briratec.app.android.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecDatePickerDialog;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.constants.GoalConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.model.Profile;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RegistrationFragment extends Fragment {
    public static final String FRAGMENT_TAG = "registrationFragment";

    // Interfaces
    public interface OnRegistrationEntryCompleteListener {
        /**
         * Implemented by the host activity, which receives the User and the body produced by
         * HttpRequestUtil.constructUser only after the user confirms the confirmation dialog.
         */
        public void onRegistrationEntryComplete(User user, String requestBody);
    }

    // Fields
    private HeightAndWeightFragment measuresFragment;
    /**
     * Created lazily by showDateDialog and then reused for every later opening while this fragment
     * instance lives.
     */
    private BriratecDatePickerDialog birthdayPickerDialog;
    /**
     * Root of the inflated layout; the confirmation handler looks up the male radio button through
     * it at click time, not at creation time.
     */
    private View registrationView;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText password;
    private EditText birthdate;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The cast throws ClassCastException if the host activity does not implement the listener,
        // so this fragment can only be attached to such an activity.
        final OnRegistrationEntryCompleteListener activityListener
                        = (OnRegistrationEntryCompleteListener) getActivity();
        Typeface fontOpenSansRegular = Typeface.createFromAsset(getActivity()
                .getAssets(),
                "fonts/OpenSans-Regular.ttf");

        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        registrationView = inflater.inflate(R.layout.registration, container, false);

        firstName = (EditText) registrationView.findViewById(R.id.firstName);
        firstName.setTypeface(fontOpenSansRegular);

        lastName = (EditText) registrationView.findViewById(R.id.lastName);
        lastName.setTypeface(fontOpenSansRegular);

        email = (EditText) registrationView.findViewById(R.id.email);
        email.setTypeface(fontOpenSansRegular);

        password = (EditText) registrationView.findViewById(R.id.password);
        password.setTypeface(fontOpenSansRegular);

        final RadioButton mRadio = (RadioButton) registrationView.findViewById(R.id.radioMale);
        mRadio.setTypeface(fontOpenSansRegular);

        final RadioButton fRadio = (RadioButton) registrationView.findViewById(R.id.radioFemale);
        fRadio.setTypeface(fontOpenSansRegular);

        // Load up weight and height

        if(measuresFragment==null)
            measuresFragment = new HeightAndWeightFragment();

        // The child fragment is created once per fragment instance and placed into
        // heightAndWeightLayout again each time the view is rebuilt; commit is asynchronous, so
        // the child's view appears after this method returns.
        getChildFragmentManager().beginTransaction()
            .replace(R.id.heightAndWeightLayout, measuresFragment).commit();

        // Load up the date chooser for Birthday
        birthdate = (EditText)registrationView.findViewById(R.id.birthday);
        birthdate.setTypeface(fontOpenSansRegular);
        // A tap that moves focus into the field reaches this listener rather than the click
        // listener, so both listeners open the date dialog; losing focus (hasFocus false) is
        // ignored.
        birthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i("INFO", "birthday focused on click listener");
                if (hasFocus) {
                    showDateDialog();
                }
            }

        });
        // Covers taps on the field while it already has focus, which do not trigger a focus
        // change.
        birthdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Log.i("INFO", "birthday clicked on click listener");
                showDateDialog();
            }

        });

        // Load up the disclaimer fragment
        getChildFragmentManager().beginTransaction()
                .replace(R.id.disclaimerLayout, new DisclaimerFragment())
                .commit();

        // Set on click listener on the 'Submit' button
        View submitButton = null;

        switch ("actiiv") {
            case "acerRedesign":
                // For 'Signup' ActionBar button.
                submitButton = (TextView) registrationView.findViewById(R.id.submit_button);
                break;
            default:
                // For ImageButton
                submitButton = (ImageButton) registrationView.findViewById(R.id.submit_button);
        }

        // Action bar signup button needed focus
        submitButton.requestFocus();

        // All five fields are read when the button is tapped, so the values are whatever the user
        // typed last.
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LoggingManager.logEvent(LoggingManager.LOGEVENT.REG_EMAIL_SIGNUP);
                final String firstNameStr = firstName.getText().toString();
                final String lastNameStr = lastName.getText().toString();
                final String username = email.getText().toString();
                final String passwordStr = password.getText().toString();
                final String birthday = birthdate.getText().toString();

                // The validators run once here and again below; the second pass adds one message
                // per failing field, so the dialog lists every problem at once rather than only
                // the first.
                if (!isValidName(firstNameStr) || !isValidName(lastNameStr)
                        || !isValidEmail(username) || !isValidPassword(passwordStr)
                        || !isValidBirthday(birthday)) {
                    BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                    dialog.setWarningMode();
                    dialog.setTitle(R.string.LOGIN_ERROR_INVALID_DATA);

                    if (!isValidName(firstNameStr)) {
                        dialog.addMessage(R.string.LOGIN_ERROR_FIRSTNAME_MISSED);
                    }
                    if (!isValidName(lastNameStr)) {
                        dialog.addMessage(R.string.LOGIN_ERROR_LASTNAME_MISSED);
                    }
                    if (!isValidEmail(username)) {
                        dialog.addMessage(R.string.LOGIN_ERROR_EMAIL_INVALID);
                    }
                    if (!isValidPassword(passwordStr)) {
                        dialog.addMessage(R.string.LOGIN_ERROR_PASSWORD_INVALID);
                    }
                    if (!isValidBirthday(birthday)) {
                        // This one message covers both birthday text that cannot be parsed and a
                        // computed age under 13.
                        dialog.addMessage(R.string.LOGIN_ERROR_BELOW_13_AGES);
                    }

                    dialog.show();

                    // Returning here keeps the confirmation dialog, and so the registration, from
                    // starting while any field is invalid.
                    return;
                }

                // Final so that the positive-button handler below can dismiss this same dialog.
                final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
                dialog.setOptionalMode();
                dialog.setMessage(R.string.LOGIN_ERROR_REGISTRATION_EMAIL_WARNINGDIALOG_TEXT,
                        username);
                dialog.setPositiveButton(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Determine height and weight
                        double height = measuresFragment.getHeight();
                        double weight = measuresFragment.getWeight();

                        // Determine units
                        int units = measuresFragment.getUnits();

                        // Determine Gender
                        int gender = 1;

                        // Gender starts as 1 and becomes 2 only when the male radio button is
                        // checked, so a female choice and an unchecked pair both yield 1.
                        RadioButton b = (RadioButton) registrationView.findViewById(R.id.radioMale);
                        if(b.isChecked()) {
                            gender = 2;
                        }

                        User newUser = new User();
                        newUser.setFirstName(firstNameStr);
                        newUser.setLastName(lastNameStr);
                        newUser.setUsername(username);
                        newUser.setPassword(passwordStr);
                        Profile newUserProfile = new Profile(height, weight, birthday, units,
                                gender);
                        newUser.setProfile(newUserProfile);
                        newUser.setGoalSteps(GoalConstants.STEPS);

                        // A units value of 0 takes the kilometer goal as is; any other value takes
                        // the mile goal converted to kilometers, so the distance goal is stored in
                        // kilometers either way.
                        if (units == 0) {
                            newUser.setGoalDistance(GoalConstants.KILOMETERS);
                        } else {
                            newUser.setGoalDistance(WeightsAndMeasuresUtil.convertToMetricKm(GoalConstants.MILES));
                        }

                        newUser.setGoalMinutes(GoalConstants.MINUTES);
                        newUser.setGoalCalories(GoalConstants.CALORIES);
                        newUser.setGoalStairs(GoalConstants.STAIRS);
                        newUser.setGoalSleep(GoalConstants.SLEEP_MINUTES);

                        // Built from the same values as the User object, so the request body and
                        // the User agree on gender code, units, height and weight.
                        final String requestBody = HttpRequestUtil.constructUser(username,
                                passwordStr, firstNameStr, lastNameStr, birthday, gender, units,
                                height, weight, null, "EMAIL", getActivity());

                        Log.i("INFO", "Registering user for " + username
                                + "," + firstNameStr + "," + lastNameStr + "," + birthday + ","
                                + gender + "," + height + "," + weight);
                        // The listener runs before dismiss, so the dialog is still showing while
                        // the activity handles the registration.
                        activityListener.onRegistrationEntryComplete(newUser, requestBody);
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }

        });

        return registrationView;
    }

    /**
     * Rejects only null or zero-length text; a name made only of spaces passes.
     */
    private boolean isValidName(String name) {
        return !TextUtils.isEmpty(name);
    }

    private static boolean isValidEmail(String email) {
        // The whole string must match Patterns.EMAIL_ADDRESS; null is rejected before the matcher
        // is built.
        return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    private static boolean isValidPassword(String password) {
        // Only length is checked: "abcdef" passes and "abcde" fails.
        return (password != null && password.length() >= 6);
    }

    /**
     * Parses the text with DateUtil and accepts it only if the person is at least 13 today; null
     * or unparseable text returns false.
     */
    private static boolean isValidBirthday(String birthday) {
        boolean ret = false;
        if (birthday != null) {
            try {
                Date date = DateUtil.getDateFromString(birthday);
                Calendar dob = Calendar.getInstance();
                dob.setTime(date);

                Calendar today = Calendar.getInstance();
                // The year difference drops by one while this year's birthday is still ahead:
                // birth month 5 day 20, today month 5 day 10 and a difference of 13 give age 12,
                // rejected; on day 20 itself the age stays 13 and passes.
                int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                    age--;
                } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)) {
                    if (today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                        age--;
                    }
                }

                ret = age < 13 ? false : true;
            } catch (ParseException e) {
                ret = false;
            }
        }

        return ret;
    }

    private void showDateDialog() {
        // The dialog opens only while the fragment is resumed, so focus changes during setup or
        // teardown do not show it.
        if (isResumed()) {
            if (birthdayPickerDialog == null) {
                birthdayPickerDialog = new BriratecDatePickerDialog(getActivity());
            }
            final DatePicker datePicker = birthdayPickerDialog.getDatePicker();
            // The positive button is set again on each call; it reads the picker of the same
            // cached dialog.
            birthdayPickerDialog.setPositiveButton(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Calendar c = Calendar.getInstance();
                    // Calendar.getInstance starts from the current time and only year, month and
                    // day are replaced; the formatted text is what isValidBirthday later parses.
                    c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    birthdate.setText(DateUtil.getDateFormatter().format(c.getTime()));
                    birthdayPickerDialog.dismiss();
                }

            });
            birthdayPickerDialog.show();
        }
    }

}
