/*
 * Checked exception that carries only a caller-supplied message.
 */
package ru.solnovex.epps.exceptions;

public class WrongPacketSignatureException extends Exception {
	public WrongPacketSignatureException(String message) {
		super(message);
	}
}
