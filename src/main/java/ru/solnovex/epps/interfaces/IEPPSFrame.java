/*
 * Frame contract: reports its type and packs itself into a buffer.
 */
package ru.solnovex.epps.interfaces;

import ru.solnovex.epps.toolbox.EPPSBuffer;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public interface IEPPSFrame {
	EPPSFrameType getType();

	EPPSBuffer pack();
}
