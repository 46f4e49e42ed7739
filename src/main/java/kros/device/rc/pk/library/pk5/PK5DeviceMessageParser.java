/*
 * Turns a raw device message payload into a PK4DeviceMessage. It reads a fixed header (id,
 * seconds-based time, message code, status byte) starting at offset 3 and maps the code to an
 * event through MAP. It then walks tagged fields: some set message attributes (area, zone, ext,
 * user, ust, time), and the others are collected in order into a parameter list. A second pass,
 * keyed by message code, turns parameters into typed fields or refines the event type, then joins
 * whatever remains into text stored as the source message or the value. Code 3632 renders packed
 * records through extractDataEventsFromArray; all state is local except the read-only MAP.
 */
package kros.device.rc.pk.library.pk5;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kros.common.exceptions.OutOfBufferException;
import kros.common.toolbox.ByteBuffer;
import kros.device.rc.pk.library.messages.PK4DeviceAliasedEntity;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageException;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.envelope.enums.Event;

/**
 * Парсер сообщений.
 */
public class PK5DeviceMessageParser {

    /**
     * Код сообщения прибора -> код события (или массив кодов событий, выбираемых по статусу).
     */
    private static final Map<Integer, Object> MAP = new HashMap<Integer, Object>();

    static {
        // Filled once in this static initializer and only read by parse afterwards; a code missing
        // here leaves the event as UNKNOWN_MESSAGE, though the raw code is still kept on the
        // message.
        MAP.put(1287, 10662);
        MAP.put(1288, 10822);
        MAP.put(1281, 20305);
        MAP.put(1312, 10728);
        MAP.put(1300, 10728);
        MAP.put(83, 10112);
        MAP.put(51, 10121);
        MAP.put(50, 10122);
        MAP.put(2, 10123);
        MAP.put(18, 10139);
        MAP.put(24, 10140);
        MAP.put(147, 10458);
        MAP.put(117, 10801);
        MAP.put(118, 10802);
        MAP.put(119, 10803);
        MAP.put(46, 10805);
        MAP.put(47, 10806);
        MAP.put(149, 10820);
        MAP.put(145, 20134);
        MAP.put(1024, 10403);
        MAP.put(1025, 20403);
        MAP.put(1293, 20407);
        MAP.put(2054, 20818);
        MAP.put(642, 10308);
        MAP.put(678, 10324);
        MAP.put(677, 10330);
        MAP.put(611, 10353);
        MAP.put(517, 10802);
        MAP.put(518, 10803);
        MAP.put(514, 10815);
        MAP.put(2050, 10601);
        MAP.put(1284, 10624);
        MAP.put(2055, 10630);
        MAP.put(3891, 10726);
        MAP.put(3622, 10726);
        MAP.put(2049, 10834);
        MAP.put(0, 20130);
        MAP.put(1294, 20520);
        MAP.put(2056, 20631);
        MAP.put(2057, 20632);
        MAP.put(20, 10144);
        MAP.put(354, 10461);
        MAP.put(321, 10808);
        MAP.put(353, 10809);
        MAP.put(292, 10810);
        MAP.put(290, 10811);
        MAP.put(355, 10812);
        MAP.put(1539, 10301);
        MAP.put(1538, 10663);
        MAP.put(587, 10824);
        MAP.put(588, 10825);
        MAP.put(1793, 10350);
        MAP.put(1794, 10831);
        MAP.put(1795, 10832);
        MAP.put(1796, 10833);
        MAP.put(3892, 10608);
        MAP.put(3889, 10854);
        MAP.put(3888, 10871);
        MAP.put(3890, 10881);
        MAP.put(1301, 10428);
        MAP.put(194, 20450);
        MAP.put(3633, 10471);
        // Array entries are indexed by the status byte; for two-element arrays status 1 picks the
        // first element and status 2 the second, so code 3847 with status 2 yields 20345.
        MAP.put(3847, new Integer[]{10345, 20345});
        MAP.put(673, new Integer[]{10380, 20380});
        MAP.put(676, new Integer[]{10141, 20141});
        MAP.put(675, new Integer[]{10142, 20142});
        MAP.put(113, new Integer[]{10151, 20151});
        MAP.put(114, new Integer[]{10154, 20154});
        MAP.put(193, new Integer[]{10139, 20139});
        MAP.put(49, new Integer[]{10120, 20120});
        MAP.put(82, new Integer[]{10111, 20111});
        MAP.put(81, new Integer[]{10110, 20110});
        MAP.put(2051, 20602);
        MAP.put(1543, new Integer[]{10302, 20311});
        MAP.put(1289, new Integer[]{10429, 20462});
        MAP.put(1286, new Integer[]{10821, 10654});
        MAP.put(289, new Integer[]{10137, 20137});
        MAP.put(577, new Integer[]{10658, 10828});
        MAP.put(115, new Integer[]{10158, 20158});
        MAP.put(116, new Integer[]{10159, 20159});
        MAP.put(589, new Integer[]{10839, 10841});
        MAP.put(1542, new Integer[]{10829, 20301});
        MAP.put(590, new Integer[]{10876, 20311});
        MAP.put(1290, new Integer[]{10393, 20393});
        MAP.put(680, new Integer[]{10333, 20333});
        MAP.put(609, new Integer[]{10866, 20866});
        // This is the only three-element array, so parse skips the status decrement for it: status
        // 0 gives 20421, status 1 gives 20422 and status 2 gives 20421.
        MAP.put(1285, new Integer[]{20421, 20422, 20421});
        MAP.put(1291, new Integer[]{10710, 20710});
    }

    /**
     * Парсинг сообщения.
     *
     * @param param сообщение пакета
     * @return DeviceMessage сообщение для общения с сервером по протоколу
     * @throws PK4DeviceMessageException
     * @throws OutOfBufferException
     */
    public static PK4DeviceMessage parse(byte[] param) throws PK4DeviceMessageException, OutOfBufferException {
        ByteBuffer packet = new ByteBuffer(param);

        // Stays the result whenever the code is unmapped or the status falls outside the chosen
        // array.
        int event = Event.UNKNOWN_MESSAGE.getCode();
        
        // The header starts at offset 3; the bytes before it are not interpreted by this parser.
        packet.setPos(3);
        long id = packet.getDWord();
        // Device time is in seconds; the long literal keeps the multiplication to milliseconds in
        // long arithmetic.
        Timestamp time = new Timestamp(packet.getDWord() * 1000L);
        int code = packet.getWord();
        int status = packet.getByte();

        if (MAP.containsKey(code)) {
            if (MAP.get(code) instanceof Integer[]) {
                Integer[] events = (Integer[]) MAP.get(code);
                // для двухэлементных массивов статус начинается с 1
                if (events.length < 3) {
                    // Trace: status 1 becomes index 0 and status 0 stays 0, so both select the
                    // first element, while status 2 becomes index 1.
                    if (status > 0) status--;
                }
                    
                // An index past the end, for example status 3 on a two-element array (index 2),
                // leaves the event as UNKNOWN_MESSAGE.
                if (status >= 0 && status < events.length) {
                    event = events[status];
                }
            } else {
                event = (int)MAP.get(code);
            }
        }

        // The message is built before the tag loop so that tags can override the header time and
        // fill in the entities.
        PK4DeviceMessage msg = new PK4DeviceMessage(Event.getValue(event));
        msg.setTs(time);
        msg.setId(id);
        // Keeps the raw device code even when the event could not be mapped.
        msg.setSourceCode(code);

        // Holds loose values in tag order; the elements have mixed types (Boolean, String,
        // Timestamp, Integer, Long and whatever the other readers return), and the code-specific
        // pass below indexes them by position.
        List<Object> params = new ArrayList<Object>();

        // Continues while at least four unread bytes remain for the type and length read at the
        // top of each step.
        while ((packet.length() - packet.getPos()) >= 4) {
            int type = packet.getWord();
            // The length is used only by tags 516 and 770, as the string length; every other tag
            // reads its value with a fixed reader.
            int len = packet.getWord();

            switch (type) {
                case 257:
                    // Any nonzero byte becomes true.
                    params.add(packet.getByte() != 0);
                    break;
                case 258:
                    params.add(packet.getShortString());
                    break;
                case 259:
                    // Tag 259 carries area, zone, ext, user and ust in this fixed order, followed
                    // by one more byte.
                    msg.setArea(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    msg.setZone(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    msg.setExt(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    msg.setUser(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    // User number 0 means no user; the code-specific branches below test for a
                    // null user.
                    if (msg.getUser().getNum() == 0) {
                        msg.setUser(null);
                    }
                    msg.setUst(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    if (msg.getUst().getNum() == 0) {
                        msg.setUst(null);
                    }
                    // Reads and discards the trailing byte of tag 259 so that the next tag header
                    // starts in the right place.
                    packet.getByte();
                    break;
                case 260:
                    params.add(new Timestamp(packet.getDWord() * 1000L));
                    break;
                case 261:
                    // The mask keeps the low eight bits, so the stored Integer lies in 0..255.
                    params.add(packet.getByte() & 0xFF);
                    break;
                case 262:
                    // Replaces the header time with the time carried in the tag.
                    msg.setTs(new Timestamp(packet.getDWord() * 1000L));
                    break;
                case 513:
                    params.add(packet.getByte() & 0xFF);
                    break;
                case 514:
                    params.add(packet.getString());
                    break;
                case 516:
                    try {
                        // Parsed in the JVM default time zone; a malformed date aborts the whole
                        // parse as a PK4DeviceMessageException.
                        params.add(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(packet.getZString(len)));
                    } catch (ParseException ex) {
                        throw new PK4DeviceMessageException(ex);
                    }
                    break;
                case 517:
                    params.add(packet.getWord() & 0xFFFF);
                    break;
                case 518:
                    msg.setArea(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    break;
                case 769:
                    params.add(packet.getByte());
                    break;
                case 770:
                    params.add(packet.getZString(len));
                    break;
                case 773:
                    params.add((packet.getDWord() & 0xFFFFFFFF));
                    break;
                case 774:
                    msg.setZone(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    break;
                case 1025:
                    params.add(packet.getWord() & 0xFFFF);
                    break;
                case 1026:
                    params.add(packet.getRest());
                    break;
                case 1030:
                    msg.setUser(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    break;
                case 1281:
                    params.add(packet.getWord());
                    break;
                case 1286:
                    msg.setExt(new PK4DeviceAliasedEntity(packet.getByte(), ""));
                    break;
                case 1537:
                    params.add(packet.getDWord() & 0xFFFFFFFF);
                    break;
                case 1542:
                    params.add(packet.getByte());
                    break;
                case 1793:
                    params.add(packet.getDWord());
                    break;
                case 1798:
                    params.add(packet.getByte());
                    break;
            }
        }

        // Code-specific handling; each branch that consumes parameters clears them so that they do
        // not reappear in the joined text below.
        if (params.size() > 0) {
            switch (code) {
                case 50:
                case 51:
                case 145:
                case 1300:
                    // These codes drop all of their parameters, so they never produce a text
                    // value.
                    params.clear();
                    break;
                case 147:  //если зона не на охране
                    // User numbers 1..250 mean a person; 252, 253 and 254 select specific types;
                    // any other number above 250 keeps the MAP event. In every case above 250 the
                    // user is removed from the message.
                    if (msg.getUser() == null) {
                        msg.setType(Event.ZONE_NOT_ARMED);
                        
                    } else if (msg.getUser().getNum() <= 250) {
                        msg.setType(Event.ZONE_NOT_ARMED_BY_USER);
                    } else {
                        switch ((int) msg.getUser().getNum()) {
                            case 252:
                                msg.setType(Event.ZONE_NOT_ARMED_BY_SMS);
                                break;
                            case 253:
                                msg.setType(Event.ZONE_NOT_ARMED_BY_REMOTE);
                                break;
                            case 254:
                                msg.setType(Event.ZONE_NOT_ARMED);
                                break;
                        }
                        msg.setUser(null);
                    }

                    params.clear();
                    break;

                case 289:
                case 587:
                case 588:
                case 589:
                case 1542:
                case 1543:
                    if (!params.isEmpty()) {
                        // The first parameter is converted to text and parsed as a long; a
                        // non-numeric value such as a String or Boolean throws
                        // NumberFormatException out of parse.
                        msg.setUst(new PK4DeviceAliasedEntity(Long.parseLong("" + params.get(0)), ""));
                        params.clear();
                    }
                    break;

                case 1024: // если сняли раздел с охраны
                    // Uses the same user-number scheme as code 147, with the area-disarmed event
                    // types.
                    if (msg.getUser() == null) {
                        msg.setType(Event.AREA_DISARMED);
                        
                    } else if (msg.getUser().getNum() <= 250) {
                        msg.setType(Event.AREA_DISARMED_BY_USER);
                    } else {
                        switch ((int) msg.getUser().getNum()) {
                            case 252:
                                msg.setType(Event.AREA_DISARMED_BY_SMS);
                                break;
                            case 253:
                                msg.setType(Event.AREA_DISARMED_BY_REMOTE);
                                break;
                            case 254:
                                msg.setType(Event.AREA_DISARMED);
                                break;
                        }
                        msg.setUser(null);
                    }
                    params.clear();
                    break;

                case 1025: // если поставили раздел на охрану
                    // Same user-number scheme as codes 147 and 1024, with the area-armed event
                    // types.
                    if (msg.getUser() == null) {
                        msg.setType(Event.AREA_ARMED);
                        
                    } else if (msg.getUser().getNum() <= 250) {
                        msg.setType(Event.AREA_ARMED_BY_USER);
                    } else {
                        switch ((int) msg.getUser().getNum()) {
                            case 252:
                                msg.setType(Event.AREA_ARMED_BY_SMS);
                                break;
                            case 253:
                                msg.setType(Event.AREA_ARMED_BY_REMOTE);
                                break;
                            case 254:
                                msg.setType(Event.AREA_ARMED);
                                break;
                        }
                        msg.setUser(null);
                    }
                    params.clear();
                    break;

                case 1286: // если версия по
                    // Shows the first parameter under a software-version label.
                    msg.setValue("Версия ПО " + params.get(0));
                    params.clear();
                    break;

                case 1299:
                case 3607:
                    // Builds "hm" plus the first parameter, followed by the second when there are
                    // exactly two or by the third when there are more; for example [5, 7, 9] gives
                    // "hm5 9".
                    msg.setSourceMessage( "hm" + params.get(0) + (params.size() == 2 ? " " + params.get(1) : (params.size() > 2 ? " " + params.get(2) : "")));
                    params.clear();
                    break;

                case 1301:
                    // Shows the first parameter as a people count.
                    msg.setValue(params.get(0) + " чел.");
                    params.clear();
                    break;

                case 2055: // номер СИМ-карты - первый числовой параметр
                    // The first parameter whose text parses as an int becomes the SIM number and
                    // the loop stops; non-numeric ones are skipped, and if none parse the SIM
                    // field is left unset.
                    for (Object parameter : params) {
                        try {
                            msg.setSimCard(Integer.parseInt(parameter + ""));
                        } catch (NumberFormatException ex) {
                            continue;
                        }
                        break;
                    }
                    params.clear();
                    break;

                case 3606:
                    // With fewer than two parameters nothing is cleared, so the single value falls
                    // through to the general join below.
                    if (params.size() > 1) {
                        msg.setSourceMessage( "sh" + params.get(0) + "-" + params.get(1));
                        params.clear();
                    }
                    break;

                case 3622: // если баланс
                    // Normalises the balance text. For example, "Баланс 120р Sim1" loses its
                    // prefix to become "120р Sim1", then becomes "120 руб. (SIM1)". Any text
                    // containing "??" is replaced wholesale before these steps.
                    String str = params.get(0) + "";
                    if (str.contains("??")) {
                        str = "Неопределено";
                    }
                    if(str.contains("Баланс ")) {
                        str = str.replace("Баланс ", "");
                    }
                    if (str.contains("р Sim")) {
                        str = str.replace("р Sim", " руб. (SIM") + ")";
                    }
                    msg.setBalance(str);
                    params.clear();
                    break;

                case 3890:
                    // Shows the first parameter as a percentage.
                    msg.setValue(params.get(0) + " %");
                    params.clear();
                    break;

                case 3891: // если баланс
                    msg.setBalance(params.get(0) + " руб.");
                    params.clear();
                    break;

                case 3892:
                    msg.setValue(params.get(0) + " руб.");
                    params.clear();
                    break;
            }
        }

        // Collects the text that ends up as either the source message or the value.
        String str = "";

        // General path: parameters whose text is empty or "0" are skipped and the rest are
        // space-separated. For example, [0, "abc", 12] gives "abc 12"; a Boolean false is not
        // skipped because its text is "false".
        if (code != 3632  && !(code == 2052 && status == 1)) {
            for (Object o : params) {
                if ((o + "").isEmpty() || "0".equals((o + "").trim())) {
                    continue;
                }
                if (!str.isEmpty()) {
                    str += " ";
                }
                str += o + "";
            }
        } else {
            if (code == 2052 && status == 1) {
                if (!params.isEmpty()) {
                    // Code 2052 with status 1 keeps only the first parameter, prefixed with
                    // "start:".
                    str += "start:" + params.get(0);
                }
            } else {
                StringBuilder sb = new StringBuilder();
                // For code 3632 the status marks the part of a record series: 1 starts it (numbers
                // get the "start:" prefix), 2 ends it with the literal "end", and any other status
                // carries data records.
                switch (status) {
                    case 1:
                        //начало документа
                        str += extractDataEventsFromArray(params, sb, "start:");
                        break;
                    case 2:
                        //конец документа
                        str += "end";
                        break;
                    default:
                        //данные сообщения
                        str += extractDataEventsFromArray(params, sb, "");
                        break;  
                }
            }
        }

        if (!str.isEmpty()) {
            // Text for an unmapped event is kept as the source message, so it is not lost; for a
            // mapped event it becomes the value.
            if (event == Event.UNKNOWN_MESSAGE.getCode()) {
                msg.setSourceMessage(str);
            } else {
                msg.setValue(str);
            }
        }

        return msg;
    }
    
    public static PK4DeviceMessage parse(PK4MessageSubpacket param) throws PK4DeviceMessageException, OutOfBufferException {
        // Delegates to the byte-array parser using the subpacket's data.
        return parse(param.getData());
    }

    
    /*
     *   Упакованные события преобразуются в JSON-объекты, числа дописываются с префиксом status
    */
    private static String extractDataEventsFromArray(List<Object> params, StringBuilder sb, String status) throws OutOfBufferException {
        // Byte arrays are unpacked as records and Numbers are appended with the given prefix;
        // other parameter types are ignored. Objects are appended back to back with no separator,
        // and the caller's builder is extended rather than cleared, so its earlier content is part
        // of the returned string.
        for (Object o : params) {
            if (o instanceof byte[]) {
                ByteBuffer parser = new ByteBuffer((byte[]) o);
                sb.append("{");
                // Record time is in seconds and is formatted in GMT, while the date string of tag
                // 516 in parse is read in the default time zone.
                Timestamp unpackTimestamp = new Timestamp(parser.getDWord() * 1000L);
                Date d = new Date(unpackTimestamp.getTime());
                SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
                formatDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
                formatTime.setTimeZone(TimeZone.getTimeZone("GMT"));
                sb.append("\"date\":\"").append(formatDate.format(d)).append("\",");
                sb.append("\"time\":\"").append(formatTime.format(d)).append("\",");
                long messID = parser.getDWord();
                sb.append("\"id\":\"").append(messID).append("\",");
                int eventCode = parser.getWord();
                sb.append("\"event\":\"").append(eventCode).append("\",");
                // The remaining record fields are read in this fixed order; every field is written
                // as a quoted string, and consumers depend on the key names exactly as spelled,
                // including "zona".
                int part = parser.getByte();
                sb.append("\"part\":\"").append(part).append("\",");
                int zone = parser.getByte();
                sb.append("\"zona\":\"").append(zone).append("\",");
                int user = parser.getByte();
                sb.append("\"user\":\"").append(user).append("\",");
                int ext = parser.getByte();
                sb.append("\"ext\":\"").append(ext).append("\",");
                int state = parser.getByte();
                sb.append("\"state\":\"").append(state).append("\"");
                sb.append("}");
            }
            if (o instanceof Number) {
                // For example, a prefix of "start:" and the number 42 append "start:42".
                sb.append(status).append(o);
            }
        }
        return sb.toString();
    }

}
