package kros.common.enums;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a section's guard state.
 */
public enum GuardStatus {
    Guard,
    Unguard
}
