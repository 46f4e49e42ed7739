/*
 * Extender identified by the 1-based index KrosGate assigns; link-fault and box-open checks return
 * false on every call.
 */
package kros.gate.primitives;

import kros.common.interfaces.IExtender;

/**
 * Расширитель прибора.
 */
public class DeviceExtender implements IExtender {

    private final int index;

    public DeviceExtender(int index) {
        this.index = index;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public boolean isLinkFault() {
        return false;
    }

    @Override
    public boolean isBoxOpened() {
        return false;
    }
}
