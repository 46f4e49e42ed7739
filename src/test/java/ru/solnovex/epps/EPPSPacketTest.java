/*
 * Tests the EPPS packet codec by round trip. A packet of nested frames is built with fluent
 * setters and append, packed to bytes and parsed back three ways: from a byte array at an offset,
 * from an InputStream and from an EPPSBuffer. Each parse must print the same toString text. The
 * other tests check the extended length of very large packets, rejection of a changed CRC or
 * signature, skipping of an unknown frame type, failure on a frame shorter than its header, and
 * the exception getFrames throws when no frame of the asked type exists.
 */
package ru.solnovex.epps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

import ru.solnovex.epps.exceptions.CrcErrorException;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongPacketSignatureException;
import ru.solnovex.epps.frames.EPPSFrameIdent;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;
import ru.solnovex.epps.toolbox.EPPSResult;

public class EPPSPacketTest {

	/**
	 * Builds the packet that TEXT describes. The innermost result never gets a result set, and
	 * TEXT shows it as FAIL.
	 */
	private static EPPSPacket packet() {
		return new EPPSPacket().setPacketId(7)
				.append(new EPPSFrameIdent().setObjectType(EPPSObjectType.DEVICE).setIdent("ПК5-01"))
				.append(new EPPSFrameResult().setMessageId(42).setResult(EPPSResult.OK))
				.append(new EPPSFrameList()
						.append(new EPPSFrameIdent().setObjectType(EPPSObjectType.USER).setIdent("operator"))
						.append(new EPPSFrameList().append(new EPPSFrameResult().setMessageId(3))));
	}

	/**
	 * The header counts 3 frames because a list counts once at the top level. A list prints no
	 * line of its own; instead its frames are indented by one tab for each level of nesting.
	 */
	private static final String TEXT = "Packet signature F16A, Packet ID 7, Encrypt mode ENCRYPT_MODE_NONE, Packet length 63 bytes, Packet size 3 frames\n"
			+ "FRAME_TYPE_IDENT DEVICE:ПК5-01\n"
			+ "FRAME_TYPE_RESULT ID=42, Result=OK\n"
			+ "\tFRAME_TYPE_IDENT USER:operator\n"
			+ "\t\tFRAME_TYPE_RESULT ID=3, Result=FAIL\n";

	@Test
	public void packsAndParsesFromBytesAndFromAStream() throws Exception {
		byte[] bytes = packet().pack();
		// The packed array holds 2 bytes more than the 63 that the header reports as the packet
		// length.
		assertEquals(63 + 2, bytes.length);
		assertEquals(TEXT, new EPPSPacket(bytes, 0).toString());
		assertEquals(TEXT, new EPPSPacket(new ByteArrayInputStream(bytes)).toString());
		assertEquals(TEXT, new EPPSPacket(new EPPSBuffer(bytes)).toString());
		byte[] two = new EPPSPacket().append(new EPPSFrameIdent().setObjectType(EPPSObjectType.DEVICE).setIdent("ПК5-01"))
				.append(new EPPSFrameIdent().setObjectType(EPPSObjectType.USER).setIdent("operator")).pack();
		// Puts the packet at offset 20 with 5 spare bytes after it, so parsing must start at the
		// given offset and ignore the bytes that follow the packet.
		byte[] placed = new byte[20 + two.length + 5];
		System.arraycopy(two, 0, placed, 20, two.length);
		assertEquals(2, new EPPSPacket(placed, 20).getFrames(EPPSFrameType.FRAME_TYPE_IDENT).size());
		assertEquals(2, new EPPSPacket(new EPPSBuffer(placed).setPos(20)).getFrames(EPPSFrameType.FRAME_TYPE_IDENT).size());
		// getFrames on the packet finds the list at the top level, and the list's own getFrames
		// then finds the user ident inside it.
		EPPSFrameList list = (EPPSFrameList) new EPPSPacket(bytes, 0).getFrames(EPPSFrameType.FRAME_TYPE_LIST).get(0);
		assertEquals("operator", ((EPPSFrameIdent) list.getFrames(EPPSFrameType.FRAME_TYPE_IDENT).get(0)).getIdent());
	}

	@Test
	public void aPacketOf64KbOrMoreParsesByItsExtendedLength() throws Exception {
		// 70000 ASCII characters push the packet past 65535 bytes, more than a 16-bit length can
		// hold, so both parse paths must use the extended length.
		String ident = new String(new char[70000]).replace('\0', 'x');
		byte[] bytes = new EPPSPacket().append(new EPPSFrameIdent().setObjectType(EPPSObjectType.DEVICE).setIdent(ident)).pack();
		for (EPPSPacket parsed : new EPPSPacket[]{new EPPSPacket(bytes, 0), new EPPSPacket(new ByteArrayInputStream(bytes))})
			assertEquals(ident, ((EPPSFrameIdent) parsed.getFrames(EPPSFrameType.FRAME_TYPE_IDENT).get(0)).getIdent());
	}

	@Test
	public void aWrongSignatureOrCrcIsRejected() throws Exception {
		byte[] bytes = packet().pack();
		// fail() throws an AssertionError, which the catch for CrcErrorException does not take, so
		// a parse that accepts the changed byte fails the test.
		bytes[20] ^= 0x10;
		try {
			new EPPSPacket(bytes, 0);
			fail("CRC not checked");
		} catch (CrcErrorException expected) {
		}
		try {
			new EPPSPacket(new ByteArrayInputStream(bytes));
			fail("CRC not checked");
		} catch (CrcErrorException expected) {
		}
		// 0xf16b is one off the F16A signature that TEXT shows.
		byte[] other = packet().setSignature(0xf16b).pack();
		try {
			new EPPSPacket(other, 0);
			fail("signature not checked");
		} catch (WrongPacketSignatureException expected) {
		}
	}

	// a frame packed as the given bytes
	private static IEPPSFrame raw(EPPSBuffer bytes) {
		// Lets a test put any bytes, even malformed ones, into a packet as a frame; getType says
		// IDENT whatever those bytes contain.
		return new IEPPSFrame() {
			public EPPSFrameType getType() {
				return EPPSFrameType.FRAME_TYPE_IDENT;
			}

			public EPPSBuffer pack() {
				return bytes;
			}
		};
	}

	@Test
	public void aFrameOfUnknownTypeIsSkippedAndTheFramesAfterItParse() throws Exception {
		// Read as the parser reads them, the first word is the frame length, 7, which counts the 4
		// header bytes and the 3 data bytes. The second word is type 9, which the parser does not
		// know, and the length lets it skip to the result frame.
		IEPPSFrame unknown = raw(new EPPSBuffer().putWord(7).putWord(9).putByte(1).putByte(2).putByte(3));
		byte[] bytes = new EPPSPacket().append(unknown).append(new EPPSFrameResult().setMessageId(5)).pack();
		for (EPPSPacket parsed : new EPPSPacket[]{new EPPSPacket(bytes, 0), new EPPSPacket(new ByteArrayInputStream(bytes))}) {
			// getFrames() with no type lists the top-level frames, and the skipped frame is not
			// among them.
			List<IEPPSFrame> frames = parsed.getFrames();
			assertEquals(1, frames.size());
			assertEquals(5, ((EPPSFrameResult) frames.get(0)).getMessageId());
		}
	}

	/**
	 * A length of 0 is less than the 4-byte header and must raise OutOfBufferException, both at
	 * the top level and inside a list. The 5-second timeout makes a parser that never gets past
	 * such a frame fail instead of hanging.
	 */
	@Test(timeout = 5000)
	public void aFrameShorterThanItsHeaderFails() throws Exception {
		IEPPSFrame empty = raw(new EPPSBuffer().putWord(0).putWord(1));
		for (EPPSPacket packet : new EPPSPacket[]{new EPPSPacket().append(empty), new EPPSPacket().append(new EPPSFrameList().append(empty))}) {
			byte[] bytes = packet.pack();
			try {
				new EPPSPacket(bytes, 0);
				fail("a frame of length 0 parsed");
			} catch (OutOfBufferException expected) {
			}
			try {
				new EPPSPacket(new ByteArrayInputStream(bytes));
				fail("a frame of length 0 parsed");
			} catch (OutOfBufferException expected) {
			}
		}
	}

	@Test
	public void askingForAFrameTypeThatIsNotThereFails() throws Exception {
		// getFrames throws FrameNotFoundException rather than returning an empty list when the
		// type is missing, and an empty EPPSFrameList does the same.
		EPPSPacket parsed = new EPPSPacket(new EPPSPacket().append(new EPPSFrameResult()).pack(), 0);
		try {
			parsed.getFrames(EPPSFrameType.FRAME_TYPE_IDENT);
			fail("no ident frame was there");
		} catch (FrameNotFoundException expected) {
		}
		try {
			new EPPSFrameList().getFrames(EPPSFrameType.FRAME_TYPE_RESULT);
			fail("the list is empty");
		} catch (FrameNotFoundException expected) {
		}
	}
}
