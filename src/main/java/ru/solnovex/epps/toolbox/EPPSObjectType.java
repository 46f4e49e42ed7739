package ru.solnovex.epps.toolbox;

// Объект данных ЕППС Транспортная упаковка
public enum EPPSObjectType {
	/**
	 * Constants carry no explicit codes, so ordinals follow declaration order; inserting or
	 * reordering one shifts every later ordinal.
	 */
	UNDEFINED, // неопределенный тип
	INTERNAL, 	
	ENVELOPE,	// Внутреннее описание пакета в ЕППС11
	ALARM, 		// Авария
	FAULT,		// Неисправность	
	CONTRACT,	// Договор	
	OBJECT, 	// Объект
	DEVICE, 	// Устройство
	GROUP, 		// Группа устройств
	USER, 		// Пользователь
	SECTION, 	// Группа пользователей
	FISCAL, 	// Данные фискального регистратора	
	CONDITION,	// Описание условий назначения команды
	COMMAND, 	// Описание команды управления ПФР
	HISTORY,
	RESPONSIBLE,
	ROLE,
	OBJECTTYPE,
	CUSTOMER,
	EXECUTOR,
	BILLING,
	IMAGE,
	PLAN,
	TABLE,
	 
};
