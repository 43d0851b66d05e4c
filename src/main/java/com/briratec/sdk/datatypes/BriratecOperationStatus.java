package com.briratec.sdk.datatypes;

import java.io.Serializable;

/** Information about the state and progress of asynchronous SDK operation such as sync */
public final class BriratecOperationStatus implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Different steps (operations) that SDK goes through during authentication and Sync()
	 */
	public enum BriratecOperationType {
		/** Unknown operation */
		BRIRATEC_OPERATION_UNKNOWN,
		/** No operation currently in progress */
		BRIRATEC_OPERATION_IDLE,
		/** Authentication in progress */
		BRIRATEC_OPERATION_AUTH,
		/** Sync() in progress */
		BRIRATEC_OPERATION_SYNC,
		/** Update in progress */
		BRIRATEC_OPERATION_UPDATE,

		/**
		 * fromInt maps numbers by declaration order: 0 unknown, 1 idle, 2 auth, 3 sync, 4 update.
		 * Reordering changes what each number means.
		 */
		;
		
		/** 
		 *	Converts from an int to operation type
		 * @param type Numeric representation of the operation type
		 * @return enum
		 */
		public static BriratecOperationType fromInt(int type) {

			// Only the upper bound is checked. A negative type reaches the array index and throws
			// ArrayIndexOutOfBoundsException instead.
			if (type >= BriratecOperationType.values().length) {

				throw new IndexOutOfBoundsException(
						"Received operation type outside of known range. " +
						"New operation type(s) have been added to the SDK enum BRIRATEC_OPERATION_TYPE; the Java enum must be adjusted."
					);
			}
			return BriratecOperationType.values()[type];
		}
	}

	private final BriratecOperationType type;
	
	/**
	 * Progress is not range-checked; values outside 0 to 100 are kept as given.
	 */
	private final int progress;

	/** Create new operation status. Called by SDK.
	 * @param type Type of operation
	 * @param progress Progress in %
	 */
	public BriratecOperationStatus(BriratecOperationType type, int progress) {

		this.type = type;
		this.progress = progress;
	}

	/**
	 * Create new operation status. Called by the SDK.
	 * @param type type in int
	 * @param progress	progress in percent
	 */
	public BriratecOperationStatus(int type, int progress){

		// An out-of-range type makes this constructor throw.
		this.type = BriratecOperationType.fromInt(type);
		this.progress = progress;

	}
	
	/**
	 * @return Operation type.
	 */
	public BriratecOperationType type() {
		
		return type;
	}

	/**
	 * @return Progress in %, 100 means complete.
	 */
	public int progress() {
		
		return progress;
	}
	
	@Override
	public String toString() {
		
		return type + ": " + progress + "%";
	}
}
