/*
 * Logging sink that takes either a text message or an exception.
 */
package ru.solnovex.epps.interfaces;

public interface IEPPSLogger {
	void log(String message);

	void log(Exception ex);
}
