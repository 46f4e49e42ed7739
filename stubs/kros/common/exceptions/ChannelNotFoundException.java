package kros.common.exceptions;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device has no channel of the kind asked for.
 */
public class ChannelNotFoundException extends Exception {

    public ChannelNotFoundException(String message) {
        super(message);
    }
}
