/*
 * Checked exception with a fixed message, carrying no cause or data.
 */
package ru.solnovex.epps.exceptions;

public class OutOfBufferException extends Exception {
	public OutOfBufferException() {
		super("out of buffer");
	}
}
