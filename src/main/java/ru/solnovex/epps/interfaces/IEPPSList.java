/*
 * Frame container: gives all its frames or those of one type, and tells whether it is empty; the
 * typed lookup may throw FrameNotFoundException.
 */
package ru.solnovex.epps.interfaces;

import java.util.List;

import ru.solnovex.epps.exceptions.FrameNotFoundException;
import ru.solnovex.epps.toolbox.EPPSFrameType;

public interface IEPPSList {
	List<IEPPSFrame> getFrames();

	List<IEPPSFrame> getFrames(EPPSFrameType type) throws FrameNotFoundException;

	boolean isEmpty();
}
