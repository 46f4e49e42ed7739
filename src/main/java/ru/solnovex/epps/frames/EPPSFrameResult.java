/*
 * Frame reporting the outcome for a message: a 32-bit message ID followed by one byte holding the
 * result's ordinal, defaulting to ID 0 and FAIL.
 */
package ru.solnovex.epps.frames;

import ru.solnovex.epps.EPPSFrame;
import ru.solnovex.epps.exceptions.OutOfBufferException;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;
import ru.solnovex.epps.toolbox.EPPSResult;

public class EPPSFrameResult extends EPPSFrame {
	protected long messageId;
	protected EPPSResult result;
	
	public EPPSFrameResult() {
		type = EPPSFrameType.FRAME_TYPE_RESULT;
		messageId=0;
		result = EPPSResult.FAIL;
	}
	public EPPSFrameResult(EPPSBuffer packet) throws OutOfBufferException {
		this();
		messageId = packet.getDWord();
		// The byte is used directly as an index into the result constants, so their order in the
		// enum defines the wire codes.
		result = EPPSResult.values()[packet.getByte()];
	}
	public EPPSResult isResult() {
		return result;
	}
	public EPPSFrameResult setResult(EPPSResult result) {
		this.result = result;
		return this;
	}
	public long getMessageId() {
		return messageId;
	}
	public EPPSFrameResult setMessageId(long messageId) {
		this.messageId = messageId;
		return this;
	}
	@Override
	public EPPSBuffer pack() {
		// Writes the DWord ID and then the ordinal byte, mirroring the parsing constructor, and
		// hands that payload to the inherited pack(EPPSBuffer).
		return pack(
				new EPPSBuffer().
				putDWord(messageId).
				putByte(result.ordinal())
			);
	}
	public String toString() {
		return "ID="+messageId+", Result="+result;
	}
}
