/*
 * Tests PK5DeviceMessageParser on subpackets built byte by byte with DataOutputStream, which
 * writes big-endian. Values are wrapped as typed parameters, and code, status and parameters are
 * then wrapped in a type-1 subpacket with its length header. The tests check event mapping,
 * status-dependent events, the user behind arming, packed records, balance texts, and inputs that
 * must fail.
 */
package kros.device.rc.pk.library.pk5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import kros.common.exceptions.OutOfBufferException;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.messages.parser.PK4DeviceMessageException;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.envelope.enums.Event;

public class PK5DeviceMessageParserTest {

    /**
     * Seconds since the epoch; the parsed timestamp is expected in milliseconds, hence TIME *
     * 1000L below.
     */
    private static final long TIME = 1764576000L; // 2025-12-01 08:00:00 UTC

    // parameter: word type, word length, value
    private static byte[] param(int type, byte... value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Type and length are each 2-byte words; the length counts only the value bytes.
        data.writeShort(type);
        data.writeShort(value.length);
        data.write(value);
        return bytes.toByteArray();
    }

    private static byte[] text(int type, String text) throws IOException {
        byte[] value = text.getBytes("windows-1251");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The string length sits inside the value, so the parameter length is the string length
        // plus 2.
        new DataOutputStream(bytes).writeShort(value.length);
        bytes.write(value);
        return param(type, bytes.toByteArray());
    }

    // area, zone, ext, user, ust of parameter 259
    private static byte[] entities(int user) throws IOException {
        // Only the user byte varies between cases; area is 1 throughout, which the arming test
        // asserts.
        return param(259, (byte) 1, (byte) 2, (byte) 0, (byte) user, (byte) 0, (byte) 0);
    }

    // a type-1 subpacket: byte type, word length, dword id, dword time, word code, byte status, parameters
    private static byte[] message(int code, int status, byte[]... params) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeInt(77);
        // TIME is below 2^31, so the int cast loses nothing.
        data.writeInt((int) TIME);
        data.writeShort(code);
        data.writeByte(status);
        for (byte[] p : params) {
            data.write(p);
        }
        ByteArrayOutputStream subpacket = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(subpacket);
        head.writeByte(1);
        // The length counts the body plus 3 for the type byte and length word: a body with no
        // parameters is 4+4+2+1 = 11 bytes, giving 14.
        head.writeShort(body.size() + 3);
        body.writeTo(subpacket);
        return subpacket.toByteArray();
    }

    private static PK4DeviceMessage parse(int code, int status, byte[]... params) throws Exception {
        return PK5DeviceMessageParser.parse(message(code, status, params));
    }

    @Test
    public void aPanelMessageBecomesADeviceMessageWithItsEvent() throws Exception {
        // Passes a PK4MessageSubpacket directly, while the parse helper uses the byte-array
        // overload.
        PK4DeviceMessage msg = PK5DeviceMessageParser.parse(new PK4MessageSubpacket(message(1287, 0, param(774, (byte) 5))));
        assertEquals(10662, msg.getType().getCode());
        assertEquals(77, msg.getId());
        // Seconds in the subpacket become milliseconds in the message timestamp.
        assertEquals(TIME * 1000L, msg.getTs().getTime());
        assertEquals(1287, msg.getSourceCode());
        // Parameter 774 carries the zone number, here 5.
        assertEquals(5, msg.getZone().getNum());
        assertEquals(10881, parse(3890, 0, param(1025, (byte) 0, (byte) 61)).getType().getCode());
        assertEquals(10301, parse(1539, 0).getType().getCode());
        assertEquals(10832, parse(1795, 0).getType().getCode());
        // The two bytes of parameter 1025, 0 and 61, become the value "61 %".
        assertEquals("61 %", parse(3890, 0, param(1025, (byte) 0, (byte) 61)).getValue());
        // A code with no event mapping yields UNKNOWN_MESSAGE but keeps the text of parameter 514
        // as the source message.
        PK4DeviceMessage unmapped = parse(3601, 0, text(514, "KS1-12345\nEC-1"));
        assertSame(Event.UNKNOWN_MESSAGE, unmapped.getType());
        assertEquals("KS1-12345\nEC-1", unmapped.getSourceMessage());
    }

    @Test
    public void byStatusArraysPickTheirEventByStatus() throws Exception {
        // For code 3847, statuses 0 and 1 share one event, status 2 has another, and status 3 is
        // beyond those covered, so it gives UNKNOWN_MESSAGE.
        assertEquals(10345, parse(3847, 0).getType().getCode());
        assertEquals(10345, parse(3847, 1).getType().getCode());
        assertEquals(20345, parse(3847, 2).getType().getCode());
        assertSame(Event.UNKNOWN_MESSAGE, parse(3847, 3).getType());
        assertEquals(20421, parse(1285, 0).getType().getCode());
        assertEquals(20422, parse(1285, 1).getType().getCode());
        assertEquals(20421, parse(1285, 2).getType().getCode());
        assertSame(Event.UNKNOWN_MESSAGE, parse(1285, 3).getType());
    }

    @Test
    public void armingAndZoneMessagesTellWhoDidIt() throws Exception {
        // Every case also carries parameter 261 after the entities.
        byte[] more = param(261, (byte) 1);
        // Each row holds a code, a user byte, the expected event and the expected user number.
        // User bytes 3, 7, 9 and 250 name a user; 252 and 253 select the SMS and remote variants
        // with no user; 254 and 0 give the plain event.
        Object[][] cases = {
            {1025, 3, Event.AREA_ARMED_BY_USER, 3L}, {1025, 250, Event.AREA_ARMED_BY_USER, 250L},
            {1025, 252, Event.AREA_ARMED_BY_SMS, null}, {1025, 253, Event.AREA_ARMED_BY_REMOTE, null},
            {1025, 254, Event.AREA_ARMED, null}, {1025, 0, Event.AREA_ARMED, null},
            {1024, 7, Event.AREA_DISARMED_BY_USER, 7L}, {1024, 252, Event.AREA_DISARMED_BY_SMS, null},
            {1024, 253, Event.AREA_DISARMED_BY_REMOTE, null}, {1024, 0, Event.AREA_DISARMED, null},
            {147, 9, Event.ZONE_NOT_ARMED_BY_USER, 9L}, {147, 252, Event.ZONE_NOT_ARMED_BY_SMS, null},
            {147, 253, Event.ZONE_NOT_ARMED_BY_REMOTE, null}, {147, 254, Event.ZONE_NOT_ARMED, null},
            {147, 0, Event.ZONE_NOT_ARMED, null},
        };
        for (Object[] c : cases) {
            PK4DeviceMessage msg = parse((Integer) c[0], 0, entities((Integer) c[1]), more);
            assertSame(c[0] + "/" + c[1], c[2], msg.getType());
            // getNum is compared as a Long, so the expected users are long literals.
            assertEquals(c[0] + "/" + c[1], c[3], msg.getUser() == null ? null : msg.getUser().getNum());
            assertEquals(1, msg.getArea().getNum());
            assertNull(msg.getValue());
        }
    }

    @Test
    public void packedEventRecordsBecomeTheirJsonText() throws Exception {
        // A packed event record sent as parameter 1026; its fifteen bytes are expected back as the
        // JSON fields below.
        byte[] record = {0x69, 0x2D, 0x4B, 0x00, 0, 0, 0, 101, 0x04, 0x01, 1, 2, 3, 4, 5};
        // Code 3632 with status 1 announces a count taken from parameter 1025. Status 0 prefixes
        // each record's JSON with the number in parameter 1025, and status 2 gives "end".
        assertEquals("start:3", parse(3632, 1, param(1025, (byte) 0, (byte) 3)).getSourceMessage());
        assertEquals("2{\"date\":\"01.12.2025\",\"time\":\"08:00:00\",\"id\":\"101\",\"event\":\"1025\","
                + "\"part\":\"1\",\"zona\":\"2\",\"user\":\"3\",\"ext\":\"4\",\"state\":\"5\"}",
                parse(3632, 0, param(1025, (byte) 0, (byte) 2), param(1026, record)).getSourceMessage());
        assertEquals("end", parse(3632, 2).getSourceMessage());
        // Code 2052 uses the same start form, but its records are plain text from parameter 514.
        assertEquals("start:12", parse(2052, 1, param(1025, (byte) 0, (byte) 12)).getSourceMessage());
        assertEquals("power on", parse(2052, 0, text(514, "power on")).getSourceMessage());
    }

    @Test
    public void balanceTexts() throws Exception {
        // From the balance text, the amount and the SIM number are extracted into a fixed form;
        // text with no balance in it gives "Неопределено".
        assertEquals("100 руб. (SIM1)", parse(3622, 0, text(514, "Баланс 100р Sim1")).getBalance());
        assertEquals("Неопределено", parse(3622, 0, text(514, "??")).getBalance());
        // Code 3891 takes the balance as a number from parameter 1025.
        assertEquals("42 руб.", parse(3891, 0, param(1025, (byte) 0, (byte) 42)).getBalance());
    }

    @Test(expected = PK4DeviceMessageException.class)
    public void aDateThatDoesNotParseFails() throws Exception {
        // Parameter 516 is expected to hold a date; text that does not parse as one raises
        // PK4DeviceMessageException.
        parse(3601, 0, param(516, "yesterday".getBytes("windows-1251")));
    }

    @Test(expected = OutOfBufferException.class)
    public void aMessageCutShortFails() throws Exception {
        // The two value bytes of parameter 1793 are too few for the parser, which reads past them
        // and throws OutOfBufferException.
        parse(3601, 0, param(1793, (byte) 0, (byte) 1));
    }
}
