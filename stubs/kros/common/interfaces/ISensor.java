package kros.common.interfaces;

import kros.common.enums.SensorStatus;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device's sensor (zone).
 */
public interface ISensor {

    int getIndex();

    SensorStatus getStatus();
}
