package ru.solnovex.epps.toolbox;

// Тип кадра ЕППС: его номер в пакете
public enum EPPSFrameType {
	/**
	 * Declaration order is the wire number: LIST 0, IDENT 1, RESULT 2.
	 */
	FRAME_TYPE_LIST,
	FRAME_TYPE_IDENT,
	FRAME_TYPE_RESULT,
};
