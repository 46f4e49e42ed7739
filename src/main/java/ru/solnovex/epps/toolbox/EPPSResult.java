/*
 * Outcome flag; FAIL and OK have ordinals 0 and 1.
 */
package ru.solnovex.epps.toolbox;

public enum EPPSResult {
	FAIL,
	OK,
};
