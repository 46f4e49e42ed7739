package kros.common.toolbox;

import java.nio.charset.Charset;
import java.util.Arrays;

import kros.common.exceptions.OutOfBufferException;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * reads a device packet from a read position, big-endian, text in windows-1251.
 */
public class ByteBuffer {

    private static final Charset CHARSET = Charset.forName("windows-1251");
    private final byte[] data;
    private int pos;

    public ByteBuffer(byte[] data) {
        this.data = data;
    }

    private byte[] take(int len) throws OutOfBufferException {
        if (len < 0 || pos + len > data.length) {
            throw new OutOfBufferException();
        }
        pos += len;
        return Arrays.copyOfRange(data, pos - len, pos);
    }

    public int getByte() throws OutOfBufferException {
        return take(1)[0] & 0xFF;
    }

    public int getWord() throws OutOfBufferException {
        return (getByte() << 8) | getByte();
    }

    public long getDWord() throws OutOfBufferException {
        return ((long) getWord() << 16) | getWord();
    }

    public String getShortString() throws OutOfBufferException {
        return new String(take(getByte()), CHARSET);
    }

    public String getString() throws OutOfBufferException {
        return new String(take(getWord()), CHARSET);
    }

    public String getZString(int len) throws OutOfBufferException {
        String text = new String(take(len), CHARSET);
        int zero = text.indexOf('\0');
        return zero < 0 ? text : text.substring(0, zero);
    }

    public byte[] getRest() throws OutOfBufferException {
        return take(data.length - pos);
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public int length() {
        return data.length;
    }
}
