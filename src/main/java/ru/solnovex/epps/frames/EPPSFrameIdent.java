/*
 * Frame carrying an object type and a UTF-8 identifier string, written as the type's ordinal in a
 * word followed by the text bytes and passed to the inherited frame packing.
 */
package ru.solnovex.epps.frames;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSObjectType;

public class EPPSFrameIdent extends EPPSFrame {
	protected EPPSObjectType objectType;
	protected String ident;

	public EPPSFrameIdent() {
		type = EPPSFrameType.FRAME_TYPE_IDENT;
		objectType = EPPSObjectType.UNDEFINED;
		ident = "";
	}

	/**
	 * len is the frame payload size: two bytes go to the type word and the remaining len - 2 bytes
	 * are the text; a word beyond the enum's constants raises ArrayIndexOutOfBoundsException.
	 */
	public EPPSFrameIdent(EPPSBuffer packet, int len) throws OutOfBufferException {
		this();
		objectType = EPPSObjectType.values()[packet.getWord()];
		ident = new String(packet.getBytes(len - 2), StandardCharsets.UTF_8);
	}

	public EPPSObjectType getObjectType() {
		return objectType;
	}

	public EPPSFrameIdent setObjectType(EPPSObjectType objectType) {
		this.objectType = objectType;
		return this;
	}

	public String getIdent() {
		return ident;
	}

	public EPPSFrameIdent setIdent(String ident) {
		this.ident = ident;
		return this;
	}

	@Override
	public EPPSBuffer pack() {
		try {
			return pack(new EPPSBuffer().putWord(objectType.ordinal()).append(ident.getBytes("utf-8")));
		} catch (UnsupportedEncodingException ex) {
			// utf-8 is always available
		}
		return null;
	}

	@Override
	public String toString() {
		return objectType.toString() + ":" + ident;
	}

}
