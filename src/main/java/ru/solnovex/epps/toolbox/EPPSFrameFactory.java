/*
 * Turns a header and body in a packet buffer into a frame object. The header is a word length, or
 * 65535 followed by a dword length, and then a word type compared with the EPPSFrameType ordinals.
 */
package ru.solnovex.epps.toolbox;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.frames.EPPSFrameIdent;
import ru.solnovex.epps.frames.EPPSFrameList;
import ru.solnovex.epps.frames.EPPSFrameResult;
import ru.solnovex.epps.interfaces.IEPPSFrame;

public class EPPSFrameFactory {

	// Читает кадр с текущей позиции и оставляет позицию на его конце
	public static IEPPSFrame unpack(EPPSBuffer packet) throws WrongFrameTypeException, OutOfBufferException,
			IOException, SAXException, ParserConfigurationException {
		int start = packet.getPos();
		// The length counts from the frame start, header included: a 10-byte frame at position 0
		// has a 4-byte header, so bodyLength is 6.
		long len = packet.getWord();
		if (len == 65535)
			len = packet.getDWord();
		int type = packet.getWord();
		int end = start + (int) len;
		int bodyLength = end - packet.getPos();
		if (bodyLength < 0)
			throw new OutOfBufferException();
		IEPPSFrame frame;
		if (type == EPPSFrameType.FRAME_TYPE_IDENT.ordinal())
			frame = new EPPSFrameIdent(packet, bodyLength);
		else if (type == EPPSFrameType.FRAME_TYPE_RESULT.ordinal())
			frame = new EPPSFrameResult(packet);
		else if (type == EPPSFrameType.FRAME_TYPE_LIST.ordinal())
			frame = new EPPSFrameList(packet, bodyLength);
		else {
			// Skips the unknown body before throwing, so a caller that catches this can go on
			// reading.
			packet.setPos(end);
			throw new WrongFrameTypeException("Unknown frame type " + type);
		}
		// Forces the position to the frame end however many bytes the constructor read.
		packet.setPos(end);
		return frame;
	}
}
