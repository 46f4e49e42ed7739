package kros.common.interfaces;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device's SIM card.
 */
public interface IPhone {

    String getSimNumber();
}
