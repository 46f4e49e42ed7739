package kros.common.interfaces;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device's extender.
 */
public interface IExtender {

    int getIndex();

    boolean isLinkFault();

    boolean isBoxOpened();
}
