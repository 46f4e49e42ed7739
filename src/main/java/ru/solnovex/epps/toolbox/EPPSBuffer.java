/*
 * Serves both to build packets and to parse them. Writes always append at length, and reads
 * consume from pos, so the two move independently over one array. Multi-byte values are assembled
 * from single bytes with the high byte first. Any read past length throws OutOfBufferException.
 */
package ru.solnovex.epps.toolbox;

import java.util.Arrays;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.interfaces.IEPPSLogger;

// Буфер пакета: растущий массив байт с позицией чтения, порядок байт big-endian
public class EPPSBuffer {
	/**
	 * Slots from length onward are spare capacity and hold no data.
	 */
	protected byte[] buffer;
	protected int length;
	protected int pos;

	public EPPSBuffer() {
		this(new byte[0]);
	}

	public EPPSBuffer(byte[] data) {
		this(data, 0);
	}

	public EPPSBuffer(byte[] data, int offset) {
		buffer = Arrays.copyOfRange(data, offset, data.length);
		length = buffer.length;
		pos = 0;
	}

	private int next() throws OutOfBufferException {
		if (pos >= length)
			throw new OutOfBufferException();
		// The mask gives 0..255, so a stored 0xFF reads as 255, not -1.
		return buffer[pos++] & 0xff;
	}

	public int getByte() throws OutOfBufferException {
		return next();
	}

	public int getWord() throws OutOfBufferException {
		// Java evaluates the left operand first, so the first byte read becomes the high byte:
		// bytes 0x12 then 0x34 give 0x1234.
		return (next() << 8) | next();
	}

	public long getDWord() throws OutOfBufferException {
		// Casting to long before the shift keeps a high word of 0x8000 or more from making the
		// result negative.
		return ((long) getWord() << 16) | getWord();
	}

	public byte[] getBytes(int size) throws OutOfBufferException {
		if (size < 0 || pos + size > length)
			throw new OutOfBufferException();
		pos += size;
		return Arrays.copyOfRange(buffer, pos - size, pos);
	}

	public EPPSBuffer putByte(int value) {
		if (length == buffer.length)
			buffer = Arrays.copyOf(buffer, Math.max(16, length * 2));
		buffer[length++] = (byte) value;
		return this;
	}

	public EPPSBuffer putWord(int value) {
		return putByte(value >> 8).putByte(value);
	}

	public EPPSBuffer putDWord(long value) {
		return putWord((int) (value >> 16)).putWord((int) value);
	}

	public EPPSBuffer append(byte[] data) {
		for (byte b : data)
			putByte(b);
		return this;
	}

	public EPPSBuffer append(EPPSBuffer data) {
		return append(data.getBuffer());
	}

	public int getPos() {
		return pos;
	}

	public EPPSBuffer setPos(int pos) {
		this.pos = pos;
		return this;
	}

	public int length() {
		return length;
	}

	public byte[] getBuffer() {
		return Arrays.copyOf(buffer, length);
	}

	public String dump() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++)
			sb.append(String.format("%02X", buffer[i])).append(i % 16 == 15 ? "\n" : " ");
		return sb.toString().trim();
	}

	public void dump(IEPPSLogger logger) {
		logger.log(dump());
	}
}
