package kros.common.enums;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * the commands the gate sends a device.
 */
public enum Command {
    Raw,
    GetConfig,
    GetLog,
    Reboot,
    FactoryReset,
    GetDoings,
    GetCondition
}
