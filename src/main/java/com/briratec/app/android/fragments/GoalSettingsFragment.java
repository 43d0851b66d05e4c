/*
 * Builds a settings list of goal rows (steps, active minutes, distance, calories, and optionally
 * sleep and stairs) from the User passed in the "user" argument, with each row showing that goal's
 * current value. Tapping a row opens an input dialog prefilled with the goal. Confirming parses
 * the typed text with the locale number format, writes the value back into the shared User,
 * refreshes that row's detail text and calls sendUpdatedGoals. sendUpdatedGoals packs all six
 * goals into a Bundle and hands a Message to the host activity for its background service. The
 * User and the number format must both be set in onActivityCreated before populateList builds any
 * row.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.model.User;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.text.NumberFormat;
import java.text.ParseException;

public class GoalSettingsFragment extends SettingsFragment {

    public static final String FRAGMENT_TAG = "fragment_GOAL_SETTINGS";

    /**
     * Default-locale format used by every row both to show goals and to parse typed text, so a
     * value shown as "10,000" in a locale with comma grouping parses back to 10000.
     */
    private NumberFormat numberFormat;
    /**
     * The one User that every row reads for display and every confirm button writes into;
     * sendUpdatedGoals reads its current fields.
     */
    private User me;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The arguments must carry a Serializable User under "user"; without it me stays null and
        // the first goal getter in populateList throws.
        me = (User) getArguments().getSerializable("user");
        numberFormat = NumberFormat.getInstance();

        // Runs last, because every row builder reads both me and numberFormat.
        populateList();
    }


    /**
     * Rows are added in a fixed order: the first four are always added, and the sleep and stairs
     * rows depend on the checks below.
     */
    private void populateList() {
        addView(makeStepGoalEntry());
        addView(makeMinutesGoalEntry());
        addView(makeDistanceGoalEntry());
        addView(makeCaloriesGoalEntry());
        // The sleep row needs both an id on the user and sleep-counting ability for that id; the
        // stairs check asks only PeripheralUtil about stair counting for the same id.
        if(me.hasPebbleId() && PeripheralUtil.hasSleepCountingAbilities(me.getPebbleId())) {
            addView(makeSleepGoalEntry());
        }
        if(PeripheralUtil.hasStairCountingAbilities(me.getPebbleId())) {
            addView(makeStairGoalEntry());
        }
    }

    /**
     * The click listener captures this same entry, so a confirmed edit rewrites the detail text of
     * the row that was tapped.
     */
    private RelativeLayout makeStepGoalEntry() {
        final RelativeLayout entry = makeEntryTemplate();

        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_STEPS));
        setDetailText(entry, numberFormat.format(me.getGoalSteps()), getString(R.string.goals_steps_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh dialog is built on each tap and prefilled from the User, so it shows the
                // stored goal and not text typed into an earlier dialog.
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);

                String headerString = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_steps));
                final EditText stepsGoalBox = dialog.getNewEditTextFieldWithHeader(headerString, numberFormat.format(me.getGoalSteps()));
                stepsGoalBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                stepsGoalBox.setContentDescription(getString(R.string.goals_steps_cont_desc));

                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // parse reads the longest leading number and ignores the rest: "12000"
                            // gives 12000, "7.9" gives 7.9 and longValue truncates it to 7, and
                            // "12abc" gives 12. Empty or non-numeric text throws ParseException
                            // and the goal is left unchanged.
                            me.setGoalSteps(numberFormat.parse(stepsGoalBox.getText().toString()).longValue());
                            // The row shows the raw typed text, not a reformatted value.
                            // getStringIfAdded is used because this callback can run after the
                            // fragment has been detached.
                            setDetailText(entry, stepsGoalBox.getText().toString(), getStringIfAdded(R.string.goals_steps_cont_desc));
                            // Called only after the User is updated, so the outgoing bundle
                            // carries the new value.
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        // The input dialog is dismissed whether parsing succeeded or not; on
                        // failure the error dialog is shown on its own.
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if("actiiv".equals("acerRedesign")) {
            setEntryIcon(entry, R.drawable.ic_goal_steps);
        }

        return entry;
    }

    private RelativeLayout makeMinutesGoalEntry() {
        final RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_TIME));
        setDetailText(entry, numberFormat.format(me.getGoalMinutes()), getString(R.string.goals_minutes_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);

                String headerString = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_minutes));
                final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, numberFormat.format(me.getGoalMinutes()));
                goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
                goalBox.setContentDescription(getString(R.string.goals_minutes_cont_desc));

                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Minutes are kept as a double, so "30.5" is stored as 30.5 without
                            // truncation.
                            me.setGoalMinutes(numberFormat.parse(goalBox.getText().toString()).doubleValue());
                            setDetailText(entry, goalBox.getText().toString(), getStringIfAdded(R.string.goals_minutes_cont_desc));
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if("actiiv".equals("acerRedesign")) {
            setEntryIcon(entry, R.drawable.ic_goal_activity);
        }

        return entry;
    }


    /**
     * The row shows getConvertedGoalDistance in the user's units, while the confirm button hands
     * setGoalDistance a value in kilometers.
     */
    private RelativeLayout makeDistanceGoalEntry() {
        RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_DISTANCE));
        double distance = me.getConvertedGoalDistance();
        setDetailText(entry, numberFormat.format(distance), getString(R.string.goals_distance_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);
                int units = me.getProfile().getUnits();
                // A units value of 0 labels the prompt in kilometers; any other value labels it in
                // miles.
                String milesOrKilometers = getString(units == 0 ? R.string.kilometers_word : R.string.miles_word);

                String headerString = String.format(getString(R.string.set_your_goal_message), milesOrKilometers);
                // Read again at tap time instead of reusing the value from row creation, so the
                // prefill reflects edits confirmed since the row was built.
                double distance = me.getConvertedGoalDistance();
                final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, numberFormat.format(distance));
                goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
                goalBox.setContentDescription(getString(R.string.goals_distance_cont_desc));

                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Units are read once more at confirm time: with units 1 and "5"
                            // typed, convertToMetricKm(5) is stored, while with units 0 the 5 is
                            // stored as is.
                            int units = me.getProfile().getUnits();
                            double unconvertedDistance = numberFormat.parse(goalBox.getText().toString()).doubleValue();
                            // the goal is stored in kilometers
                            me.setGoalDistance(units != 0 ? WeightsAndMeasuresUtil.convertToMetricKm(unconvertedDistance) : unconvertedDistance);
                            setDetailText(entry, goalBox.getText().toString(), getStringIfAdded(R.string.goals_distance_cont_desc));
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if("actiiv".equals("acerRedesign")) {
            setEntryIcon(entry, R.drawable.ic_goal_distance);
        }

        return entry;
    }

    private RelativeLayout makeCaloriesGoalEntry() {
        final RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_CALORIES));
        setDetailText(entry, numberFormat.format(me.getGoalCalories()), getString(R.string.goals_calories_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);

                String headerString = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_calories));
                final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, numberFormat.format(me.getGoalCalories()));
                goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
                goalBox.setContentDescription(getString(R.string.goals_calories_cont_desc));
                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Parsed as a double, as minutes are; the same ParseException path
                            // applies to empty input.
                            me.setGoalCalories(numberFormat.parse(goalBox.getText().toString()).doubleValue());
                            setDetailText(entry, goalBox.getText().toString(), getStringIfAdded(R.string.goals_calories_cont_desc));
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if("actiiv".equals("acerRedesign")) {
            setEntryIcon(entry, R.drawable.ic_goal_calories);
        }

        return entry;
    }

    /**
     * Sleep is stored in minutes, but both the row text and the dialog prefill show it in hours
     * through NumberFormatterUtil.getHoursForSleepGoal.
     */
    private RelativeLayout makeSleepGoalEntry() {
        final RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_SLEEP));
        setDetailText(entry, NumberFormatterUtil.getHoursForSleepGoal(me.getGoalSleep()), getString(R.string.goals_sleep_cont_desc));
        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);

                String headerString = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_sleep));
                final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString,
                        NumberFormatterUtil.getHoursForSleepGoal(me.getGoalSleep()));
                goalBox.setInputType(InputType.TYPE_CLASS_PHONE);
                goalBox.setContentDescription(getString(R.string.goals_sleep_cont_desc));
                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            // Parsed with a newly obtained default-locale format rather than the
                            // numberFormat field; "7.5" becomes 7.5 hours, so 450 minutes are
                            // stored.
                            double sleepHours = NumberFormat.getInstance().parse(goalBox.getText().toString()).doubleValue();
                            // the sleep goal is stored in minutes
                            me.setGoalSleep(60 * sleepHours);
                            setDetailText(entry, goalBox.getText().toString(), getStringIfAdded(R.string.goals_sleep_cont_desc));
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        if("actiiv".equals("acerRedesign")) {
            setEntryIcon(entry, R.drawable.ic_goal_sleep);
        }

        return entry;
    }

    /**
     * Stairs are handled like steps: a number-only keyboard and a long value, so "12.8" is stored
     * as 12.
     */
    private RelativeLayout makeStairGoalEntry() {
        final RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.GOAL_SETTINGS_STAIRS));
        setDetailText(entry, numberFormat.format(me.getGoalStairs()), getString(R.string.goals_stairs_cont_desc));

        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
                dialog.setTitle(R.string.set_goals);
                String headerString = String.format(getString(R.string.set_your_goal_message), getString(R.string.goal_for_stairs));
                final EditText goalBox = dialog.getNewEditTextFieldWithHeader(headerString, numberFormat.format(me.getGoalStairs()));
                goalBox.setInputType(InputType.TYPE_CLASS_NUMBER);
                goalBox.setContentDescription(getString(R.string.goals_stairs_cont_desc));
                dialog.setPositiveButton(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            me.setGoalStairs(numberFormat.parse(goalBox.getText().toString()).longValue());
                            setDetailText(entry, goalBox.getText().toString(), getStringIfAdded(R.string.goals_stairs_cont_desc));
                            sendUpdatedGoals();
                        } catch (ParseException e) {
                            BriratecInfoDialog.showNumberFormatExceptionErrorDialog(getActivity());
                        }
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        return entry;
    }

    /**
     * Sends every goal, not just the edited one, in a single message with code 1302. Distance goes
     * out in kilometers and sleep in minutes, as stored. The host activity must be a
     * BriratecMainActivity.
     */
    public void sendUpdatedGoals() {
        // Sends only while the fragment has an activity, because a confirm callback can fire after
        // detachment and the cast below needs a live host.
        if(getActivity() != null && !"actiiv".equals("acerRedesign")) {
            Bundle bundle = new Bundle();
            // Steps and stairs go out as long and the other four as double, under keys prefixed
            // "tile_goal_".
            bundle.putLong("tile_goal_steps", me.getGoalSteps());
            bundle.putDouble("tile_goal_distance", me.getGoalDistance());
            bundle.putDouble("tile_goal_time", me.getGoalMinutes());
            bundle.putDouble("tile_goal_calories", me.getGoalCalories());
            bundle.putDouble("tile_goal_sleep", me.getGoalSleep());
            bundle.putLong("tile_goal_stairs", me.getGoalStairs());

            Message message = new Message();
            message.what = 1302;
            message.setData(bundle);
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
        }
    }

    /**
     * Fragment.getString throws IllegalStateException when the fragment is not attached, so the
     * literal "Goal" is returned instead as the content description.
     */
    public String getStringIfAdded(int resId) {
        return isAdded() ? getString(resId) : "Goal";
    }

    @Override
    public void pushChangesToServer() {
        // Builds the same six values under shorter keys and uses the same message code as
        // sendUpdatedGoals, but runs only under the opposite result of the same string comparison.
        if(getActivity() != null && "actiiv".equals("acerRedesign")) {
            Bundle bundle = new Bundle();
            bundle.putLong("steps", me.getGoalSteps());
            bundle.putDouble("distance", me.getGoalDistance());
            bundle.putDouble("time", me.getGoalMinutes());
            bundle.putDouble("calories", me.getGoalCalories());
            bundle.putDouble("sleep", me.getGoalSleep());
            bundle.putLong("stairs", me.getGoalStairs());

            Message message = new Message();
            message.what = 1302;
            message.setData(bundle);
            ((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(message);
        }
    }
}
