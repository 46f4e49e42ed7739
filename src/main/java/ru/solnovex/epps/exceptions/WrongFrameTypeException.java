/*
 * Checked exception; EPPSFrameList's parsing constructor catches it and skips that frame.
 */
package ru.solnovex.epps.exceptions;

public class WrongFrameTypeException extends Exception {
	public WrongFrameTypeException(String message) {
		super(message);
	}
}
