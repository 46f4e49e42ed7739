/*
 * Integration tests against a running gate, which GateHelper starts once before the class. They
 * drive the configurator endpoint with GET and POST requests and feed messages straight into the
 * Devices and Envelopes singletons. They also open raw sockets to the device port and run the GSM
 * poll timer of a fresh servlet. All tests share the gate and device 1, so each sets up the state
 * it checks.
 */
package kros.gate;

import static kros.gate.GateHelper.get;
import static kros.gate.GateHelper.post;
import static kros.gate.GateHelper.status;
import static kros.gate.GateHelper.waitForStatus;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.Optional;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kros.common.server.settings.Settings;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.envelope.enums.Event;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.primitives.Device;

public class GateTest {

    @BeforeClass
    public static void startGate() throws Exception {
        GateHelper.start();
    }

    @Test
    public void withNoPanelTheStatusIsTheFaultHead() throws Exception {
        // Ids 1 and 404, with no panel connected, both answer status 1 with an error description.
        for (String id : new String[]{"1", "404"}) {
            JsonObject answer = get("id=" + id + "&statusdevice");
            assertEquals("1", status(answer));
            assertEquals("error", answer.get("description").getAsString());
        }
    }

    @Test
    public void anUploadedIniIsShownAsJsonAndDownloadedWithoutUaAndEc() throws Exception {
        // cmd=4 uploads an ini text, and the answer status is ok.
        assertEquals("ok", status(JsonParser.parseString(
                post("id=1", "cmd=4", "ks1-12345\nlm01-2.30\nua1-!admin.1234\ngs1-host.8080\nec-1\n")).getAsJsonObject()));
        JsonArray config = get("id=1&configstate=").getAsJsonObject("result").getAsJsonArray("config");
        TreeSet<String> keys = new TreeSet<>();
        config.forEach(key -> keys.add(key.getAsJsonObject().get("key").getAsString()));
        // The uploaded keys come back with lm01 normalized to lm1; no derived ua key is listed
        // although ua1 is present.
        assertEquals(new TreeSet<>(Arrays.asList("ks1", "lm1", "ua1", "gs1", "ec")), keys);

        // cmd=2 downloads the config as ini, without ua1 and ec.
        String ini = post("id=1", "cmd=2");
        assertEquals(new TreeSet<>(Arrays.asList("ks1-12345", "lm1-2.30", "gs1-host.8080")), new TreeSet<>(Arrays.asList(ini.split("\n"))));

        // The Origin of a GET must be echoed back in Access-Control-Allow-Origin.
        HttpRequest download = HttpRequest.newBuilder(URI.create(GateHelper.URL + "?id=1&cmd=2")).header("Origin", "http://configurator.local").build();
        HttpResponse<String> answer = HttpClient.newHttpClient().send(download, HttpResponse.BodyHandlers.ofString());
        assertTrue(answer.body().contains("ks1-12345"));
        assertEquals(Optional.of("http://configurator.local"), answer.headers().firstValue("Access-Control-Allow-Origin"));
    }

    @Test
    public void configsetChangesTheUploadedConfigAndNeedsData() throws Exception {
        // Uploads a fresh config so the change below applies to known contents.
        post("id=1", "cmd=4", "ks1-12345\nlm1-2.30\n");
        String change = "{\"config\":[{\"key\":\"lm1\",\"subvalues\":[{\"type\":\"SINGLE_ID\",\"value\":\"3\",\"index\":1},"
                + "{\"type\":\"INT\",\"value\":\"40\",\"index\":2}]}]}";
        // configset takes a JSON body of keys and sub-values; only lm1 is sent, and it replaces
        // lm1 in the uploaded config.
        assertEquals("ok", status(JsonParser.parseString(post("id=1", "configset", change)).getAsJsonObject()));
        assertTrue(post("id=1", "cmd=2").contains("lm1-3.40\n"));
        // Without the JSON part, configset answers status error.
        assertEquals("error", status(JsonParser.parseString(post("id=1", "configset")).getAsJsonObject()));
    }

    @Test
    public void getlogAnswersTheLinesOfTheDevicesLogFile() throws Exception {
        // The gate reads the log of device 1 from this file in the working directory, so the test
        // writes it and deletes it afterwards.
        Path log = Paths.get("log1.txt");
        Files.write(log, "08:00:00 01.12.2026 MS started\n08:00:05 01.12.2026 WR battery\n08:01:00 01.12.2026 ER link\n"
                .getBytes(StandardCharsets.UTF_8));
        try {
            JsonObject result = get("id=1&getlog&count=0&record=0").getAsJsonObject("result");
            JsonArray lines = result.getAsJsonArray("log");
            assertEquals(3, lines.size());
            // Each line becomes date, time, a type and the text; the WR line gives type 1 and the
            // ER line type 2.
            assertEquals("{\"date\":\"01.12.2026\",\"time\":\"08:00:05\",\"type\":\"1\",\"text\":\"battery\"}", lines.get(1).toString());
            assertEquals("2", lines.get(2).getAsJsonObject().get("type").getAsString());
            // record skips lines from the start and count limits them, with 0 meaning no limit:
            // record=1 leaves two lines, and count=1 keeps only the battery line.
            assertEquals(2, get("id=1&getlog&count=0&record=1").getAsJsonObject("result").getAsJsonArray("log").size());
            lines = get("id=1&getlog&count=1&record=1").getAsJsonObject("result").getAsJsonArray("log");
            assertEquals("[{\"date\":\"01.12.2026\",\"time\":\"08:00:05\",\"type\":\"1\",\"text\":\"battery\"}]", lines.toString());
        } finally {
            Files.delete(log);
        }
        // With the file gone, the answer carries an error description instead of a log.
        assertEquals("file not find", get("id=1&getlog&count=0&record=0").get("description").getAsString());
    }

    @Test
    public void eventsGetTheirTextsAfterAnExit() throws Exception {
        // Registers device 2 as a PK5 so the gate can handle its exit and its messages.
        Devices.getInstance().add(new Device(2, "PK5"));
        assertEquals("ok", status(get("id=2&exit")));
        PK4DeviceMessage msg = new PK4DeviceMessage(Event.UNKNOWN_MESSAGE);
        msg.setDevice(2);
        msg.setSourceCode(3632);
        // A 3632 event record in the JSON form the parser produces; its event 1025 is expected to
        // get the area-armed text.
        msg.setSourceMessage("1{\"date\":\"01.12.2026\",\"time\":\"08:15:00\",\"id\":\"101\",\"event\":\"1025\",\"part\":\"1\","
                + "\"zona\":\"0\",\"user\":\"3\",\"ext\":\"0\",\"state\":\"3\"}");
        Envelopes.getInstance().handle(msg);
        // getmessage answers an array of events with their texts, and the first entry is the
        // record just handled.
        JsonObject event = get("id=2&getmessage").getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("Раздел поставлен на охрану", event.get("text").getAsString());
    }

    @Test
    public void aBrokenSubpacketClosesTheLinkAndTheNextDeviceIsServed() throws Exception {
        int port = Integer.parseInt(Settings.getInstance().get("device.1.port", ""));
        // Three bytes: subpacket type 1 and a length word of 1, shorter than the header it sits
        // in.
        try (Socket broken = new Socket("localhost", port)) {
            broken.getOutputStream().write(new byte[]{1, 0, 1});
        }
        try (Socket next = new Socket("localhost", port)) {
            // The status leaves 1 while the second connection is open, showing the gate served it
            // after dropping the broken one; once that connection closes, the status returns to 1.
            waitForStatus(1, result -> !result.get("status").getAsString().equals("1"));
        }
        waitForStatus(1, result -> result.get("status").getAsString().equals("1"));
    }

    @Test
    public void theGsmPollEndsItsTimerWhenTheStatusIsNoLongerAsked() throws Exception {
        // A servlet built directly, not the one serving requests; lastPollGsmSignal and runTimer
        // are reached from the same package.
        ConfiguratorServlet servlet = new ConfiguratorServlet();
        // A last poll 200 seconds ago marks the status as no longer being asked for.
        servlet.lastPollGsmSignal.put(77L, Instant.now().minusSeconds(200));
        servlet.runTimer(new Device(77, "PK5"));
        boolean running = true;
        // Waits up to five seconds, checking every 100 ms, for the thread named after device 77 to
        // end.
        for (int i = 0; i < 50 && running; i++) {
            Thread.sleep(100);
            running = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Timer-77"));
        }
        assertFalse(running);
    }
}
