/*
 * Builds the user-settings list from the User passed in the fragment arguments and edits that
 * object in place as the user confirms each dialog. Every edit takes the same path: a dialog or
 * click-listener callback changes the user's profile, sends a Message to the background service
 * through the host BriratecMainActivity, and redraws the row's detail text. Changing the password
 * takes two steps: onPasswordChange validates the input and asks the service to push settings,
 * then userSettingsPushed, called from outside, posts the change through BriratecRESTService.
 * Sign-out likewise opens a progress dialog that finishSignOut closes later.
 */
package com.briratec.app.android.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecInputAdditionalDialog;
import com.briratec.app.android.dialogs.BriratecInputDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.listeners.HeightClickListener;
import com.briratec.app.android.listeners.StrideClickListener;
import com.briratec.app.android.listeners.WeightClickListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

/**
 * The user settings fragment allows users to modify their settings.
 * Allows the user to set their profile picture, name, password, gender, height, weight, stride length, units and signout.
 */
public class UserSettingsFragment extends SettingsFragment {
	/**
	 * Public so other classes can refer to this fragment by tag; it is also the log tag for
	 * password-change failures.
	 */
	public static final String FRAGMENT_TAG = "fragment_USER_SETTINGS";

	/**
	 * Tags the image-chooser request started from the avatar so its result can be told apart from
	 * other activity results.
	 */
	private static final int REQUEST_CODE_CHOOSE_PICTURE = 1;

	/**
	 * The user being edited, read from the "user" argument; every dialog reads and writes this
	 * same instance.
	 */
	private User me;
	/**
	 * The three password strings are stored by the password dialog's positive button and read
	 * again in userSettingsPushed, so they must be set before that callback arrives.
	 */
	private String oldPw;
	private String newPw;
	private String newPwConfirmation;
	/**
	 * The password input dialog, kept open across the asynchronous flow and dismissed only when
	 * the server answers 200.
	 */
	private Dialog passwordDialog;
	/**
	 * Progress dialog shared by the password-push and sign-out flows; userSettingsPushed and
	 * finishSignOut each dismiss whichever one was created last.
	 */
	private BriratecProgressDialog mDialog;

	/**
	 * Rows kept so that other rows' callbacks can rewrite their detail text: the units dialog
	 * redraws all three, and a height change redraws the stride row.
	 */
	private View heightView;
	private View weightView;
	private View strideView;
	/**
	 * Kept as fields so a units change can call update on each one and the next dialog opens in
	 * the new units.
	 */
	private HeightClickListener heightClickListener;
	private WeightClickListener weightClickListener;
	private StrideClickListener strideClickListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Requires the arguments bundle to hold a serializable User under "user"; if the value is
		// null, populateList adds only the sign-out entry.
		me = (User) getArguments().getSerializable("user");
		populateList();
	}

	/**
	 * Adds rows in display order; the user-dependent rows are built only when me is non-null,
	 * because every one of their builders dereferences me or its profile.
	 */
	private void populateList() {
		if (me != null) {
			/**
			 * If there's a new UI redesign in place, more settings will be added; the overall settings list
			 * is broken into the following subcategories.
			 */
			if ("actiiv".equals("acerRedesign")) {
				addView(super.makeGap(getResources().getString(R.string.SLIDEOUT_USER_SETTINGS)));
				addView(makeProfilePictureView());
				addView(makeFirstNameEntry());
				addView(makeLastNameEntry());
			}
			/**
			 * Otherwise, the standard settings entry page will be made.
			 */
			else {
				addView(makeNameEntry());
			}
			addView(makeEmailEntry());
			addView(makeChangePasswordEntry());
			addView(makeGenderEntry());
			// The assignments capture the row views that later callbacks redraw; strideView is set
			// here, after the height listener is created, which works because the listener reads
			// it only when it fires.
			addView(heightView = makeHeightEntry());
			addView(weightView = makeWeightEntry());
			addView(strideView = makeStrideEntry());
			addView(makeUnitsEntry());
		}
		// Added whether or not a user is present, so sign-out stays reachable even without user
		// data.
		addView(makeSignOutEntry());
		/**
		 * If there's a new app redesign in place, more settings will be added after the sign out entry.
		 */
		if ("actiiv".equals("acerRedesign")) {
			addView(super.makeGap(getResources().getString(R.string.SLIDEOUT_APP_SETTINGS)));
			addView(makeVersionEntry());
			addView(makeRateEntry());
		}
	}

	/**
	 * Makes the entry for changing the user's name.
	 * @return the entry
	 */
	private View makeNameEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.SETTINGS_NAME));
		// Joins first and last name through a format resource, so the order and separator come
		// from the localized string.
		final String name = String.format(getString(R.string.whole_name_concatenation), me.getFirstName(),me.getLastName());
		setDetailText(entry, name, getString(R.string.name_detail_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
					dialog.setTitle(R.string.SETTINGS_NAME);

					// Each call adds a new field to the dialog; the two name fields appear in the
					// order they are requested.
					final EditText firstNameBox = dialog.getNewEditTextField(0, 0);
					firstNameBox.setText(me.getFirstName());
					firstNameBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					// Moves the cursor to the end of the pre-filled text so typing appends rather
					// than inserts at the start.
					firstNameBox.setSelection(firstNameBox.getText().length());
					firstNameBox.setContentDescription(getString(R.string.first_name_cont_desc));

					final EditText lastNameBox = dialog.getNewEditTextField(0, 0);
					lastNameBox.setText(me.getLastName());
					lastNameBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					lastNameBox.setSelection(lastNameBox.getText().length());
					lastNameBox.setContentDescription(getString(R.string.last_name_cont_desc));

					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
								String firstName = firstNameBox.getText().toString();
								String lastName = lastNameBox.getText().toString();

								// The input is stored as typed, with no trimming or empty check,
								// so a blank name is accepted and sent to the service.
								me.setFirstName(firstName);
								me.setLastName(lastName);

								setDetailText(entry, String.format(getString(R.string.whole_name_concatenation), firstName, lastName),getString(R.string.name_detail_cont_desc) );
								// The service receives both names even though only one field may
								// have changed.
								setBackgroundServiceName(firstName, lastName);
								dialog.dismiss();
							}
						}

					});
					dialog.show();
				}
			}
		});
		return entry;
	}

	/**
	 * Makes the view of the user's profile picture.  Clicking the picture opens a chooser
	 * for picking a new one.
	 * @return the view
	 */
	private View makeProfilePictureView() {
		// Inflated without attaching to the parent (false) because addView attaches it later.
		LinearLayout profilePictureView = (LinearLayout) getLayoutInflater(null).inflate(R.layout.profile_picture_layout, getView(), false);
		Log.i("INFO", "showing profile for " + me.getBriratecUserId());
		final ImageView avatar = (ImageView) profilePictureView.findViewById(R.id.profileAvatar);
		avatar.setClickable(true);
		avatar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// The chooser lets the user pick any app that returns an image; the request code
				// tags the result.
				startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_CODE_CHOOSE_PICTURE);
			}
		});
		Bitmap bm;
		Bitmap scaled;
		Bitmap conv_bm;
		ProfilePhotoLibrary photoLibrary = ProfilePhotoLibrary.getInstance();
		// Uses the cached photo for this user ID when there is one, otherwise the bundled default;
		// both are scaled to 200 by 200 before rounding.
		if (photoLibrary.getProfilePhoto(me.getBriratecUserId()) != null) {
			scaled = Bitmap.createScaledBitmap(photoLibrary.getProfilePhoto(me.getBriratecUserId()), 200, 200, true);
		} else {
			bm = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
			scaled = Bitmap.createScaledBitmap(bm, 200, 200, true);
		}

		// Rounds the 200-pixel square with a radius argument of 200, the same value as the side
		// length.
		conv_bm = ImageUtil.getRoundedRectBitmap(scaled, 200);
		avatar.setImageBitmap(conv_bm);
		return profilePictureView;
	}

	/**
	 * Makes the entry for changing the user's first name.
	 * @return the entry
	 */
	private View makeFirstNameEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.LOGIN_FIRSTNAME));
		setDetailText(entry, me.getFirstName(), getString(R.string.first_name_detail_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.LOGIN_FIRSTNAME);

				// Same field setup as the combined name dialog, but only the first name is edited;
				// the stored last name is reused when notifying the service.
				final EditText firstNameBox = dialog.getNewEditTextField(0, 0);
				firstNameBox.setText(me.getFirstName());
				firstNameBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				firstNameBox.setSelection(firstNameBox.getText().length());
				firstNameBox.setContentDescription(getString(R.string.first_name_cont_desc));

				dialog.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String firstName = firstNameBox.getText().toString();

						me.setFirstName(firstName);

						setDetailText(entry, firstName, getString(R.string.first_name_detail_cont_desc));
						setBackgroundServiceName(firstName, me.getLastName());
						dialog.dismiss();
					}

				});
				dialog.show();
			}
		});
		setEntryIcon(entry, R.drawable.ic_settings_name);
		return entry;
	}

	/**
	 * Makes the entry for changing the user's last name.
	 * @return the entry
	 */
	private View makeLastNameEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.LOGIN_LASTNAME));
		setDetailText(entry, me.getLastName(), getString(R.string.last_name_detail_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
				dialog.setTitle(R.string.LOGIN_LASTNAME);

				final EditText lastNameBox = dialog.getNewEditTextField(0, 0);
				lastNameBox.setText(me.getLastName());
				lastNameBox.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				lastNameBox.setSelection(lastNameBox.getText().length());
				lastNameBox.setContentDescription(getString(R.string.last_name_cont_desc));

				dialog.setPositiveButton(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String lastName = lastNameBox.getText().toString();

						me.setLastName(lastName);

						setDetailText(entry, lastName, getString(R.string.last_name_detail_cont_desc));
						// Sends the stored first name together with the new last name, because the
						// service message always carries both.
						setBackgroundServiceName(me.getFirstName(), lastName);
						dialog.dismiss();
					}

				});
				dialog.show();
			}
		});
		return entry;
	}

	/**
	 * Makes the entry for viewing the user's email address.  This cannot be changed.
	 * @return the entry.
	 */
	private View makeEmailEntry() {
		RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_EMAIL));
		setDetailText(entry, me.getUsername(), getString(R.string.email_detail_cont_desc));
		// Read-only row: the username is shown and no click listener is attached.
		entry.setClickable(false);
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_email);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing the user's password
	 * @return the entry
	 */
	private View makeChangePasswordEntry() {
		RelativeLayout entry = makeEntryTemplate();

		setHeaderText(entry, getString(R.string.SETTINGS_PASSWORD));
		entry.setContentDescription(getString(R.string.change_pwd_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					final BriratecInputDialog dialog = new BriratecInputDialog(getActivity());
					dialog.setTitle(R.string.SETTINGS_PASSWORD);

					// The first argument is a hint string resource; the current password is needed
					// by the server request built in submitPasswordChange.
					final EditText password = dialog.getNewEditTextField(R.string.LOGIN_TEXT_PASSWORD, 0);
					// The text class combined with the password variation makes the field mask its
					// characters.
					password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					password.setContentDescription(getString(R.string.current_pwd_cont_desc));

					final EditText newPassword = dialog.getNewEditTextField(R.string.USER_SETTINGS_PASSWORD_NEW, 0);
					newPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					newPassword.setContentDescription(getString(R.string.new_pwd_cont_desc));

					final EditText confirmNewPassword = dialog.getNewEditTextField(R.string.USER_SETTINGS_PASSWORD_CONFIRM, 0);
					confirmNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					confirmNewPassword.setContentDescription(getString(R.string.confirm_new_pwd_cont_desc));

					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
								oldPw = password.getText().toString();
								newPw = newPassword.getText().toString();
								newPwConfirmation = confirmNewPassword.getText().toString();
								// The positive button does not dismiss the dialog; it is stored so
								// it can stay open during validation and the server round trip.
								passwordDialog = dialog;

								// onPasswordChange reads the three fields set just above, so they
								// must be assigned first.
								onPasswordChange();
							}
						}
					});
					// Focuses the current-password field and forces the keyboard open so the user
					// can type at once.
					password.requestFocus();
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					dialog.show();
				}
			}
		});
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_password);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing the user's gender.
	 * @return the entry
	 */
	private View makeGenderEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_GENDER));
		// Gender 1 shows as female and any other value as male, matching the radio mapping below
		// where the left button means 2 and the right means 1.
		setDetailText(	entry,
						me.getProfile().getGender() == 1 ? getString(R.string.USER_SETTINGS_GENDER_FEMALE) : getString(R.string.USER_SETTINGS_GENDER_MALE),
						getString(R.string.gender_detail_cont_desc));
		// create dialog for gender input
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					final BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(getActivity());
					dialog.setTitle(R.string.USER_SETTINGS_GENDER);

					final RadioGroup radioGroup = (RadioGroup) View.inflate(getActivity(), R.layout.briratec_radio_group_layout, null);
					RadioButton leftButton = (RadioButton) radioGroup.findViewById(R.id.radio_left);
					leftButton.setText(R.string.USER_SETTINGS_GENDER_MALE);
					leftButton.setContentDescription(getString(R.string.male_cont_desc));
					// If the stored gender is neither 1 nor 2, neither button starts checked.
					leftButton.setChecked(me.getProfile().getGender() == 2);
					RadioButton rightButton = (RadioButton) radioGroup.findViewById(R.id.radio_right);
					rightButton.setText(R.string.USER_SETTINGS_GENDER_FEMALE);
					rightButton.setContentDescription(getString(R.string.female_cont_desc));
					rightButton.setChecked(me.getProfile().getGender() == 1);
					dialog.setAdditionalContent(radioGroup);

					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
								int checkedId = radioGroup.getCheckedRadioButtonId();
								// Defaults to 1, so confirming with no button checked stores 1 and
								// shows female.
								int newGender = 1;

								switch (checkedId) {
									case (R.id.radio_left):
										newGender = 2;
										break;
									case (R.id.radio_right):
										newGender = 1;
										break;
								}
								// Model, service and detail text are all updated with the same
								// value, so the row matches what was sent.
								me.getProfile().setGender(newGender);

								setBackgroundServiceGender(newGender);
								setDetailText(entry, newGender == 1 ? getString(R.string.USER_SETTINGS_GENDER_FEMALE) : getString(R.string.USER_SETTINGS_GENDER_MALE), getString(R.string.gender_detail_cont_desc));
								dialog.dismiss();
							}
						}
					});
					dialog.show();
				}
			}
		});
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_gender);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing the user's height
	 * @return the entry
	 */
	private View makeHeightEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_HEIGHT));
		// The height text is formatted for the profile's current units; for example, if units is 0
		// the metric string is used.
		setDetailText(	entry,
						WeightsAndMeasuresUtil.getHeightString(getActivity(), me.getProfile().getUnits(), me.getProfile().getHeight()),
						getString(R.string.height_detail_cont_desc));
		// The listener owns the height dialog and calls back only with a chosen value; this
		// callback stores it, notifies the service and redraws the rows.
		heightClickListener = new HeightClickListener(new HeightClickListener.HeightChangedListener() {
			@Override
			public void onHeightChanged(double height) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					me.getProfile().setHeight(height);
					setBackgroundServiceHeight(height);
					setDetailText(entry, WeightsAndMeasuresUtil.getHeightString(getActivity(), me.getProfile().getUnits(), height), getString(R.string.height_detail_cont_desc));
					// Redraws the stride row from the profile's stored stride, read after the new
					// height has been stored.
					setDetailText(strideView, WeightsAndMeasuresUtil.getStrideString(getActivity(), me.getProfile().getUnits(), me.getProfile().getStrideLength()), getString(R.string.stride_detail_cont_desc));
				}
			}
		});
		// Seeds the listener with the current units and value so its dialog opens on them; the
		// units dialog calls update again after a change.
		heightClickListener.update(me.getProfile().getUnits(), me.getProfile().getHeight());
		entry.setOnClickListener(heightClickListener);
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_height);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing the user's weight.
	 * @return the entry
	 */
	private View makeWeightEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_WEIGHT));
		setDetailText(	entry,
						WeightsAndMeasuresUtil.getWeightString(getActivity(), me.getProfile().getUnits(), me.getProfile().getWeight()),
						getString(R.string.weight_detail_cont_desc));
		// Same pattern as height: the listener shows the picker and this callback stores the
		// result, notifies the service and redraws only the weight row.
		weightClickListener = new WeightClickListener(new WeightClickListener.WeightChangedListener() {
			@Override
			public void onWeightChanged(double weight) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					me.getProfile().setWeight(weight);
					setBackgroundServiceWeight(weight);
					setDetailText(entry, WeightsAndMeasuresUtil.getWeightString(getActivity(), me.getProfile().getUnits(), weight), getString(R.string.weight_detail_cont_desc));
				}
			}
		});
		// Gives the weight listener the current units and weight before it is attached to the row.
		weightClickListener.update(me.getProfile().getUnits(), me.getProfile().getWeight());
		entry.setOnClickListener(weightClickListener);
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_weight);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing the user's stride length.
	 * @return the entry
	 */
	private View makeStrideEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_STEP_LENGTH));
		setDetailText(	entry,
						WeightsAndMeasuresUtil.getStrideString(getActivity(), me.getProfile().getUnits(), me.getProfile().getStrideLength()),
						getString(R.string.stride_detail_cont_desc));
		// Stride callback: stores the length, sends it to the service and redraws its own row.
		strideClickListener = new StrideClickListener(new StrideClickListener.StrideLengthChangedListener() {
			@Override
			public void onStrideLengthChanged(double stride) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					me.getProfile().setStrideLength(stride);
					setBackgroundServiceStride(stride);
					setDetailText(entry, WeightsAndMeasuresUtil.getStrideString(getActivity(), me.getProfile().getUnits(), stride), getString(R.string.stride_detail_cont_desc));
				}
			}
		});
		// Seeds the stride listener so the first dialog opens in the stored units and length.
		strideClickListener.update(me.getProfile().getUnits(), me.getProfile().getStrideLength());
		entry.setOnClickListener(strideClickListener);
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_stride_length);
		}
		return entry;
	}

	/**
	 * Makes the entry for changing to different units.
	 * @return the entry
	 */
	private View makeUnitsEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.APP_SETTINGS_UNITS));
		int currentUnits = me.getProfile().getUnits();
		// Units 0 is shown as metric and any other value as US.
		setDetailText(entry, getString(currentUnits == 0 ? R.string.LOGIN_METRIC_UNITS : R.string.LOGIN_US_UNITS), getString(R.string.units_detail_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					final BriratecInputAdditionalDialog dialog = new BriratecInputAdditionalDialog(getActivity());
					dialog.setTitle(R.string.APP_SETTINGS_UNITS);

					final RadioGroup radioGroup = (RadioGroup) View.inflate(getActivity(), R.layout.briratec_radio_group_layout, null);
					RadioButton leftButton = (RadioButton) radioGroup.findViewById(R.id.radio_left);
					leftButton.setText(R.string.LOGIN_US_UNITS);
					leftButton.setContentDescription(getString(R.string.us_units_cont_desc));
					// Left means US (1) and right means metric (0); this is the reverse of the
					// gender dialog, where the left button maps to the higher number.
					leftButton.setChecked(me.getProfile().getUnits() == 1);
					RadioButton rightButton = (RadioButton) radioGroup.findViewById(R.id.radio_right);
					rightButton.setText(R.string.LOGIN_METRIC_UNITS);
					rightButton.setContentDescription(getString(R.string.metric_units_cont_desc));
					rightButton.setChecked(me.getProfile().getUnits() == 0);
					dialog.setAdditionalContent(radioGroup);

					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
								// Defaults to 1; if no button is checked, the default case leaves
								// the row's text unchanged but US units (1) are still stored and
								// sent.
								int newUnits = 1;
								int checkedId = radioGroup.getCheckedRadioButtonId();
								switch (checkedId) {
									case (R.id.radio_left): {
										newUnits = 1;
										setDetailText(entry, getString(R.string.LOGIN_US_UNITS), getString(R.string.units_detail_cont_desc));
										break;
									}
									case (R.id.radio_right): {
										newUnits = 0;
										setDetailText(entry, getString(R.string.LOGIN_METRIC_UNITS), getString(R.string.units_detail_cont_desc));
										break;
									}
									default: {
										break;
									}
								}

								// store the units and update the height
								me.getProfile().setUnits(newUnits);
								setBackgroundServiceUnits(newUnits);
								// Stored values are not converted here; each row is reformatted
								// from the same stored height, weight and stride in the new units,
								// and each listener is updated so its next dialog opens in those
								// units.
								heightClickListener.update(newUnits, me.getProfile().getHeight());
								setDetailText(heightView, WeightsAndMeasuresUtil.getHeightString(getActivity(), newUnits, me.getProfile().getHeight()), getString(R.string.height_detail_cont_desc));
								// update the weight
								weightClickListener.update(newUnits, me.getProfile().getWeight());
								setDetailText(weightView, WeightsAndMeasuresUtil.getWeightString(getActivity(), newUnits, me.getProfile().getWeight()), getString(R.string.weight_detail_cont_desc));
								// update the stride
								strideClickListener.update(newUnits, me.getProfile().getStrideLength());
								setDetailText(strideView, WeightsAndMeasuresUtil.getStrideString(getActivity(), newUnits, me.getProfile().getStrideLength()), getString(R.string.stride_detail_cont_desc));

								dialog.dismiss();
							}
						}
					});
					dialog.show();
				}
			}
		});
		if ("actiiv".equals("acerRedesign")) {
			setEntryIcon(entry, R.drawable.ic_settings_units);
		}
		return entry;
	}

	/**
	 * Makes the signout entry.
	 * @return the entry
	 */
	private View makeSignOutEntry() {
		final RelativeLayout entry = makeEntryTemplate();
		setHeaderText(entry, getString(R.string.USER_SETTINGS_LOGOUT));
		entry.setContentDescription(getString(R.string.sign_out_cont_desc));
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() != null || UserSettingsFragment.this.isAdded()) {
					final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
					// Optional mode gives the confirmation a way to decline; sign-out starts only
					// from the positive button.
					dialog.setOptionalMode();
					dialog.setMessage(R.string.confirm_sign_out);
					dialog.setPositiveButton(new OnClickListener() {
						@Override
						public void onClick(View view) {
							// The progress dialog opened by startSignOut stays up until
							// finishSignOut is called.
							startSignOut();
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			}
		});
		return entry;
	}

	/**
	 * Asks the background service to change the users's name.
	 * @param first the first name
	 * @param last the last name
	 */
	private void setBackgroundServiceName(String first, String last) {
		// Every setBackgroundService method casts the host activity to BriratecMainActivity. That
		// only works while the fragment is attached to that activity.
		Message msg = Message.obtain();
		// msg.what is the code the background service reads to tell the requests apart; the names
		// travel in the Bundle under "first" and "last".
		msg.what = 1030;
		Bundle b = new Bundle();
		b.putString("first", first);
		b.putString("last", last);
		msg.setData(b);
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	/**
	 * Asks the background service to change the users's gender.
	 * @param gender the gender
	 */
	private void setBackgroundServiceGender(int gender) {
		// Gender fits in arg1, so no Bundle is needed, unlike the double-valued messages below.
		Message msg = Message.obtain();
		msg.what = 1033;
		msg.arg1 = gender;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	/**
	 * Asks the background service to change the users's height.
	 * @param height the height
	 */
	private void setBackgroundServiceHeight(double height) {
		// Height is sent as a double in the Bundle under "height", because arg1 holds only an int.
		Message msg = Message.obtain();
		msg.what = 1032;
		Bundle b = new Bundle();
		b.putDouble("height", height);
		msg.setData(b);
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	/**
	 * Asks the background service to change the users's weight.
	 * @param weight the weight
	 */
	private void setBackgroundServiceWeight(double weight) {
		// Weight is sent as a double under "weight".
		Message msg = Message.obtain();
		msg.what = 1031;
		Bundle b = new Bundle();
		b.putDouble("weight", weight);
		msg.setData(b);
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	/**
	 * Asks the background service to change the users's stride length.
	 * @param stride the stride length
	 */
	private void setBackgroundServiceStride(double stride) {
		// Stride length is sent as a double under "stride".
		Message msg = Message.obtain();
		msg.what = 1040;
		Bundle b = new Bundle();
		b.putDouble("stride", stride);
		msg.setData(b);
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	/**
	 * Asks the background service to change the users's units.
	 * @param unitType the unit type
	 */
	private void setBackgroundServiceUnits(int unitType) {
		// The units value, 0 for metric or 1 for US as the units dialog sets it, is sent in arg1.
		Message msg = Message.obtain();
		msg.what = 1034;
		msg.arg1 = unitType;
		((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
	}

	private void onPasswordChange() {
		// Mismatch is checked before length, so "abcdef" confirmed as "abcdeg" shows the mismatch
		// warning and not the length one.
		if (!newPw.equals(newPwConfirmation)) {
			BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
			dialog.setWarningMode();
			dialog.setMessage(R.string.error_new_password_mismatch);
			dialog.show();
		} else if (newPw.length() < 6) {
			BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
			dialog.setWarningMode();
			dialog.setMessage(R.string.SETTINGS_PASSWORD_LENGTH_INCORRECT);
			dialog.show();
		} else {
			// The password dialog stays open behind the progress dialog so the user can retry
			// after a failure.
			mDialog = new BriratecProgressDialog(getActivity());
			mDialog.setMessage(R.string.saving_changes);
			mDialog.show();
			// Asks the service to push settings first; the password request itself is sent only
			// when userSettingsPushed(true) is called afterwards.
			Message msg = Message.obtain();
			msg.what = 1045;
			msg.arg1 = 1;
			((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
		}
	}

	/**
	 * Callback for the settings push: it closes the shared progress dialog, then on success posts
	 * the password change using the values stored by the password dialog, or on failure shows a
	 * cannot-connect warning.
	 */
	public void userSettingsPushed(boolean success) {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		// Relies on oldPw, newPw, newPwConfirmation and passwordDialog having been set by the
		// password dialog before the push began.
		if (success) {
			submitPasswordChange(oldPw, newPw, newPwConfirmation, passwordDialog);
		} else {
			BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
			dialog.setWarningMode();
			dialog.setMessage(R.string.INTERNET_CANNOT_CONNECT_SERVER);
			dialog.show();
		}
	}

	/**
	 * Submits the request to change the user's password.
	 * @param currentPassword
	 * @param newPassword
	 * @param newPasswordConfirmation
	 * @param passwordDialog
	 */
	private void submitPasswordChange(String currentPassword,
									  String newPassword,
									  String newPasswordConfirmation,
									  final Dialog passwordDialog) {
		// The progress dialog is created here but shown only after the service has been started.
		final BriratecProgressDialog progressDialog = new BriratecProgressDialog(getActivity());
		progressDialog.setMessage(R.string.changing_password);

		// The Handler is bound to the thread that creates it, so onReceiveValidResult runs there
		// and can touch dialogs.
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
				Log.i("PASS", "password change reply");
				progressDialog.dismiss();
				BriratecInfoDialog dialog;
				// Only HTTP 200 counts as success; for example, a 401 falls through to default,
				// logs the code and shows the generic error.
				switch (resultCode) {
					case 200:
						dialog = new BriratecInfoDialog(getActivity());
						dialog.setMessage(R.string.saved_new_password);
						// The input dialog is closed only on success; on any other code it stays
						// open with the text the user entered.
						passwordDialog.dismiss();
						break;
					default:
						dialog = new BriratecInfoDialog(getActivity());
						dialog.setWarningMode();
						dialog.setMessage(R.string.error_new_password);
						Log.e(FRAGMENT_TAG, "failure to change password, http code:" + resultCode);
						break;
				}
				dialog.show();
			}
		};
		// The request body is built from the current and new passwords, posted to the URL mapped
		// to "post_change_pw", and the user object is passed along to the service.
		Intent intent = BriratecRESTService.buildPostIntent(getActivity(), BriratecRESTService.class, me, RootUrl.getInstance().getUrlFromMap("post_change_pw"),
				HttpRequestUtil.constructPasswordChange(currentPassword, newPassword), resultReceiver);
		// Now actually send the request
		getActivity().startService(intent);
		// Shown after startService; the receiver dismisses it when the reply arrives.
		progressDialog.show();
	}

	/**
	 * Starts the signout process.
	 */
	private void startSignOut() {
		// This check protects the cast and dialog creation below, which need an attached activity.
		if (getActivity() != null) {
			mDialog = new BriratecProgressDialog(getActivity());
			mDialog.setMessage(R.string.saving_changes);
			mDialog.show();
			// Pushes pending changes first, then sends the sign-out message to the background
			// service.
			pushChangesToServer();
			Message msg = Message.obtain();
			msg.what = 1046;
			((BriratecMainActivity) getActivity()).sendMessageToBackgroundService(msg);
		}
	}

	/**
	 * Called when the signout has finished; dismisses the progress dialog.
	 */
	public void finishSignOut() {
		// mDialog may instead hold the password-flow dialog if that ran last; this dismisses
		// whichever one is stored.
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
}
