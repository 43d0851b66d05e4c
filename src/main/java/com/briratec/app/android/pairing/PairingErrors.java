package com.briratec.app.android.pairing;

/**
 * Reasons an authorization can fail. They travel from the service to the pairing screen as their
 * ordinal in the "integer" bundle key.
 */
public class PairingErrors {

	public enum Error {
		USER_ALREADY_HAS_PEBBLE(true),
		TOKEN_FAIL(true),
		NETWORK_ERROR(true);

		private final boolean showPopup;

		Error(boolean showPopup) {
			this.showPopup = showPopup;
		}

		/**
		 * True when the pairing screen steps back and explains the error in a popup instead of
		 * handing the failure to the current step.
		 */
		public boolean shouldShowPopup() {
			return showPopup;
		}
	}
}
