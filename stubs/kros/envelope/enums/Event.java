package kros.envelope.enums;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the KROS envelope library (kros-envelope), which can't be had here:
 * the event catalogue. It holds the events the parser names; any other code gets an event of its own.
 */
public final class Event {

    private static final Map<Integer, Event> EVENTS = new ConcurrentHashMap<>();

    public static final Event UNKNOWN_MESSAGE = named("UNKNOWN_MESSAGE", 0);
    public static final Event ZONE_NOT_ARMED = named("ZONE_NOT_ARMED", 10458);
    public static final Event ZONE_NOT_ARMED_BY_USER = new Event("ZONE_NOT_ARMED_BY_USER", 10458);
    public static final Event ZONE_NOT_ARMED_BY_SMS = new Event("ZONE_NOT_ARMED_BY_SMS", 10458);
    public static final Event ZONE_NOT_ARMED_BY_REMOTE = new Event("ZONE_NOT_ARMED_BY_REMOTE", 10458);
    public static final Event AREA_DISARMED = named("AREA_DISARMED", 10403);
    public static final Event AREA_DISARMED_BY_USER = new Event("AREA_DISARMED_BY_USER", 10403);
    public static final Event AREA_DISARMED_BY_SMS = new Event("AREA_DISARMED_BY_SMS", 10403);
    public static final Event AREA_DISARMED_BY_REMOTE = new Event("AREA_DISARMED_BY_REMOTE", 10403);
    public static final Event AREA_ARMED = named("AREA_ARMED", 20403);
    public static final Event AREA_ARMED_BY_USER = new Event("AREA_ARMED_BY_USER", 20403);
    public static final Event AREA_ARMED_BY_SMS = new Event("AREA_ARMED_BY_SMS", 20403);
    public static final Event AREA_ARMED_BY_REMOTE = new Event("AREA_ARMED_BY_REMOTE", 20403);

    private final String name;
    private final int code;

    private Event(String name, int code) {
        this.name = name;
        this.code = code;
    }

    private static Event named(String name, int code) {
        Event event = new Event(name, code);
        EVENTS.put(code, event);
        return event;
    }

    public int getCode() {
        return code;
    }

    public static Event getValue(int code) {
        return EVENTS.computeIfAbsent(code, c -> new Event("EVENT_" + c, c));
    }

    @Override
    public String toString() {
        return name;
    }
}
