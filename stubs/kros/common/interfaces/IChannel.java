package kros.common.interfaces;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device's channel and its parameters.
 */
public interface IChannel {

    Object getParameter(String name);
}
