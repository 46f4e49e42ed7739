package kros.common.interfaces;

import kros.common.enums.GuardStatus;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device's section (area).
 */
public interface ISection {

    int getIndex();

    GuardStatus getGuardStatus();
}
