/*
 * Builds one packet of three frames, the last a list wrapping a nested identity frame, and prints
 * it as parsed from the packed bytes and from a stream over those same bytes.
 */
import java.io.ByteArrayInputStream;

import ru.solnovex.epps.EPPSPacket;
import ru.solnovex.epps.frames.EPPSFrameIdent;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.toolbox.EPPSObjectType;
import ru.solnovex.epps.toolbox.EPPSResult;

// Packs an EPPS packet, parses it back from bytes and from a stream, then shows the CRC check.
public class EppsExample {
	public static void main(String[] args) throws Exception {
		EPPSPacket packet = new EPPSPacket()
				.append(new EPPSFrameIdent().setObjectType(EPPSObjectType.DEVICE).setIdent("PK5-0001"))
				.append(new EPPSFrameResult().setMessageId(42).setResult(EPPSResult.OK))
				.append(new EPPSFrameList().append(new EPPSFrameIdent().setObjectType(EPPSObjectType.USER).setIdent("operator")));
		byte[] bytes = packet.pack();

		System.out.println("From bytes:");
		System.out.print(new EPPSPacket(bytes, 0));
		System.out.println("From a stream:");
		System.out.print(new EPPSPacket(new ByteArrayInputStream(bytes)));

		// Flips the lowest bit of the third byte from the end in place, after both good parses, so
		// the next parse sees bytes that differ from what pack produced; the caught exception's
		// text is printed.
		bytes[bytes.length - 3] ^= 1;
		try {
			new EPPSPacket(bytes, 0);
		} catch (Exception ex) {
			System.out.println("One byte changed: " + ex);
		}
	}
}
