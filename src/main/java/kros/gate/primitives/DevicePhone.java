/*
 * SIM entry whose number and active flag are fixed at construction; KrosGate creates one active
 * phone per device from its sim setting.
 */
package kros.gate.primitives;

import kros.common.interfaces.IPhone;

/**
 * SIM-карта прибора.
 */
public class DevicePhone implements IPhone {

    private final String simNumber;
    private final boolean active;

    public DevicePhone(String simNumber, boolean active) {
        this.simNumber = simNumber;
        this.active = active;
    }

    @Override
    public String getSimNumber() {
        return simNumber;
    }

    public boolean isActive() {
        return active;
    }
}
