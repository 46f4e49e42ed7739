/*
 * Process-wide registry of gateway devices in a concurrent map keyed by getId; add with an
 * existing id replaces the old device, and get returns null for an unknown id.
 */
package kros.gate.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.interfaces.IDevice;

/**
 * Приборы шлюза по их номерам.
 */
public class Devices {

    private static final Devices INSTANCE = new Devices();
    private final Map<Long, IDevice> devices = new ConcurrentHashMap<>();

    public static Devices getInstance() {
        return INSTANCE;
    }

    public IDevice get(long id) {
        return devices.get(id);
    }

    public void add(IDevice device) {
        devices.put(device.getId(), device);
    }
}
