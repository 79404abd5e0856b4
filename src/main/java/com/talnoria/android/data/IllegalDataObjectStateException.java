package com.talnoria.android.data;

/**
 * Exception to represent the situation in which inconsistent data exists
 * within an object.  For example, if serialization of data is attempted,
 * and required fields are null, serialization cannot succeed.
 */
public class IllegalDataObjectStateException extends Exception {
	/**
	 * A fixed serial ID keeps serialized forms compatible across builds.
	 */
	private static final long serialVersionUID = -6592951026998339874L;

	public IllegalDataObjectStateException(String errorMessage) {
		super(errorMessage);
	}
}
