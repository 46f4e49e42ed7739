/*
 * Zone with a fixed index whose status is SensorStatus.NORMA on every call, whatever messages
 * arrive.
 */
package kros.gate.primitives;

import kros.common.enums.SensorStatus;
import kros.common.interfaces.ISensor;

/**
 * Зона (датчик) прибора.
 */
public class DeviceSensor implements ISensor {

    private final int index;

    public DeviceSensor(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public SensorStatus getStatus() {
        return SensorStatus.NORMA;
    }
}
