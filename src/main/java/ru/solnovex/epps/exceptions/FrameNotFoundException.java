/*
 * Checked exception; EPPSFrameList passes the missing frame type's name as message.
 */
package ru.solnovex.epps.exceptions;

public class FrameNotFoundException extends Exception {
	public FrameNotFoundException(String message) {
		super(message);
	}
}
