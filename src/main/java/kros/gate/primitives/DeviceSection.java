/*
 * Section with a fixed 1-based index whose guard status starts Unguard and is switched by Channel
 * on armed and disarmed messages.
 */
package kros.gate.primitives;

import kros.common.enums.GuardStatus;
import kros.common.interfaces.ISection;

/**
 * Раздел прибора.
 */
public class DeviceSection implements ISection {

    private final int index;
    /**
     * Volatile so other threads see the value written by the channel's listener thread.
     */
    private volatile GuardStatus guardStatus = GuardStatus.Unguard;

    public DeviceSection(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public GuardStatus getGuardStatus() {
        return guardStatus;
    }

    public void setGuardStatus(GuardStatus guardStatus) {
        this.guardStatus = guardStatus;
    }
}
