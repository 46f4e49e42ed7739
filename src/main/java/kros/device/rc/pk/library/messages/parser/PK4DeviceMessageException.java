/*
 * Checked exception that only wraps another throwable as its cause.
 */
package kros.device.rc.pk.library.messages.parser;

public class PK4DeviceMessageException extends Exception {

    public PK4DeviceMessageException(Throwable cause) {
        super(cause);
    }
}
