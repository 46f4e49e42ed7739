package kros.common.exceptions;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a read past the end of a ByteBuffer.
 */
public class OutOfBufferException extends Exception {

    public OutOfBufferException() {
        super("out of buffer");
    }
}
