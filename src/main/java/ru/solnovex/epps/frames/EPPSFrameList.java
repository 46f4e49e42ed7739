/*
 * Frame whose body is a run of other frames, which lets lists nest. It is built either by
 * appending frames or by the parsing constructor, which reads children through EPPSFrameFactory;
 * pack serializes the children in list order under one header, and toString prints the tree with
 * tab indentation.
 */
package ru.solnovex.epps.frames;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.exceptions.WrongFrameTypeException;
import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.interfaces.IEPPSList;
import ru.solnovex.epps.interfaces.IEPPSLogger;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameFactory;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public class EPPSFrameList extends EPPSFrame implements IEPPSList {
	protected List<IEPPSFrame> frames;

	public EPPSFrameList() {
		type = EPPSFrameType.FRAME_TYPE_LIST;
		frames = new ArrayList<>();
	}

	public EPPSFrameList(EPPSBuffer packet, int len)
			throws OutOfBufferException, IOException, SAXException, ParserConfigurationException {
		this();
		// Absolute end of this list's body in the buffer; the loop runs while the position is
		// before it, so each unpack has to move the position forward, and a child that overruns
		// leaves it past end.
		int end = packet.getPos() + len;
		while (packet.getPos() < end) {
			try {
				// WrongFrameTypeException drops that one frame and parsing continues with the
				// next; other exceptions propagate out of the constructor.
				frames.add(EPPSFrameFactory.unpack(packet));
			} catch (WrongFrameTypeException ex) {
				// неизвестный кадр пропущен
			}
		}
	}

	public EPPSFrameList append(IEPPSFrame frame) {
		frames.add(frame);
		return this;
	}

	@Override
	public List<IEPPSFrame> getFrames() {
		// Returns the live list, so a caller's changes show up in the next pack.
		return frames;
	}

	@Override
	public List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException {
		List<IEPPSFrame> list = frames.stream().filter(f -> f.getType() == type).collect(Collectors.toList());
		// Never returns an empty list: no match throws with the type name.
		if (list.isEmpty())
			throw new FrameNotFoundException(type.name());
		return list;
	}

	@Override
	public boolean isEmpty() {
		return frames.isEmpty();
	}

	@Override
	public EPPSBuffer pack() {
		EPPSBuffer body = new EPPSBuffer();
		for (IEPPSFrame f : frames)
			body.append(f.pack());
		// Header length is body plus 4: two packed children of 10 bytes each give a body of 20 and
		// a length word of 24.
		return pack(body);
	}

	public String toString(IEPPSLogger logger, int level) {
		String str = "";
		for (IEPPSFrame f : frames) {
			// Nested lists print no line of their own; their children appear one tab deeper, so at
			// level 0 an identity frame inside a list prints with one tab.
			if (f.getType() == EPPSFrameType.FRAME_TYPE_LIST)
				str += ((EPPSFrameList) f).toString(logger, level + 1);
			else {
				String s = "\t".repeat(level) + f.getType().name() + " " + f.toString();
				// Each line is logged when a logger is given and also returned with a newline, so
				// callers get the text either way.
				if (logger != null)
					logger.log(s);
				str += s + "\n";
			}
		}
		return str;
	}
}
