/*
 * Accumulates, per device id, what the gateway hears from devices: KrosGate registers this object
 * as an Envelopes hook, and handle sorts each PK4DeviceMessage by its source code into events,
 * logs, GSM level or configuration text. Event and log transfers open with a "start:N" message
 * carrying the expected count; events end on an explicit "end", logs end once N lines arrived, and
 * both set the same per-device end flag. Readers poll the getters and reset state with the delete
 * and remove methods.
 */
package kros.device.rc.pk.library;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

import config_parser.ValueDescription;
import config_parser.parser.Parser;
import kros.common.interfaces.IReactor;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

/**
 * Хранилище конфигуратора по номеру прибора: конфигурация, ключи, изменённые с последнего
 * deleteCurrentConfig, события, логи и уровень GSM. Наполняется сообщениями прибора как обработчик шлюза.
 */
public class BoxForConfiguratorSingleton implements IReactor {

    /**
     * Source codes that route a message in handle; any other code falls to the configuration
     * branch.
     */
    private static final int EVENTS_CODE = 3632;
    private static final int LOGS_CODE = 2052;
    private static final int GSM_SIGNAL_CODE = 3890;
    /**
     * Prefix of the message opening an event or log transfer; the rest must be a decimal count,
     * e.g. "start:12" gives 12, or parseInt throws.
     */
    private static final String START = "start:";
    private static final BoxForConfiguratorSingleton INSTANCE = new BoxForConfiguratorSingleton();
    /**
     * Every configuration key the device has sent, handed to Parser with each reply; only
     * removeDevice clears it.
     */
    private final Map<Long, HashMap<String, ValueDescription>> configDevices = new ConcurrentHashMap<>();
    /**
     * Only keys parsed since the last deleteCurrentConfig, so a reader can tell what the latest
     * replies held.
     */
    private final Map<Long, Map<String, ValueDescription>> configCurrent = new ConcurrentHashMap<>();
    private final Map<Long, Map<Integer, String>> events = new ConcurrentHashMap<>();
    private final Map<Long, Integer> countEvents = new ConcurrentHashMap<>();
    private final Map<Long, List<String>> logs = new ConcurrentHashMap<>();
    private final Map<Long, Integer> countLogs = new ConcurrentHashMap<>();
    /**
     * Device ids whose event or log transfer is complete; events and logs share this one flag, so
     * a stale entry makes isEndStatus true at once for the next transfer until removeEndStatus
     * clears it.
     */
    private final Set<Long> endStatus = ConcurrentHashMap.newKeySet();
    private final Map<Long, Integer> gsmSignal = new ConcurrentHashMap<>();
    private final Map<Long, Boolean> reserverdPower = new ConcurrentHashMap<>();

    public static BoxForConfiguratorSingleton getInstance() {
        return INSTANCE;
    }

    @Override
    public Object handle(Object param) {
        // Any other envelope type throws ClassCastException here, and a message whose device was
        // never set fails on unboxing; Envelopes logs either and moves to the next hook.
        PK4DeviceMessage msg = (PK4DeviceMessage) param;
        long id = (Long) msg.getDevice();
        String text = msg.getSourceMessage() == null ? "" : msg.getSourceMessage();
        switch (msg.getSourceCode()) {
            case EVENTS_CODE:
                if (text.startsWith(START)) {
                    // The expected event count is only stored; events finish on "end", not on
                    // reaching this count.
                    countEvents.put(id, Integer.parseInt(text.substring(START.length())));
                } else if (text.equals("end")) {
                    endStatus.add(id);
                } else if (!text.isEmpty()) {
                    Map<Integer, String> deviceEvents = getEvents(id);
                    // Numbers events 1, 2, 3 in arrival order; the skip-list map keeps them sorted
                    // by that number.
                    deviceEvents.put(deviceEvents.size() + 1, text);
                }
                break;
            case LOGS_CODE:
                if (text.startsWith(START)) {
                    countLogs.put(id, Integer.parseInt(text.substring(START.length())));
                } else if (!text.isEmpty()) {
                    getLogs(id).add(text);
                    // After "start:3" the third line sets the flag; with no prior start the count
                    // defaults to 0, so the first line already finishes the transfer.
                    if (getLogs(id).size() >= countLogs.getOrDefault(id, 0)) {
                        endStatus.add(id);
                    }
                }
                break;
            case GSM_SIGNAL_CODE:
                // Parses the text before the first " %": "73 %" gives 73, and a value without " %"
                // is parsed whole.
                gsmSignal.put(id, Integer.parseInt(msg.getValue().split(" %")[0].trim()));
                break;
            default:
                if (msg.getType() == Event.UNKNOWN_MESSAGE && !text.isEmpty()) {
                    // The first call gets the device's cumulative map; the second parses the same
                    // text on its own, and its keys go to configCurrent, whose map is created on
                    // first use.
                    Parser.parseConfig(text, getConfigDevices(id));
                    Map<String, ValueDescription> keys = Parser.parseConfig(text);
                    if (!keys.isEmpty()) {
                        configCurrent.computeIfAbsent(id, k -> new ConcurrentHashMap<>()).putAll(keys);
                    }
                }
                break;
        }
        // Returns true on every path that does not throw.
        return true;
    }

    public HashMap<String, ValueDescription> getConfigDevices(long id) {
        return configDevices.computeIfAbsent(id, k -> new HashMap<>());
    }

    public Map<String, ValueDescription> getConfigCurrent(long id) {
        // Returns null when no keys arrived since the last deleteCurrentConfig or ever.
        return configCurrent.get(id);
    }

    public void deleteCurrentConfig(long id) {
        configCurrent.remove(id);
    }

    public Map<Integer, String> getEvents(long id) {
        // Created on first use, so callers get the live map that handle keeps filling.
        return events.computeIfAbsent(id, k -> new ConcurrentSkipListMap<>());
    }

    public Map<Long, Integer> getCountEvents() {
        return countEvents;
    }

    public void deleteEvents(long id) {
        events.remove(id);
    }

    public List<String> getLogs(long id) {
        return logs.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
    }

    public Map<Long, Integer> getCountLogs() {
        return countLogs;
    }

    public void deleteLogs(long id) {
        logs.remove(id);
    }

    public boolean isEndStatus(long id) {
        return endStatus.contains(id);
    }

    public void removeEndStatus(long id) {
        endStatus.remove(id);
    }

    public Map<Long, Integer> getGsmSignal() {
        return gsmSignal;
    }

    public Map<Long, Boolean> getReserverdPower() {
        return reserverdPower;
    }

    public Map<String, String> getOKDevices(long id) {
        return Collections.emptyMap();
    }

    /**
     * Clears only the cumulative configuration and GSM level; events, logs, counts, current keys
     * and the end flag stay until their own delete or remove methods run.
     */
    public void removeDevice(long id) {
        configDevices.remove(id);
        gsmSignal.remove(id);
    }
}
