/*
 * Encryption modes with their wire codes; getValue maps a code back to its mode, or returns null
 * when no mode has it.
 */
package ru.solnovex.epps.toolbox;

public enum EPPSEncryptMode {
	ENCRYPT_MODE_NONE(0);

	private final int code;

	EPPSEncryptMode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static EPPSEncryptMode getValue(int code) {
		for (EPPSEncryptMode mode : values())
			if (mode.code == code)
				return mode;
		return null;
	}
}
