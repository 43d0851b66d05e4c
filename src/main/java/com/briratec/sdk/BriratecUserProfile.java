package com.briratec.sdk;

import android.util.Log;

import java.io.Serializable;

/**
 * Immutable BriratecUser Profile
 * 
 * used internally to wrap profile with toString helper method
 */
public class BriratecUserProfile implements Serializable {
	
	private static final String TAG = BriratecUserProfile.class.getSimpleName();
	/**
	 * Changing this value makes previously serialized profiles fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4L;
	
	private final long accountID;
	private final String name;
	private final double weightLbs;
	private final double heightInches;
	private final double strideInches;
	private final int displayImperial;
	private final Language language;
	
	/**
	 * A string provided by the third party application and is not used by the briratec sdk, it is provided for third party use if needed
	 */
	private String customField;

	/**
	 * construct a user profile object used to pass profile to the SDK
	 * 
	 * @param id Third party account id
	 * @param username the username
	 * @param weightLbs the weight in lbs
	 * @param heightInches the height in inches
	 * @param strideInches the stride in inches
	 * @param displayImperial indicate if units are imperial
	 * @param language language used, must be supported
	 * @param customField string used by third party application and not necessary for briratec sdk
	 */
	public BriratecUserProfile(long id, String username, double weightLbs, double heightInches, double strideInches, int displayImperial, Language language, String customField) {

		this.accountID = id;
		this.name = username;
		this.weightLbs = weightLbs;
		this.heightInches = heightInches;
		this.strideInches = strideInches;
		this.displayImperial = displayImperial;
		this.language = language;
		
		// No argument is validated; all values, including a null language, are stored as given.
		Log.v(TAG, "User language is " + language);

		// A null customField is replaced, so getCustomField never returns null for profiles built
		// by this constructor.
		if (customField != null) {
			this.customField = customField;
		} else {
			this.customField = "";
		}
	}
	
	/**
	 * construct a user profile object used to pass profile to the SDK
	 * 
	 * @param id Third party account id
	 * @param username the username
	 * @param weightLbs the weight in lbs
	 * @param heightInches the height in inches
	 * @param strideInches the stride in inches
	 * @param displayImperial indicate if units are imperial
	 * @param language language used, must be supported
	 */
	public BriratecUserProfile(long id, String username, double weightLbs, double heightInches, double strideInches, int displayImperial, Language language) {

		this.accountID = id;
		this.name = username;
		this.weightLbs = weightLbs;
		this.heightInches = heightInches;
		this.strideInches = strideInches;
		this.displayImperial = displayImperial;
		this.language = language;
		
		Log.v(TAG, "User language is " + language);
		
		this.customField = "";
	}

	/**
	 * Constructor used by default to build test profile
	 */
	private BriratecUserProfile() {

		// These are fixed sample values. customField is not assigned here, so it stays null for
		// this profile.
		this.accountID = 999999999;
		this.name = "test";
		this.weightLbs = 150.0;
		this.heightInches = 66.0;
		this.strideInches = 20.0;
		this.displayImperial = 1;
		this.language = Language.BRIRATEC_LANG_ENGLISH_US;
	}

	
	/**
	 * used to produce a string representation of the profile
	 */
	@Override
	public String toString() {

		// The test profile prints as 999999999 test  W: 150.0 lbs, H: 66.0 in., Stride: 20.0 in.,
		// Imperial 1, Lang:BRIRATEC_LANG_ENGLISH_US; customField is not included.
		StringBuilder str = new StringBuilder();
		str.append(accountID);
		str.append(" ");
		str.append(name);
		str.append("  W: ");
		str.append(weightLbs);
		str.append(" lbs, H: ");
		str.append(heightInches);
		str.append(" in., Stride: ");
		str.append(strideInches);
		str.append(" in.,  Imperial ");
		str.append(displayImperial);
		str.append(", Lang:");
		str.append(language);
		return str.toString();
	}

	/**
	 * To be used by second party application to identify the user to its system
	 * 
	 * @return the id of the account
	 */
	public long getAccountID() {

		return accountID;
	}

	/**
	 * used to get public information, no private information used
	 * 
	 * @return the user name
	 */
	public String getName() {

		return name;
	}

	/** returns the user weight in pounds
	 * 
	 * @return user weight
	 */
	public double getWeightLbs() {

		Log.i(TAG, "new user weight is " + weightLbs);
		return weightLbs;
	}

	/**returns the user height in inches
	 * 
	 * @return the user height
	 */
	public double getHeightInches() {

		Log.i(TAG, "new user height is " + heightInches);
		return heightInches;
	}

	/**returns user stride in inches
	 * 
	 * @return user stride in inches
	 */
	public double getStrideInches() {

		Log.i(TAG, "new user stride is " + strideInches);
		return strideInches;
	}

	/**0 if units are metric, and 1 if units are imperial
	 * 
	 * @return 0 if metric, 1 if imperial
	 */
	public int getDisplayImperial() {

		return displayImperial;
	}

	/**
	 * Constant order matters because getLangIndex returns the ordinal, so inserting or reordering
	 * constants changes the index of existing languages. Java serializes enum constants by name,
	 * so renaming one breaks stored profiles.
	 */
	public enum Language {
		BRIRATEC_LANG_ENGLISH_US("en"),
		BRIRATEC_LANG_DUTCH("nl"),
		BRIRATEC_LANG_FRENCH("fr"),
		BRIRATEC_LANG_GERMAN("de"),
		BRIRATEC_LANG_ITALIAN("it"),
		BRIRATEC_LANG_PORTUGUESE("pt"),
		BRIRATEC_LANG_SPANISH("es"),
		BRIRATEC_LANG_SWEDISH("sv"),
		BRIRATEC_LANG_RUSSIAN("ru"),
		BRIRATEC_LANG_CHINESE("zh"),
		BRIRATEC_LANG_CZECH("cs"),
		BRIRATEC_LANG_HUNGARIAN("hu"),
		BRIRATEC_LANG_ROMANIAN("ro"),
		BRIRATEC_LANG_SLOVAKIAN ("sk");
		
		final String isoCode;
		
		Language(String languageCode) {
			this.isoCode = languageCode;
		}
		
		public static Language getLanguageFromIso(String languageCode) {
			
			for (Language language : values()) {
				// Matching ignores case, so "FR" gives BRIRATEC_LANG_FRENCH. A null languageCode
				// throws NullPointerException.
				if (languageCode.equalsIgnoreCase(language.isoCode)) {
					return language;
				}
			}
			
			// Any code not listed, such as "ja", falls back to US English rather than failing.
			return BRIRATEC_LANG_ENGLISH_US;  //Default English
		}
		
		public String getIsoCode() {
			
			return isoCode;
		}
	}
	
	public Language getLanguage() {
		
		return language;
	}
	
	/**
	 * The index follows declaration order; for example, BRIRATEC_LANG_FRENCH gives 2. A null
	 * language throws NullPointerException.
	 */
	private int getLangIndex() {
		
		return language.ordinal();
	}

	public String getCustomField() {
		
		return customField;
	}

}
