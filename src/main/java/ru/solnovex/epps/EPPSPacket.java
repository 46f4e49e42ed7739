/*
 * Builds, serializes and parses a framed packet made of a 9-byte header, a run of frames and a
 * trailing CRC-16 word over header and frames. The header holds a signature word, a 32-bit packet
 * ID, an encryption-mode byte and a length word, where 65535 in the word means a 4-byte length
 * follows. Frames are added with append and turned into bytes by pack, or are decoded by three
 * constructors from a buffer, a byte array or a stream, each handing single frames to
 * EPPSFrameFactory.unpack. The length field counts header plus frames but not the CRC, and the
 * stream constructor uses it to know how many bytes to pull before the checksum.
 */
package ru.solnovex.epps;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.exceptions.WrongPacketSignatureException;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSEncryptMode;
import ru.solnovex.epps.toolbox.EPPSFrameFactory;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public class EPPSPacket implements IEPPSList {
	/**
	 * Expected value of the first header word; each parsing constructor throws
	 * WrongPacketSignatureException on any other value.
	 */
	public static final int EPPS_PACKET_SIGNATURE = 0xf16a;
	protected int signature;
	protected long packetId;
	protected EPPSEncryptMode encryptMode;
	protected int length;
	protected List<IEPPSFrame> frames;
	protected int crc;
	/**
	 * Milliseconds that read() waits without progress before giving up.
	 */
	protected int readTimeout=500;

	protected int packedSize=0;
	protected IEPPSLogger logger=null;
	/**
	 * After the stream constructor this holds the whole received packet, and after pack() only the
	 * concatenated frame bytes; the other constructors leave it null, so dump() needs one of those
	 * two first.
	 */
	protected EPPSBuffer dataPacket;

	public EPPSPacket() {
		signature = EPPS_PACKET_SIGNATURE;
		// Keeps the low 32 bits of the clock so the ID fits the header's DWord field.
		packetId = System.currentTimeMillis() & 0xffffffffL;
		encryptMode = EPPSEncryptMode.ENCRYPT_MODE_NONE;
		length = 0;
		frames = new ArrayList<>();
		crc = 0;
		dataPacket = null;
	}

	public EPPSPacket(EPPSBuffer data) throws WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
		this();
		// Start of the packet in the buffer; the length field is relative to it, so frames end at
		// offset + length and the CRC word follows.
		int offset = data.getPos();
		signature = data.getWord();
		if (signature != EPPS_PACKET_SIGNATURE)
			throw new WrongPacketSignatureException(signature + "");
		packetId = data.getDWord();
		encryptMode = EPPSEncryptMode.getValue(data.getByte());
		length = data.getWord();
		if (length == 65535) {
			// extended length
			length = (int) data.getDWord();
		}
		// The checksum covers exactly length bytes from the signature onward, that is header and
		// frames, which is the span pack() hashes before appending the CRC.
		crc = EPPSPacket.CRC16(data.getBuffer(), offset, length);
		while (data.getPos() < offset + length) {
			try {
				frames.add(EPPSFrameFactory.unpack(data));
			} catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
				if (logger != null)
					logger.log(ex);
			}
		}
		// After the frames the buffer stands at the CRC word, which is masked to 16 bits to
		// compare with CRC16's result.
		if (crc != (data.getWord() & 0xffff))
			throw new CrcErrorException();
	}

	public EPPSPacket(byte[] packet, int offset)
			throws WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
		this();
		// Reads from the given offset of the array; the checksum below is taken over length bytes
		// from that same offset.
		EPPSBuffer data = new EPPSBuffer(packet, offset);
		signature = data.getWord();
		if (signature != EPPS_PACKET_SIGNATURE)
			throw new WrongPacketSignatureException(signature + "");
		packetId = data.getDWord();
		encryptMode = EPPSEncryptMode.getValue(data.getByte());
		length = data.getWord();
		if (length == 65535) {
			// extended length
			length = (int) data.getDWord();
		}
		crc = EPPSPacket.CRC16(packet, offset, length);
		while (data.getPos() < length) {
			try {
				frames.add(EPPSFrameFactory.unpack(data));
			} catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
				if (logger != null)
					logger.log(ex);
			}
		}
		if (crc != (data.getWord() & 0xffff))
			throw new CrcErrorException();
	}

	public EPPSPacket(InputStream in)
			throws IOException, WrongPacketSignatureException, OutOfBufferException, CrcErrorException {
		this();
		DataInputStream reader = new DataInputStream(in);
		// Pull only the fixed 9-byte header (2 + 4 + 1 + 2) first, since the total size is unknown
		// until its length field is read.
		dataPacket = new EPPSBuffer(read(reader, 9));
		signature = dataPacket.getWord();
		if (signature != EPPS_PACKET_SIGNATURE)
			throw new WrongPacketSignatureException(signature + "");
		packetId = dataPacket.getDWord();
		encryptMode = EPPSEncryptMode.getValue(dataPacket.getByte());
		length = dataPacket.getWord();
		if (length == 65535) {
			// extended length
			dataPacket.append(read(reader, 4));
			length = (int) dataPacket.getDWord();
		}
		// Positions here count from the first header byte, so length marks where the frames end
		// and the CRC begins.
		while (dataPacket.getPos() < length) {
			int pos = dataPacket.getPos(); // begin position of frame
			// Each frame starts with its own length word, 65535 again escaping to a 4-byte length,
			// and that length includes the length field itself.
			dataPacket.append(read(reader, 2)); // read a frame length
			int len = dataPacket.getWord();
			if (len == 65535) {
				// extended length
				dataPacket.append(read(reader, 4));
				len = (int) dataPacket.getDWord();
			}
			// Fetch only the rest of the frame: len 20 with 2 bytes already taken reads 18 more,
			// and len 70000 after a 6-byte extended prefix reads 69994; Math.max keeps the count
			// from going negative.
			dataPacket.append(read(reader, Math.max(0, len - (dataPacket.getPos() - pos))));
			// Rewind to the frame start so the factory parses the frame from its own length field.
			dataPacket.setPos(pos);
			try {
				frames.add(EPPSFrameFactory.unpack(dataPacket));
			} catch (WrongFrameTypeException | IOException | SAXException | ParserConfigurationException ex) {
				if (logger != null)
					logger.log(ex);
			}
		}
		// The buffer holds header and frames from index 0, so the checksum spans its first length
		// bytes, the same range pack() hashes.
		crc = EPPSPacket.CRC16(dataPacket.getBuffer(), 0, length);
		dataPacket.append(read(reader, 2));
		if (crc != (dataPacket.getWord() & 0xffff))
			throw new CrcErrorException();
	}

	/**
	 * Reads exactly size bytes unless the stream ends: at end of stream it returns a shorter array
	 * once some bytes are taken, or with none taken once readTimeout has passed since the last
	 * progress. A zero-byte read past the timeout throws SocketTimeoutException, and each read
	 * that brings data resets the timer.
	 */
	private byte[] read(DataInputStream reader, int size) throws IOException {
		byte data[] = new byte[size];
		int offset = 0;
		long stamp = System.currentTimeMillis();
		while (offset < size) {
			int len = reader.read(data, offset, size - offset);
			if (len < 0) {
				// Конец ввода
				if (offset > 0 || (System.currentTimeMillis() - stamp) >= readTimeout) {
					// Принято не всё... но сколько есть
					byte tmp[] = new byte[offset];
					System.arraycopy(data, 0, tmp, 0, offset);
					return tmp; // возвращаем сколько есть
				}
				// иначе можем подождать когда что-то появится или завершится таймаут
			} else if (len > 0) {
				offset += len;
				stamp = System.currentTimeMillis();
			} else {
				if ((System.currentTimeMillis() - stamp) >= readTimeout) {
					throw new SocketTimeoutException();
				}
			}
		}
		return data;
	}

	/**
	 * Serializes through pack(), which also refreshes length and dataPacket, and writes the bytes
	 * in one call.
	 */
	public EPPSPacket write(OutputStream wr) throws IOException {
		DataOutputStream writer = new DataOutputStream(wr);
		writer.write(pack());
		return this;
	}

	public EPPSPacket append(IEPPSFrame frame) {
		frames.add(frame);
		return this;
	}

	@Override
	public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {
		List<IEPPSFrame> list = new ArrayList<>();
		for (IEPPSFrame frame : frames)
			if (frame.getType() == type)
				list.add(frame);
		if (list.isEmpty())
			throw new FrameNotFoundException(type.name());
		return list;
	}

	public byte[] pack() {
		// Frame bytes are gathered first because the header's length field depends on their total
		// size.
		dataPacket = new EPPSBuffer();

		for (IEPPSFrame f : frames) {
			dataPacket.append(f.pack());
		}
		EPPSBuffer packet = new EPPSBuffer().putWord(signature).putDWord(packetId).putByte(encryptMode.getCode());
		// Header plus frames: 100 bytes of frames give 100 + 9 = 109; the CRC word is not counted.
		length = dataPacket.length() + 2 + 4 + 1 + 2;
		// At 65535 or more the word holds the 65535 marker and a DWord carries the length, which
		// grows by those 4 extra header bytes: 70000 bytes of frames give 70009 + 4 = 70013.
		if (length >= 65535) {
			// extended length
			length += 4;
			packet.putWord(65535).putDWord(length);
		} else
			packet.putWord(length);

		packet.append(dataPacket);
		// The CRC covers everything written so far, header and frames, and is appended last as a
		// word.
		int crc = EPPSPacket.CRC16(packet.getBuffer(), 0, packet.length());
		packet.putWord(crc);

		return packet.getBuffer();
	}

	/**
	 * CRC-16 with polynomial 0x1021, initial value 0xFFFF, most significant bit first and no final
	 * XOR (the CCITT-FALSE variant); len is clamped so the loop never reads past the array. Bits
	 * shifted above bit 15 never feed back into the low 16, so one mask at the end is enough.
	 */
	public static int CRC16(byte[] packet, int pos, int len) {
		if (len > (packet.length - pos))
			len = packet.length - pos;
		int crc = 0xffff;
		for (int c = 0; c < len; c++) {
			crc = crc ^ ((packet[c + pos] & 0xff) << 8);
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xffff;
	}

	public int getSignature() {
		return signature;
	}

	public EPPSPacket setSignature(int signature) {
		this.signature = signature;
		return this;
	}

	public long getPacketId() {
		return packetId;
	}

	public EPPSPacket setPacketId(long packetId) {
		this.packetId = packetId;
		return this;
	}

	public IEPPSLogger getLogger() {
		return logger;
	}

	public EPPSPacket setLogger(IEPPSLogger logger) {
		this.logger = logger;
		return this;
	}

	/**
	 * Sends the header summary and then one line per frame to the logger, with list frames
	 * printing themselves at nesting depth 1; the summary and plain frame lines are skipped when
	 * logger is null.
	 */
	public void toString(IEPPSLogger logger) {
		String s = "Packet signature " + String.format("%X", signature) + ", Packet ID " + packetId + ", Encrypt mode "
				+ encryptMode.name() + ", Packet length " + length + " bytes, Packet size " + frames.size() + " frames";
		if (logger != null)
			logger.log(s);
		for (IEPPSFrame f : frames) {
			if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST)
				((EPPSFrameList) f).toString(logger, 1);
			else {
				s = f.getType().name() + " " + f.toString();
				if (logger != null)
					logger.log(s);
			}
		}
	}

	/**
	 * Builds the same text as toString(IEPPSLogger) as a newline-separated string, appending what
	 * each list frame's toString(null, 1) returns.
	 */
	public String toString() {
		String str = "";
		String s = "Packet signature " + String.format("%X", signature) + ", Packet ID " + packetId + ", Encrypt mode "
				+ encryptMode.name() + ", Packet length " + length + " bytes, Packet size " + frames.size() + " frames";
		str += s + "\n";
		for (IEPPSFrame f : frames) {
			if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST)
				str += ((EPPSFrameList) f).toString(null, 1);
			else {
				s = f.getType().name() + " " + f.toString();
				str += s + "\n";
			}
		}
		return str;
	}

	@Override
	public List<IEPPSFrame> getFrames() {
		// Returns the live list, so changes made through it alter the packet.
		return frames;
	}

	@Override
	public boolean isEmpty() {
		return frames.isEmpty();
	}

	public EPPSBuffer getDataPacket() {
		return dataPacket;
	}

	public void dump(IEPPSLogger log) {
		dataPacket.dump(log);
	}

	public String dump() {
		return dataPacket.dump();
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

}
