package kros.common.enums;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a sensor's state.
 */
public enum SensorStatus {
    UNUSED,
    NORMA,
    UNLOCK,
    ALERT
}
