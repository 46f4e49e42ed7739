/*
 * Runs end-to-end tests of the gate against a panel process. Class setup starts the gate through
 * GateHelper, launches kros.panel.PanelStandIn in a second JVM that reaches the gate on port 5001
 * with the config, events and log files under stubs/panel, and waits until id 1 reports status
 * "3". Each test sends a query string such as id=1&cmd=32 through GateHelper, waits until a
 * progress counter reads "100", and then reads the result. All tests share one panel process and
 * its config, and nothing resets them between tests, so a write in one test stays visible to the
 * others.
 */
package kros.gate;

import static kros.gate.GateHelper.get;
import static kros.gate.GateHelper.post;
import static kros.gate.GateHelper.status;
import static kros.gate.GateHelper.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The gate and the panel stand-in, started and joined as the README says.
 */
public class PanelTest {

    /**
     * The one panel JVM for the whole class; the teardown destroys it.
     */
    private static Process panel;

    @BeforeClass
    public static void connectPanel() throws Exception {
        GateHelper.start();
        panel = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "kros.panel.PanelStandIn", "5001", "stubs/panel/config.ini", "stubs/panel/events.txt", "stubs/panel/log.txt")
                .redirectOutput(new File("target/panel-stand-in.log")).redirectErrorStream(true).start();
        // Setup waits for status "3", the state in which the status result describes the connected
        // device, as the first test shows.
        waitForStatus(1, result -> result.get("status").getAsString().equals("3"));
    }

    @AfterClass
    public static void disconnectPanel() throws Exception {
        // Killing the panel closes its connection, after which id 1 is expected to fall back from
        // "3" to "1".
        panel.destroy();
        waitForStatus(1, result -> result.get("status").getAsString().equals("1"));
    }

    /**
     * The progress object holds one counter per transfer (cfg, msg, log), and the tests take the
     * string "100" to mean that transfer is done.
     */
    private static String progress(JsonObject result, String name) {
        return result.getAsJsonObject("progress").get(name).getAsString();
    }

    /**
     * Returns the Gson text of the subvalues of the first entry with the given key, so callers
     * compare exact JSON, field order included. For example, "td" gives
     * [{"type":"TEXT","value":"PK5","index":1}]. Returns null when no key matches, which makes the
     * caller's assertEquals fail.
     */
    private static String configValue(JsonArray config, String key) {
        for (int i = 0; i < config.size(); i++) {
            JsonObject entry = config.get(i).getAsJsonObject();
            if (entry.get("key").getAsString().equals(key)) {
                return entry.getAsJsonArray("subvalues").toString();
            }
        }
        return null;
    }

    @Test
    public void statusTellsTheConnectedDevice() throws Exception {
        JsonObject result = waitForStatus(1, r -> r.get("status").getAsString().equals("3"));
        assertEquals("PK5", result.get("devtype").getAsString());
        assertEquals(2, result.getAsJsonArray("part").size());
        assertEquals(4, result.getAsJsonArray("lm").size());
        assertEquals("a1b2c3", result.get("ident").getAsString());
        assertEquals("5001", result.getAsJsonObject("temp_server").get("port").getAsString());
        // Date and time are checked only for their form (dd.mm.yyyy and hh:mm:ss), so the test
        // does not depend on the clock.
        assertTrue(result.get("date").getAsString().matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        assertTrue(result.get("time").getAsString().matches("\\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void readsThePanelsConfig() throws Exception {
        // The command answers "continue" before the config has arrived, so the test must wait for
        // cfg to reach "100" before asking configstate.
        assertEquals("continue", status(get("id=1&cmd=32")));
        waitForStatus(1, r -> progress(r, "cfg").equals("100"));
        // An empty configstate value gives the whole config. configstate=lm further down gives the
        // lm entries, two of them here.
        JsonArray config = get("id=1&configstate=").getAsJsonObject("result").getAsJsonArray("config");
        assertEquals("[{\"type\":\"TEXT\",\"value\":\"PK5\",\"index\":1}]", configValue(config, "td"));
        assertEquals("[{\"type\":\"INT\",\"value\":\"200\",\"index\":1},{\"type\":\"INT\",\"value\":\"300\",\"index\":2}]", configValue(config, "le1"));
        JsonArray lm = get("id=1&configstate=lm").getAsJsonObject("result").getAsJsonArray("config");
        assertEquals(2, lm.size());
        lm.forEach(entry -> assertTrue(entry.getAsJsonObject().get("key").getAsString().startsWith("lm")));
    }

    @Test
    public void writesChangedKeysToThePanel() throws Exception {
        waitForStatus(1, r -> r.get("status").getAsString().equals("3"));
        // Two keys are changed: ks1 with one TEXT subvalue, and lm2 with a SINGLE_ID and an INT.
        // Each subvalue carries its 1-based index.
        String change = "{\"config\":[{\"key\":\"ks1\",\"subvalues\":[{\"type\":\"TEXT\",\"value\":\"55555\",\"index\":1}]},"
                + "{\"key\":\"lm2\",\"subvalues\":[{\"type\":\"SINGLE_ID\",\"value\":\"3\",\"index\":1},{\"type\":\"INT\",\"value\":\"40\",\"index\":2}]}]}";
        // The post is only checked for "ok"; the test waits only after the cmd=31 that follows it.
        assertTrue(post("id=1", "configset", change).contains("\"ok\""));
        get("id=1&cmd=31");
        // the panel's echo ends the write, long before the 30-second clock would
        JsonObject result = waitForStatus(1, r -> progress(r, "cfg").equals("100"));
        // update reads true once the write has finished. updatestatus then lists the keys as the
        // panel echoed them, and these must match the sent subvalues exactly.
        assertTrue(result.get("update").getAsBoolean());
        JsonArray updated = get("id=1&updatestatus").getAsJsonArray("result");
        assertEquals("[{\"type\":\"TEXT\",\"value\":\"55555\",\"index\":1}]", configValue(updated, "ks1"));
        assertEquals("[{\"type\":\"SINGLE_ID\",\"value\":\"3\",\"index\":1},{\"type\":\"INT\",\"value\":\"40\",\"index\":2}]", configValue(updated, "lm2"));
        // an ini over 96 characters goes in two batches, each with its own keys
        String ini = "ks1-123456789012345678901234567890123456789012345\ntn1-*23\nua1-!admin.1234\nle1-200.300\ngs1-server.5001\nsz-1,2\nul-1\nor1-1\n";
        // The ini is 120 characters in 8 lines. The tn1 line ends at character 58 and the or1 line
        // at 120, one on each side of 96, so the checks below look at keys from both batches. or1
        // reads back typed as BOOLEAN although it was sent as plain text.
        assertTrue(post("id=1", "cmd=4", ini).contains("\"ok\""));
        get("id=1&cmd=31");
        waitForStatus(1, r -> progress(r, "cfg").equals("100"));
        updated = get("id=1&updatestatus").getAsJsonArray("result");
        assertEquals("[{\"type\":\"TEXT\",\"value\":\"*23\",\"index\":1}]", configValue(updated, "tn1"));
        assertEquals("[{\"type\":\"BOOLEAN\",\"value\":\"1\",\"index\":1}]", configValue(updated, "or1"));
    }

    @Test
    public void readsThePanelsEvents() throws Exception {
        // The events are read like the config: "continue" first, then a wait until the msg counter
        // reaches "100".
        assertEquals("continue", status(get("id=1&cmd=91")));
        waitForStatus(1, r -> progress(r, "msg").equals("100"));
        JsonArray events = get("id=1&getmessage").getAsJsonArray("result");
        assertEquals(3, events.size());
        assertEquals("{\"date\":\"01.12.2026\",\"time\":\"08:15:00\",\"id\":\"101\",\"event\":\"E1025\",\"part\":\"1\",\"zona\":\"0\","
                + "\"user\":\"3\",\"ext\":\"0\",\"state\":\"3\",\"text\":\"Раздел поставлен на охрану\"}", events.get(0).toString());
        assertEquals("e147", events.get(2).getAsJsonObject().get("event").getAsString());
        // cmd=92 gives the same events as text, decoded here as windows-1251, one line per event.
        // Each line holds an index, date, time, ID, event code and text, then the part, zona, user
        // and ext values of the JSON in that order.
        String file = GateHelper.get("id=1&cmd=92", Charset.forName("windows-1251"));
        assertTrue(file.startsWith("1 01.12.2026 08:15:00 ID: 101 E1025 Раздел поставлен на охрану РЗД : 1 ЗОНА : 0 ПЛЗ : 3 РАСШ: 0 \n"));
        assertEquals(3, file.split("\n").length);
    }

    @Test
    public void readsThePanelsLog() throws Exception {
        assertEquals("continue", status(get("id=1&cmd=81")));
        waitForStatus(1, r -> progress(r, "log").equals("100"));
        // Unlike the events file, the log file is decoded with the platform's default charset and
        // compared whole: a heading line and then each log line, each ending in a newline.
        String file = GateHelper.get("id=1&cmd=84", Charset.defaultCharset());
        assertEquals("Логи прибора:\n01.12.2026 08:00:00 power on\n01.12.2026 08:00:05 GSM registered\n"
                + "01.12.2026 08:15:00 area 1 armed by user 3\n", file);
    }
}
