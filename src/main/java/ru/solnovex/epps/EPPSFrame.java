package ru.solnovex.epps;

import ru.solnovex.epps.interfaces.IEPPSFrame;
import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

// Кадр ЕППС: word длина всего кадра (65535 и dword длина, если длиннее), word тип кадра, тело
public abstract class EPPSFrame implements IEPPSFrame {
	protected EPPSFrameType type;

	@Override
	public EPPSFrameType getType() {
		return type;
	}

	@Override
	public abstract EPPSBuffer pack();

	protected EPPSBuffer pack(EPPSBuffer body) {
		EPPSBuffer frame = new EPPSBuffer();
		// len is the body plus the 4 header bytes, e.g. a 10-byte body gives 14.
		int len = body.length() + 4;
		// 65535 marks a dword length, so it can't be a real word length. The dword adds 4 more
		// bytes, e.g. a 70000-byte body gives 70008.
		if (len >= 65535)
			frame.putWord(65535).putDWord(len + 4);
		else
			frame.putWord(len);
		// The frame type is the enum ordinal, so the order of EPPSFrameType fixes the codes on the
		// wire.
		return frame.putWord(type.ordinal()).append(body);
	}
}
