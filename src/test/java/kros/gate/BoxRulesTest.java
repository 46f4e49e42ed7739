/*
 * Tests the shared BoxForConfiguratorSingleton by feeding it messages that carry only a device, a
 * source code and a text. Each test uses its own device numbers, so state left in the shared
 * instance by one test does not affect another.
 */
package kros.gate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import config_parser.ValueDescription;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;

public class BoxRulesTest {

    private static final BoxForConfiguratorSingleton BOX = BoxForConfiguratorSingleton.getInstance();

    private static void feed(long device, int code, String text) {
        PK4DeviceMessage msg = new PK4DeviceMessage(Event.UNKNOWN_MESSAGE);
        msg.setDevice(device);
        msg.setSourceCode(code);
        msg.setSourceMessage(text);
        BOX.handle(msg);
    }

    @Test
    public void eventsAndLogsCountToTheirEnd() {
        // "start:2" announces two event records, which are counted per device; the end status
        // comes only from the explicit "end" message.
        feed(91, 3632, "start:2");
        feed(91, 3632, "1{\"id\":\"5\"}");
        feed(91, 3632, "2{\"id\":\"6\"}");
        assertEquals(2, (int) BOX.getCountEvents().get(91L));
        assertEquals("[1{\"id\":\"5\"}, 2{\"id\":\"6\"}]", BOX.getEvents(91).values().toString());
        assertFalse(BOX.isEndStatus(91));
        feed(91, 3632, "end");
        assertTrue(BOX.isEndStatus(91));

        // Logs have no end message: the status turns to end once the two announced lines have
        // arrived.
        feed(92, 2052, "start:2");
        feed(92, 2052, "first");
        assertFalse(BOX.isEndStatus(92));
        feed(92, 2052, "second");
        assertTrue(BOX.isEndStatus(92));
        assertEquals("[first, second]", BOX.getLogs(92).toString());
    }

    @Test
    public void theKeysOfOneMessageAreTheCurrentConfig() {
        feed(93, 3601, "KS1-1\nLM1-2.30\nUA1-!a.1\nEC-1");
        // After the current config is deleted, the next config message alone forms the current
        // config, while the device config keeps merging: lm1 updates to 3, and ks1 and the derived
        // ua stay.
        BOX.deleteCurrentConfig(93);
        feed(93, 3601, "LM1-3.40");
        Map<String, ValueDescription> current = BOX.getConfigCurrent(93);
        assertTrue(current.containsKey("lm1"));
        assertFalse(current.containsKey("ks1"));
        assertEquals("3", BOX.getConfigDevices(93).get("lm1").getSubValues().get(1).getValue());
        assertEquals("1", BOX.getConfigDevices(93).get("ks1").getSubValues().get(1).getValue());
        assertEquals("1", BOX.getConfigDevices(93).get("ua").getSubValues().get(1).getValue());
        // A text with no parseable key leaves no current config at all.
        feed(94, 3601, "hm5");
        assertNull(BOX.getConfigCurrent(94));
    }
}
