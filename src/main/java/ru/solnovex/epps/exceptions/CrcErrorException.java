/*
 * Checked exception with a fixed message, carrying no cause or data.
 */
package ru.solnovex.epps.exceptions;

public class CrcErrorException extends Exception {
	public CrcErrorException() {
		super("CRC error");
	}
}
