package kros.common.enums;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * the kinds of a device's channel.
 */
public enum ChannelType {
    PK4
}
