/*
 * Serves a web configurator that works on one device at a time, chosen by the numeric id
 * parameter. Every piece of workflow state sits in per-device concurrent maps keyed by that id.
 * POST stores configuration text, either a whole INI upload while in file mode or a set of edited
 * keys. GET does four things: answers status polls, returns configuration, log and event data, and
 * puts commands on the device's command queue. A typical write goes configset, then cmd=31, then
 * repeated statusdevice polls. The first status poll registers a ConfiguratorReactor for the
 * device; that reactor and the time elapsed set the progress flags, and sendResponse reads them,
 * reports a percentage and moves the device back to status 3.
 */
package kros.gate;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import config_parser.ValueDescription;
import config_parser.converter.IniConverter;
import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kros.common.enums.ChannelType;
import kros.common.enums.Command;
import kros.common.enums.GuardStatus;
import kros.common.enums.SensorStatus;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IReactor;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.server.settings.Settings;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.JsonHelper;
import kros.common.toolbox.Log;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.envelope.interfaces.IEnvelope;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.http.HttpHelper;
import kros.gate.primitives.Device;
import kros.gate.primitives.DevicePhone;

import org.apache.commons.lang3.text.StrBuilder;

public class ConfiguratorServlet extends HttpServlet {

    // Флаги
    private static final int STATUS_E_OR_R     = 0x01;
    /**
     * Bit masks over an event's numeric state, read only by isEorR. Bit 0x01 picks the E/e pair
     * over the R/r pair. Any of the other three bits makes the letter uppercase.
     */
    private static final int STATUS_IS_SEND_GPRS   = 0x02;
    private static final int STATUS_IS_SEND_SMS    = 0x04;
    private static final int STATUS_IS_SEND_LAN = 0x08;
    /**
     * Workflow phase per device. The code here stores 3 (idle), 4 (config read), 5 (config write),
     * 6 (log read) and 7 (event read). A missing entry means the device has not been polled yet,
     * or was reset.
     */
    Map<Long, Long> statusDevice = new ConcurrentHashMap<>();
    /**
     * Event-text table that getProperties loads lazily. It is one field shared by every device.
     * Exit sets it to null, so the next lookup reads the file again.
     */
    Properties properties;
    Map<Long, Long> percentProgres = new ConcurrentHashMap<>();
    Map<Long, Long> statusReady = new ConcurrentHashMap<>();
    /**
     * Start time of the last config write or read. sendResponse uses it for a time-based progress
     * estimate measured against 30 seconds.
     */
    Map<Long, Instant> timeDevice = new ConcurrentHashMap<>();
    /**
     * One reactor per device, registered with Envelopes on the first status poll. An entry here
     * means the hook is already registered, so later polls do not add a second one.
     */
    Map<Long, IReactor> boxHooks = new ConcurrentHashMap<>();
    /**
     * Holds a queue whose head is "4" while an uploaded INI file is being edited. doPost and
     * configstate check that head to choose merge-into-config over separate keys. cmd 31 and 32
     * remove it.
     */
    Map<Long, Queue<String>> queueCommand = new ConcurrentHashMap<>();
    /**
     * Working copy of each device's configuration. It is filled from an upload, from the box, or
     * from posted JSON, and written out by cmd 31 and the exports.
     */
    Map<Long, Map<String, ValueDescription>> config = new ConcurrentHashMap<>();
    /**
     * Only the keys edited through configset outside file mode. cmd 31 writes these in preference
     * to the full config and then drops them.
     */
    Map<Long, Map<String, ValueDescription>> keys = new ConcurrentHashMap<>();
    /**
     * Key names the client should refresh. updatestatus returns values for exactly these and then
     * removes the entry. sendResponse and updatestatus fill it.
     */
    Map<Long, JsonArray> needUpdate = new ConcurrentHashMap<>();
    /**
     * An entry means a polling timer is running for the device. Its value, 0 until set elsewhere,
     * is the fallback signal percentage that gsmsignal reports.
     */
    Map<Long, Integer> gsmSignal = new ConcurrentHashMap<>();
    Map<Long, Integer> percentwork = new ConcurrentHashMap<>();
    /**
     * Time of the last status poll that runTimerTask recorded. The timer task stops itself once
     * this is more than 120 seconds old.
     */
    Map<Long, Instant> lastPollGsmSignal = new ConcurrentHashMap<>();
    /**
     * True while a read or write the client started is still being counted toward progress.
     * sendResponse removes it once it reports 100.
     */
    Map<Long, Boolean> progressDevice = new ConcurrentHashMap<>();
    /**
     * Completion flag set by ConfiguratorReactor. When sendResponse sees it, it finishes the
     * operation at 100 percent regardless of elapsed time.
     */
    Map<Long, Boolean> progressEndDevice = new ConcurrentHashMap<>();

    /**
     * Server address taken from settings, with "localhost" as the default. It is reported to the
     * client as temp_server.ip.
     */
    String address = Settings.getInstance().get("server.address", "localhost");

    /**
     * Handles configuration uploads. In every request the real payload arrives as a parameter
     * name, not a value, so the handler collects names that are not control names. Any exception
     * gives a generic error packet, including a missing or non-numeric id or an unknown device.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            final long id = Long.parseLong(req.getParameter("id"));
            // The cast assumes the factory returns a Device. If the id is unknown, the
            // device.getId() calls below throw, and the catch at the end reports an error.
            Device device = (Device) Devices.getInstance().get(id);
            if (req.getParameter("cmd") != null) {
                // cmd=4 starts file mode. The uploaded INI text replaces the device's config
                // completely, and the "4" marker tells later configset requests to merge into it.
                if (req.getParameter("cmd").equals("4")) {
                    // A new queue replaces any earlier one, so exactly one "4" marker sits at the
                    // head.
                    Queue<String> queue = new LinkedList<>();
                    queue.add("4");
                    queueCommand.put(device.getId(), queue);
                    ArrayList<String> ini = new ArrayList<>();
                    // Collects every parameter name except id, configset, cmd and file. The INI
                    // body is posted as a bare name, so it shows up here as a key.
                    req.getParameterMap().forEach((key, value) -> {
                        if (!"id".equalsIgnoreCase(key) && !"configset".equalsIgnoreCase(key) && !"cmd".equalsIgnoreCase(key) && !"file".equalsIgnoreCase(key)) {
                            ini.add(key);
                        }
                    });
                    // Only the first collected name is parsed. If none remains, get(0) throws and
                    // the client gets the error packet. If several remain, which is first depends
                    // on the parameter map's iteration order.
                    HashMap<String, ValueDescription> parsedConfig = Parser.parseConfig(ini.get(0));
                    config.put(device.getId(), parsedConfig);
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                } else if (req.getParameter("cmd").equals("2")) {
                    // cmd=2 exports the stored config as config.ini, leaving out every line that
                    // starts with "ua" or "ec".
                    String ini = IniConverter.toIni(config.get(device.getId()));
                    StringBuilder b = new StringBuilder();
                    // The text is split on newlines and joined again, so each kept line ends with
                    // a newline, including the last one.
                    Arrays.asList(ini.split("\n"))
                             .stream()
                             .filter(s -> { return !s.startsWith("ua"); })
                             .filter(s -> { return !s.startsWith("ec"); })
                             .forEach(s -> { b.append(s).append("\n"); });
                    // The text is encoded as windows-1251 and sent as a file download, not as
                    // JSON.
                    uploadXML(req, resp, b.toString().getBytes("windows-1251"), "config.ini", "windows-1251");
                } else {
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "command not supported");
                }
            } else if (req.getParameter("configset") != null) {
                // configset posts JSON as a parameter name. Every name except id and configset is
                // gathered, and only the first one is used below.
                ArrayList<String> json = new ArrayList<>();
                req.getParameterMap().forEach((key, value) -> {
                    if (!"id".equalsIgnoreCase(key) && !"configset".equalsIgnoreCase(key)) {
                        json.add(key);
                    }
                });
                // In file mode the posted keys overlay the uploaded config. A key present in both
                // takes the posted value, and all other uploaded keys stay.
                if (queueCommand.containsKey(device.getId()) && "4".equals(queueCommand.get(device.getId()).peek())) {
                    if (config.containsKey(device.getId())) {
                        Map<String, ValueDescription> postedConfig = JSONConverter.convertJSONToMap(json.get(0));
                        Map<String, ValueDescription> deviceConfig = config.get(device.getId());
                        // putAll changes the stored map in place, so the put on the next line
                        // stores the same map again.
                        deviceConfig.putAll(postedConfig);
                        config.put(device.getId(), deviceConfig);
                    } else {
                        config.put(device.getId(), JSONConverter.convertJSONToMap(json.get(0)));
                    }
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                } else {
                    // Outside file mode, a request with nothing besides id and configset is
                    // rejected with a message instead of throwing on get(0).
                    if (json.isEmpty()) {
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "не выбраны данные для изменения");
                    } else {
                        Map<String, ValueDescription> postedConfig = JSONConverter.convertJSONToMap(json.get(0));
                        // The posted map replaces any earlier edit set for the device; the two are
                        // not merged. A second configset before cmd 31 therefore drops the first
                        // set of edits.
                        keys.put(device.getId(), postedConfig);
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                    }
                }
            } else {
                // A POST with neither cmd nor configset is answered with an error packet.
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "error");
            }
        } catch (Exception e) {
            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "error");
        }
    }

    /**
     * Dispatches on whichever known parameter is present, testing them in a fixed order:
     * statusdevice, configstate, updatestatus, getlog, version, exit, getmessage, cmd. Any
     * exception escaping a branch, such as an unknown id or a missing required parameter, is
     * answered with the faultResponse packet.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        try {
            final long id = Long.parseLong(req.getParameter("id"));
            IDevice device = Devices.getInstance().get(id);
            if (req.getParameter("statusdevice") != null) {
                // If the device's channel is down, the reply is the fixed status-1 packet and no
                // workflow state is touched.
                boolean fault = device.isChanFault();
                if (!fault) {
                    // When the device signals that its config was dropped, all per-device workflow
                    // state is cleared. The flag is then reset so the reset happens only once.
                    if (device.isDropConfig()) {
                        resetCondition(device);
                        device.setDropConfig(false);
                    }
                    // Statuses 4 to 7 are echoed as they are so that sendResponse can compute
                    // progress for that operation. Any other stored value is reported as 3.
                    if (statusDevice.containsKey(device.getId())) {
                            if (statusDevice.get(device.getId()) == 5) {
                                sendResponse(device, resp, "5", "", "");
                            } else if (statusDevice.get(device.getId()) == 4) {
                                sendResponse(device, resp, "4", "", "");
                            } else if (statusDevice.get(device.getId()) == 7) {
                                sendResponse(device, resp, "7", "", "");
                            } else if (statusDevice.get(device.getId()) == 6) {
                                sendResponse(device, resp, "6", "", "");
                            } else {
                                sendResponse(device, resp, "3", "", "");
                            }
                    } else {
                        // First poll for this device: the reactor is registered so that incoming
                        // messages can confirm a config write or read. The shared properties table
                        // is reloaded at the same time.
                        if (!boxHooks.containsKey(device.getId())) {
                            final ConfiguratorReactor configuratorReactor = new ConfiguratorReactor("", device.getId());
                            Envelopes.getInstance().addHook(configuratorReactor);
                            boxHooks.put(device.getId(), configuratorReactor);
                            properties = loadProperties();
                        }
                        // The first poll reports status 3 with cfg 100 and rcfg 2 as defaults.
                        // sendResponse may still overwrite them if progress flags are already set.
                        sendResponse(device, resp, "3", "100", "2");
                        // Stores status 3 so that the next poll takes the branch above instead of
                        // registering the hook again.
                        statusDevice.put(device.getId(), (long) 3);
                    }
                } else if (fault) {
                    faultResponse(resp);
                }
            } else if (req.getParameter("configstate") != null) {
                // An empty configstate asks for the full config. A non-empty value asks for the
                // keys that start with that prefix.
                if (req.getParameter("configstate").isEmpty()) {
                    // In file mode the uploaded and merged config is returned exactly as stored,
                    // without going to the box.
                    if (queueCommand.containsKey(device.getId()) && "4".equals(queueCommand.get(device.getId()).peek())) {
                        JsonObject fullJson = JSONConverter.createFullJSON(config.get(device.getId()).values());
                        HttpHelper.sendJson(resp, fullJson.toString());
                    } else if (config.containsKey(device.getId())) {
                        // If the cached config is empty, it is replaced with the box's current
                        // copy.
                        if (config.get(device.getId()).values().isEmpty()) {
                            Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                            config.put(device.getId(), configDevices);
                            HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                        } else if (keys.containsKey(device.getId())) {
                            config.get(device.getId()).putAll(keys.get(device.getId()));
                            JsonObject fullJson = JSONConverter.createFullJSON(config.get(device.getId()).values());
                            HttpHelper.sendJson(resp, fullJson.toString());
                        } else {
                            Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                            config.put(device.getId(), configDevices);
                            HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                        }
                    } else {
                        Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                        config.put(device.getId(), configDevices);
                        HttpHelper.sendJson(resp, JSONConverter.createFullJSON(configDevices.values()).toString());
                    }
                } else {
                    // Filters the box config, not the local cache. A key's lowercase name is
                    // compared against the parameter exactly as given, so configstate=le returns
                    // le1, le2 and so on.
                    Map<String, ValueDescription> tmp = new HashMap<>();
                    Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                    for (Map.Entry<String, ValueDescription> e : configDevices.entrySet()) {
                        if (e.getKey().toLowerCase().startsWith(req.getParameter("configstate"))) {
                            tmp.put(e.getKey(), e.getValue());
                        }
                    }
                    if (!tmp.isEmpty()) {
                        HttpHelper.sendJson(resp, JSONConverter.createFullJSON(tmp.values()).toString());
                    } else {
                        sendError(resp, "Ключ конфигурации не найден");
                    }
                }
            } else if (req.getParameter("updatestatus") != null) {
                // Returns values only for the keys recorded in needUpdate and then removes the
                // list. The next call therefore takes the else-branch, returns everything and
                // records every key again.
                if (needUpdate.containsKey(id)) {
                    JsonArray ar = needUpdate.get(id);
                    Set<String> needUpdateList = new HashSet<>();
                    for (int i = 0; i < ar.size(); i++) {
                        needUpdateList.add(ar.get(i).getAsString());
                    }
                    // Keys listed in needUpdate that are absent from the box config are silently
                    // left out of the reply.
                    Map<String, ValueDescription> configDevices = new ConcurrentHashMap<>();
                    Map<String, ValueDescription> boxConfig = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                    boxConfig.keySet().stream()
                             .filter((key) -> (needUpdateList.contains(key)))
                             .forEachOrdered((key) -> {
                                 configDevices.put(key, boxConfig.get(key));
                             });
                    needUpdate.remove(id);
                    HttpHelper.sendJson(resp, JSONConverter.createFullJSONWithoutConfig(configDevices.values()).toString());
                } else if (!BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId()).isEmpty()) {
                    JsonArray jsonArray = new JsonArray();
                    Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
                    configDevices.forEach((key, value) -> {
                        jsonArray.add(new JsonPrimitive(key));
                    });
                    needUpdate.put(device.getId(), jsonArray);
                    HttpHelper.sendJson(resp, JSONConverter.createFullJSONWithoutConfig(configDevices.values()).toString());
                }
            } else if (req.getParameter("getlog") != null) {
                try {
                    String workingDirectory = System.getProperty("user.dir");
                    // Log file path: the process working directory, then "log" plus the device id
                    // plus ".txt".
                    Path path = Paths.get(workingDirectory + File.separatorChar + "log" + device.getId() + ".txt");
                    int countLines = 0;
                    // Any failure to open or read the file ends the request with a "file not find"
                    // reply.
                    try (FileReader input = new FileReader(path.toString()); LineNumberReader count = new LineNumberReader(input);) {
                        while (count.skip(Long.MAX_VALUE) > 0) {
                            // Loop just in case the file is > Long.MAX_VALUE or skip() decides to not read the entire file
                        }
                        // The line count comes from a full read with Files.readAllLines, which
                        // decodes as UTF-8. Bytes that are not valid UTF-8 therefore take the
                        // file-error path.
                        countLines = Files.readAllLines(path).size();
                    } catch (Exception fileError) {
                        HttpHelper.sendJson(resp, "error", "file not find");
                        return;
                    }
                    JsonObject jo = new JsonObject();
                    // Without a count parameter, nothing is written back.
                    if (req.getParameter("count") != null) {
                        jo.addProperty("number", req.getParameter("record"));
                        // count=0 together with a record of 0 or empty returns every line. A
                        // missing record parameter throws here and becomes the generic error
                        // packet below.
                        if (req.getParameter("count").equals("0") && (req.getParameter("record").equals("0") || req.getParameter("record").isEmpty())) {
                            JsonArray jsonArray = new JsonArray();
                            for (int i = 0; i < countLines; i++) {
                                JsonObject object = new JsonObject();
                                // Each line is split on single spaces as time, date, type, text.
                                // Only the fourth token is kept as text, so a message with spaces
                                // is cut to its first word. For example "T D WR msg" gives time T,
                                // date D, type "1", text "msg". The file is read again on every
                                // iteration.
                                String[] array = Files.readAllLines(path).get(i).split(" ");
                                object.addProperty("date", array[1]);
                                object.addProperty("time", array[0]);
                                object.addProperty("type", (array[2].equals("MS")) ? "0" : (array[2].equals("WR")) ? "1" : "2");
                                object.addProperty("text", array[3]);
                                jsonArray.add(object);
                            }
                            jo.add("log", jsonArray);
                        } else {
                            JsonArray jsonArray = new JsonArray();
                            // An empty count means one line. count=0 with a nonzero record reads
                            // from record to the last line.
                            int count = req.getParameter("count").isEmpty() ? 1 : Integer.parseInt(req.getParameter("count"));
                            int from = Integer.parseInt(req.getParameter("record"));
                            int to = (count == 0 ? countLines : from + count);
                            for (int i = from; i < to; i++) {
                                JsonObject object = new JsonObject();
                                String[] array = Files.readAllLines(path).get(i).split(" ");
                                object.addProperty("date", array[1]);
                                object.addProperty("time", array[0]);
                                object.addProperty("type", (array[2].equals("MS")) ? "0" : (array[2].equals("WR")) ? "1" : "2");
                                object.addProperty("text", array[3]);
                                jsonArray.add(object);
                            }
                            jo.add("log", jsonArray);
                        }
                        HttpHelper.sendJson(resp, jo.toString());
                    }
                } catch (Exception e) {
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "error");
                }
            } else if (req.getParameter("version") != null) {
                // Echoes the client's version string back under "version".
                JsonObject statprogress = new JsonObject();
                statprogress.addProperty("version", req.getParameter("version"));
                HttpHelper.sendJson(resp, statprogress.toString());
            } else if (req.getParameter("exit") != null) {
                // Ends the session. Two commands are queued to the device, and the box data kept
                // for it (config, current config, events, logs) is deleted.
                final Queue<CommandDescriptor> commandsQueue = device.getCommandsQueue();
                commandsQueue.add(new CommandDescriptor(Command.Raw, "ec"));
                commandsQueue.add(new CommandDescriptor(Command.GetConfig));
                BoxForConfiguratorSingleton.getInstance().removeDevice(device.getId());
                BoxForConfiguratorSingleton.getInstance().deleteCurrentConfig(device.getId());
                BoxForConfiguratorSingleton.getInstance().deleteEvents(device.getId());
                BoxForConfiguratorSingleton.getInstance().deleteLogs(device.getId());
                // Only the map entry is dropped, so the next status poll registers a new reactor.
                // statusDevice and config are left as they are.
                boxHooks.remove(device.getId());
                // Null forces getProperties to read the event-text file again on next use.
                properties = null;
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
            } else if (req.getParameter("getmessage") != null) {
                final JsonArray array = new JsonArray();
                final JsonParser parser = new JsonParser();
                // Each stored event is a prefix followed by JSON. The text from the first "{" up
                // to any second "{" is parsed, so only flat objects come through whole.
                BoxForConfiguratorSingleton.getInstance().getEvents(device.getId()).forEach((key, value) -> {
                    try {
                        String event = "{" + value.split("[{]")[1];
                        JsonObject eventJson = (JsonObject) parser.parse(event);
                        String state = eventJson.get("state").getAsString();
                        // The letter comes from the state bits. For example state 3 has bits 0x01
                        // and 0x02 set, so it gives "E", and event "130" is looked up under
                        // "E130".
                        String e_or_R = isEorR(state);
                        String text = getProperties(e_or_R.toUpperCase() + eventJson.get("event").getAsString());
                        try {
                            eventJson.addProperty("text", text);
                            // The event code is rewritten as letter plus code, keeping the
                            // letter's case, for example "e130".
                            eventJson.addProperty("event", e_or_R + eventJson.get("event").getAsString());
                        } catch (Exception e) {
                            Log.log("Configurator", "configurator").debug("Ошибка при использовании eventconverter для кода " + eventJson.get("event").getAsString(), e);
                        }
                        // Events that fail to parse are logged and skipped. The reply lists only
                        // those that parsed.
                        array.add(eventJson);
                    } catch (Exception e) {
                        Log.log("Configurator", "configurator").debug("Ошибка при формировании строки событий прибора", e);
                    }
                });
                if (array.size() == 0) {
                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "events empty");
                } else {
                    HttpHelper.sendJson(resp, array.toString());
                }
            } else if (req.getParameter("cmd") != null) {
                // Every cmd branch queues work on the device's own command queue and replies at
                // once. The device carries out the command later.
                Queue<CommandDescriptor> commandsQueue = device.getCommandsQueue();
                switch (req.getParameter("cmd")) {
                    case "31":
                        // Write config to the device. Leaving file mode here means a later
                        // configset stores separate keys again.
                        queueCommand.remove(device.getId());
                        // A continue parameter is just the client polling during the operation, so
                        // it gets "ok" and nothing is sent again.
                        if (req.getParameter("continue") != null) {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            // Sets status 5 and starts the progress clock. sendResponse then
                            // reports elapsed time against 30 seconds unless the reactor confirms
                            // first.
                            statusDevice.put(device.getId(), (long) 5);
                            progressDevice.put(device.getId(), true);
                            timeDevice.put(device.getId(), Instant.now());
                            String ini;
                            if (keys.containsKey(device.getId())) {
                                // Edited keys take precedence. Newlines become spaces and a
                                // trailing space is added, so "ab-1\ncd-2" becomes "ab-1 cd-2 ".
                                ini = IniConverter.toIni(keys.get(device.getId()));
                                ini = ini.replaceAll("\n", " ") + " ";
                                if (boxHooks.containsKey(device.getId())) {
                                    ConfiguratorReactor reactor = (ConfiguratorReactor) boxHooks.get(device.getId());
                                    // The reactor learns each key-value pair it must see echoed
                                    // back before it flags the write as done.
                                    reactor.setCommand(ini);
                                }
                                sendHugeCommands(ini, commandsQueue, resp);
                                // Edits are dropped once queued, so a repeated cmd 31 falls
                                // through to writing the whole cached config.
                                keys.remove(device.getId());
                            } else if (config.containsKey(device.getId()) && !keys.containsKey(device.getId())) {
                                // Without edits, the whole cached config is written in the same
                                // single-line form.
                                ini = IniConverter.toIni(config.get(device.getId()));
                                ini = ini.replaceAll("\n", " ") + " ";
                                if (boxHooks.containsKey(device.getId())) {
                                    ConfiguratorReactor reactor = (ConfiguratorReactor) boxHooks.get(device.getId());
                                    reactor.setCommand(ini);
                                }
                                if (config.containsKey(device.getId())) {
                                    sendHugeCommands(ini, commandsQueue, resp);
                                } else {
                                    HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "error");
                                }
                            } else {
                                // Neither edits nor a cached config exist, so nothing is queued.
                                // The status and progress flags set above stay in place.
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "not find command to device");
                            }

                        }
                        break;
                    case "32":
                        queueCommand.remove(device.getId());
                        if (req.getParameter("continue") != null) {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "");
                        } else {
                            // Read config: status 4 with the progress clock started. The reactor
                            // marks the read done when a message containing "EC-" arrives.
                            progressDevice.put(device.getId(), true);
                            timeDevice.put(device.getId(), Instant.now());
                            statusDevice.put(device.getId(), (long) 4);
                            // The reply is sent before the GetConfig request is queued.
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
                            commandsQueue.add(new CommandDescriptor(Command.GetConfig, 1));
                        }
                        break;
                    case "45":
                        if (req.getParameter("radio") != null) {
                            // For example radio=3 queues the raw string "xxpg3-1".
                            String command = "xxpg" + req.getParameter("radio") + "-1";
                            commandsQueue.add(new CommandDescriptor(Command.Raw, command));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "radio empty");
                        }
                        break;
                    case "42":
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "ad"));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "44":
                        if (req.getParameter("ext") != null) {
                            // Builds "ea" followed by the ext value, for example ext=2 gives
                            // "ea2".
                            String command = "ea" + req.getParameter("ext");
                            commandsQueue.add(new CommandDescriptor(Command.Raw, command));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "ext empty");
                        }
                        break;
                    case "81":
                        if (req.getParameter("continue") != null) {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            // Starts a log read only when one is not already running. A repeated
                            // cmd 81 during status 6 just answers continue, so GetLog is not
                            // queued twice. If statusDevice has entries but none for this device,
                            // get returns null, unboxing throws, and the client gets the fault
                            // packet.
                            if (statusDevice.isEmpty() || statusDevice.get(device.getId()) != 6) {
                                // Old box logs are cleared first, so the count in sendResponse
                                // measures only this read.
                                BoxForConfiguratorSingleton.getInstance().deleteLogs(device.getId());
                                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                // The fixed start time is parsed in the server's default time zone
                                // and passed to GetLog as a Timestamp.
                                Date date = dateFormat.parse("2000-01-22T09:01:08");
                                long time = date.getTime();
                                progressDevice.put(device.getId(), true);
                                statusDevice.put(device.getId(), (long) 6);
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
                                commandsQueue.add(new CommandDescriptor(Command.GetLog, new Timestamp(time)));
                            } else {
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
                            }
                        }
                        break;
                    case "92":
                        try {
                            final JsonParser parser = new JsonParser();
                            StrBuilder str = new StrBuilder();
                            // Builds one text line per event: the prefix before "{", date, time,
                            // ID, letter plus code, event text, then part, zone, user and extender
                            // with fixed labels.
                            BoxForConfiguratorSingleton.getInstance().getEvents(device.getId()).forEach((key, value) -> {
                                try {
                                    JsonObject eventJson = parser.parse(value.substring(value.indexOf("{"))).getAsJsonObject();
                                    String state = eventJson.get("state").getAsString();
                                    String e_or_R = isEorR(state);
                                    str.append(value.split("[{]")[0]).append(" ");
                                    str.append(eventJson.get("date").getAsString()).append(" ");
                                    str.append(eventJson.get("time").getAsString()).append(" ");
                                    str.append("ID: ").append(eventJson.get("id").getAsString()).append(" ");
                                    str.append(e_or_R).append(eventJson.get("event").getAsString()).append(" ");
                                    str.append(getProperties(e_or_R.toUpperCase() + eventJson.get("event").getAsString())).append(" ");
                                    str.append("РЗД : ").append(eventJson.get("part").getAsString()).append(" ");
                                    str.append("ЗОНА : ").append(eventJson.get("zona").getAsString()).append(" ");
                                    str.append("ПЛЗ : ").append(eventJson.get("user").getAsString()).append(" ");
                                    str.append("РАСШ: ").append(eventJson.get("ext").getAsString()).append(" \n");
                                } catch (Exception e) {
                                }
                            });
                            if (str.isEmpty()) {
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "empty events");
                                Log.log("Configurator", "configurator").warn("list events empty on device id " + device.getId());
                            } else {
                                // Sent as a windows-1251 download under the name parameter, or
                                // "export.xml" when that is missing or empty.
                                uploadXML(req, resp, str.toString().getBytes("windows-1251"), req.getParameter("name"), "windows-1251");
                            }
                        } catch (Exception e) {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "fault in process save events");
                            Log.log("Configurator", "configurator").error("fault in process save events for device " + device.getId(), e);
                        }
                        break;
                    case "21":
                        commandsQueue.add(new CommandDescriptor(Command.Reboot, ""));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "22":
                        // The factory reset is queued first and GetConfig 1 after it, so a fresh
                        // config is requested once the reset has run.
                        commandsQueue.add(new CommandDescriptor(Command.FactoryReset, "ep"));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        commandsQueue.add(new CommandDescriptor(Command.GetConfig, 1));
                        break;
                    case "61":
                        // zona is concatenated without a check. A missing parameter yields the
                        // literal text "null" after "ss1-".
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "ss1-" + req.getParameter("zona")));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "62":
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "ss2-" + req.getParameter("zona")));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "41":
                        if (req.getParameter("speed") != null) {
                            commandsQueue.add(new CommandDescriptor(Command.Raw, "ep-" + req.getParameter("speed")));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "speed empty");
                        }
                        break;
                    case "43":
                        if (req.getParameter("ext") != null) {
                            // An empty ext queues "er", and any other value queues "ef" followed
                            // by it. A missing ext is rejected.
                            String command = req.getParameter("ext").isEmpty() ? "er" : "ef" + req.getParameter("ext");
                            commandsQueue.add(new CommandDescriptor(Command.Raw, command));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "ext empty");
                        }
                        break;
                    case "51":
                        // A missing ok parameter throws on isEmpty and becomes the fault packet.
                        // Only an empty value gets the "ok empty" message.
                        if (!req.getParameter("ok").isEmpty()) {
                            commandsQueue.add(new CommandDescriptor(Command.Raw, "kk" + req.getParameter("ok") + "-1"));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "ok empty");
                        }
                        break;
                    case "52":
                        if (!req.getParameter("ok").isEmpty()) {
                            commandsQueue.add(new CommandDescriptor(Command.Raw, "kk" + req.getParameter("ok") + "-0"));
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "ok empty");
                        }
                        break;
                    case "83":
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "dl"));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    // Exports the box logs as text. getBytes() uses the platform default charset,
                    // whatever name the download is given.
                    case "84":
                        final StrBuilder str = new StrBuilder();
                        str.append("Логи прибора:").append("\n");
                        BoxForConfiguratorSingleton.getInstance().getLogs(device.getId()).forEach((line) -> {
                            str.append(line).append("\n");
                        });
                        uploadXML(req, resp, str.toString().getBytes(), req.getParameter("name"), "windows-1251");
                        break;
                    case "91":
                        if (req.getParameter("continue") != null) {
                            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        } else {
                            // Same guard as cmd 81, for events at status 7. Old box events are
                            // deleted before GetDoings is queued so the percentage counts only new
                            // ones.
                            if (statusDevice.isEmpty() || statusDevice.get(device.getId()) != 7) {
                                BoxForConfiguratorSingleton.getInstance().deleteEvents(device.getId());
                                statusDevice.put(device.getId(), (long) 7);
                                progressDevice.put(device.getId(), true);
                                commandsQueue.add(new CommandDescriptor(Command.GetDoings, ""));
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
                            } else {
                                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
                            }
                        }
                        break;
                    case "100":
                        final StrBuilder builder = new StrBuilder();
                        // Concatenates the first value of every other parameter, with no
                        // separator, in the map's iteration order. For example a=xx and b=yy give
                        // "xxyy" or "yyxx".
                        req.getParameterMap().forEach((key, value) -> {
                            if (!key.equals("id") && !key.equals("cmd")) {
                                builder.append(value[0]);
                            }
                        });
                        commandsQueue.add(new CommandDescriptor(Command.Raw, builder));
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "2":
                        // Downloads the cached config as config.ini. The cache is then dropped, so
                        // the next configstate reloads from the box.
                        String ini = IniConverter.toIni(config.get(device.getId()));
                        uploadXML(req, resp, ini.getBytes("windows-1251"), "config.ini", "windows-1251");
                        config.remove(device.getId());
                        break;
                    case "13":
                        // ul-2 and ul-1 set only progressDevice, not timeDevice. sendResponse's
                        // time estimate needs both, so only the reactor's end flag completes
                        // these.
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "ul-2"));
                        progressDevice.put(device.getId(), true);
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    case "14":
                        commandsQueue.add(new CommandDescriptor(Command.Raw, "ul-1"));
                        progressDevice.put(device.getId(), true);
                        HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
                        break;
                    // An unknown cmd writes no response body.
                    default:
                        break;
                }
            } else {
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "error"), "error");
            }
        } catch (Exception ex) {
            faultResponse(resp);
        }
    }

    /**
     * Queues an INI line of space-separated key-value tokens as one or more Raw commands. Text of
     * 96 characters or fewer goes as one command. Longer text is cut into batches at token
     * boundaries.
     */
    private void sendHugeCommands(String ini, Queue<CommandDescriptor> commandsQueue, HttpServletResponse resp) throws IOException, InterruptedException {
        JsonArray needUpdateKeys = new JsonArray();
        // For example, eleven 10-character tokens make 121 characters. The running total reaches
        // 100 after ten tokens, so the eleventh flushes those ten, and the eleventh then goes
        // alone.
        if (ini.length() > 96) {
            StrBuilder builder = new StrBuilder();
            int sizeBatch = 0;
            for (String s : ini.split(" ")) {
                // Each token must be at least two characters long. An empty token, for example
                // from a double space, throws here and the client gets the fault packet.
                needUpdateKeys.add(new JsonPrimitive(s.substring(0, 2)));
                // sizeBatch counts token characters but not spaces. A batch is flushed only once
                // the total is already over 96, so one batch can run past 96 by up to one token.
                if (sizeBatch > 96) {
                    commandsQueue.add(new CommandDescriptor(Command.Raw, builder.toString()));
                    builder.setLength(0);
                    sizeBatch = 0;
                }
                builder.append(s);
                builder.append(" ");
                sizeBatch += s.length();
            }
            // The last token has always just been appended, so the builder is non-empty. Either
            // way the reply is "ok".
            if (!builder.isEmpty()) {
                commandsQueue.add(new CommandDescriptor(Command.Raw, builder));
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
            } else {
                HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "ok"), "ok");
            }
        } else {
            for (String s : ini.split(" ")) {
                needUpdateKeys.add(new JsonPrimitive(s.substring(0, 2)));
            }
            // Short text answers "continue" and only then queues the command, unlike the batched
            // path.
            HttpHelper.sendJson(resp, JsonHelper.createJsonPacket(TimeZone.getDefault(), "continue"), "continue");
            commandsQueue.add(new CommandDescriptor(Command.Raw, ini));
        }
    }

    /**
     * Replaces the device's needUpdate list with the given key names.
     */
    private void updateKeys(IDevice device, String[] key) {
        JsonArray updateKeys = new JsonArray();
        for (String s : key) {
            updateKeys.add(new JsonPrimitive(s));
        }
        needUpdate.put(device.getId(), updateKeys);
    }

    /**
     * Starts at most one timer per device; the gsmSignal entry acts as the guard. The task queues
     * a GetCondition request 1 second after start and then every 60 seconds.
     */
    public void runTimer(IDevice dev) {
        if (!gsmSignal.containsKey(dev.getId())) {
            gsmSignal.put(dev.getId(), 0);
            Timer timer = new Timer("Timer-" + dev.getId());
            TimerTask repeatedTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        Queue<CommandDescriptor> commandsQueue = dev.getCommandsQueue();
                        commandsQueue.add(new CommandDescriptor(Command.GetCondition, ""));

                    } catch (Exception ex) {
                        // If queuing fails, the fallback signal value is reset to 0.
                        gsmSignal.put(dev.getId(), 0);
                        Log.log("Configurator", "configurator").debug("error while receiving signal gsm from debiceId - " + dev.getId());
                    }
                    // Once no status poll has been recorded for over 120 seconds, the timer stops
                    // itself and clears both entries, so a later poll can start a new one.
                    if (Duration.between(lastPollGsmSignal.get(dev.getId()), Instant.now()).getSeconds() > 120) {
                        lastPollGsmSignal.remove(dev.getId());
                        gsmSignal.remove(dev.getId());
                        timer.cancel();
                    }
                }
            };
            long delay = 1000;
            long period = 60000;
            timer.scheduleAtFixedRate(repeatedTask, delay, period);
        }
    }

    /**
     * Builds the full status JSON for a poll. The cfg and rcfg arguments are only defaults, which
     * the progress logic below may overwrite. The method also moves the device back to status 3
     * once an operation completes.
     */
    private void sendResponse(IDevice device, HttpServletResponse resp, String status, String cfg, String rcfg) throws ChannelNotFoundException {
        JsonObject objecthead = new JsonObject();
        // Every status poll keeps the signal-polling timer alive.
        runTimerTask(device);
        objecthead.addProperty("devtype", device.getType());
        Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(device.getId());
        for (Map.Entry<String, ValueDescription> e : configDevices.entrySet()) {
            // For each key starting with "tn", the INI text after the first "-" is taken and its
            // first character dropped; a leading "*" becomes a minus sign. For example "tn1-*25"
            // gives "-25". With several such keys, the last one iterated wins.
            if (e.getKey().toLowerCase().startsWith("tn")) {
                Map<String, ValueDescription> tmp0 = new HashMap<>();
                tmp0.put(e.getKey(), e.getValue());
                StrBuilder str = new StrBuilder();
                str.append(IniConverter.toIni(tmp0));
                if (!str.isEmpty()) {
                    if (str.toString().split("-")[1].startsWith("*")) {
                        objecthead.addProperty("t", "-" + str.toString().split("-")[1].substring(1));
                    } else {
                        objecthead.addProperty("t", str.toString().split("-")[1].substring(1));
                    }
                } else {
                    objecthead.addProperty("t", "");
                }
            }
        }
        String rmsg = "";
        String msg = "";
        String rlog = "";
        String log = "";
        // Event-read progress is size*100/count from the box, for example 30 of 120 gives 25. A
        // missing or zero count throws, and the poll reports 0 with rmsg 1.
        if (status.equals("7")) {
            if (progressDevice.containsKey(device.getId())) {
                try {
                    Integer count = BoxForConfiguratorSingleton.getInstance().getCountEvents().get(device.getId());
                    Integer size = BoxForConfiguratorSingleton.getInstance().getEvents(device.getId()).size();
                    long percent = (size * 100) / count;
                    // The box's end flag finishes the read: 100, ready 2, back to status 3. The
                    // counters and the flag are cleared so the next read starts fresh.
                    if (BoxForConfiguratorSingleton.getInstance().isEndStatus(device.getId())) {
                        msg = "100";
                        rmsg = "2";
                        statusDevice.put(device.getId(), (long) 3);
                        progressDevice.remove(device.getId());
                        progressEndDevice.remove(device.getId());
                        BoxForConfiguratorSingleton.getInstance().getCountEvents().remove(device.getId());
                        BoxForConfiguratorSingleton.getInstance().removeEndStatus(device.getId());
                    } else {
                        msg = percent + "";
                        rmsg = "1";
                    }
                } catch (Exception e) {
                    msg = "0";
                    rmsg = "1";
                }
            }
            // A completion flag from the reactor also finishes the operation, independent of the
            // counts.
            if (progressEndDevice.containsKey(device.getId())) {
                progressDevice.remove(device.getId());
                progressEndDevice.remove(device.getId());
                msg = "100";
                rmsg = "2";
                statusDevice.put(device.getId(), (long) 3);
            }
        } else if (status.equals("6")) {
            if (progressDevice.containsKey(device.getId())) {
                try {
                    // Log-read progress follows the same rule as events, using the log count and
                    // log list.
                    Integer count = BoxForConfiguratorSingleton.getInstance().getCountLogs().get(device.getId());
                    Integer size = BoxForConfiguratorSingleton.getInstance().getLogs(device.getId()).size();
                    long percent = (size * 100) / count;
                    if (BoxForConfiguratorSingleton.getInstance().isEndStatus(device.getId())) {
                        log = "100";
                        rlog = "2";
                        statusDevice.put(device.getId(), (long) 3);
                        progressDevice.remove(device.getId());
                        progressEndDevice.remove(device.getId());
                        BoxForConfiguratorSingleton.getInstance().getCountLogs().remove(device.getId());
                        BoxForConfiguratorSingleton.getInstance().removeEndStatus(device.getId());
                    } else {
                        log = percent + "";
                        rlog = "1";
                    }
                } catch (Exception e) {
                    log = "0";
                    rlog = "1";
                }
            }
            if (progressEndDevice.containsKey(device.getId())) {
                progressDevice.remove(device.getId());
                progressEndDevice.remove(device.getId());
                log = "100";
                rlog = "2";
                statusDevice.put(device.getId(), (long) 3);
            }
        } else {
            // Config reads and writes use elapsed time, not data. For example 12 seconds after
            // start reports 40. From 30 seconds on, the report is 100 and the status goes back to
            // 3, confirmed or not.
            if (progressDevice.containsKey(device.getId()) && timeDevice.containsKey(device.getId())) {
                long seconds = Duration.between(timeDevice.get(device.getId()), Instant.now()).getSeconds();
                long secondDefaultExecuteCommand = 30;
                long percent = (seconds * 100) / secondDefaultExecuteCommand;
                if (percent != 100 && percent <= 100) {
                    cfg = percent + "";
                    rcfg = "1";
                } else {
                    cfg = "100";
                    rcfg = "2";
                    statusDevice.put(device.getId(), (long) 3);
                    progressDevice.remove(device.getId());
                    progressEndDevice.remove(device.getId());
                }
            }
            // Reactor confirmation completes the config operation. update=true tells the client to
            // reload its values.
            if (progressEndDevice.containsKey(device.getId())) {
                progressDevice.remove(device.getId());
                progressEndDevice.remove(device.getId());
                cfg = "100";
                rcfg = "2";
                statusDevice.put(device.getId(), (long) 3);
                objecthead.addProperty("update", true);
            }
        }
        // Keys the box reports as newly received are recorded for the next updatestatus call. They
        // are then deleted so they are reported only once.
        Map<String, ValueDescription> configCurrent = BoxForConfiguratorSingleton.getInstance().getConfigCurrent(device.getId());
        if (configCurrent != null && !configCurrent.isEmpty()) {
            JsonArray jsonArray = new JsonArray();
            configCurrent.forEach((key, value) -> {
                jsonArray.add(new JsonPrimitive(key));
            });
            needUpdate.put(device.getId(), jsonArray);
            BoxForConfiguratorSingleton.getInstance().deleteCurrentConfig(device.getId());
            objecthead.addProperty("update", true);
        }
        if (!objecthead.has("update")) {
            objecthead.addProperty("update", false);
        }
        objecthead.addProperty("status", status);
        JsonObject statreadyproperty = new JsonObject();
        statreadyproperty.addProperty("rcfg", rcfg);
        statreadyproperty.addProperty("rmsg", rmsg);
        statreadyproperty.addProperty("rupd", "");
        statreadyproperty.addProperty("rlog", rlog);
        objecthead.add("statusready", statreadyproperty);
        JsonObject statprogress = new JsonObject();
        statprogress.addProperty("cfg", cfg);
        statprogress.addProperty("msg", msg);
        statprogress.addProperty("log", log);
        statprogress.addProperty("logmax", "");
        statprogress.addProperty("upd", "");
        objecthead.add("progress", statprogress);
        objecthead.add("com", new JsonArray());
        try {
            // Reports the SIM number of an active phone. If several are active, the last one wins.
            // Any failure, such as a phone that is not a DevicePhone, gives "".
            device.getPhones().forEach((phone) -> {
                if (((DevicePhone) phone).isActive()) {
                    objecthead.addProperty("sim", phone.getSimNumber() + "");
                }
            });
        } catch (Exception ex) {
            objecthead.addProperty("sim", "");
        }

        gsmsignal(device, objecthead);

        objecthead.addProperty("server", "ON");
        // power_mode is 2 when the device reports reserved power. Otherwise it is 1 when the box's
        // flag is true, and 3 when the flag is false or absent.
        if (BoxForConfiguratorSingleton.getInstance().getReserverdPower().get(device.getId()) == null) {
            objecthead.addProperty("power_mode", (device.isReservedPower()) ? "2" : "3");
        } else {
            objecthead.addProperty("power_mode", (device.isReservedPower()) ? "2" : (BoxForConfiguratorSingleton.getInstance().getReserverdPower().get(device.getId())) ? "1" : "3");
        }
        objecthead.addProperty("power_value", "нет данных");
        objecthead.addProperty("power_ext", "нет данных");
        // An opened box is reported as tamper "OFF".
        objecthead.addProperty("tamper", (device.isBoxOpened() ? "OFF" : "ON"));
        if (!device.getFirmwareVersion().isEmpty()) {
            // A version such as "M1,C2" is split into modem "M1" and xcpu "C2". Without a comma,
            // the whole string is the modem version.
            if (device.getFirmwareVersion().contains(",")) {
                objecthead.addProperty("modem", device.getFirmwareVersion().split(",")[0]);
                objecthead.addProperty("xcpu", device.getFirmwareVersion().split(",")[1]);
            } else {
                objecthead.addProperty("modem", device.getFirmwareVersion());
                objecthead.addProperty("xcpu", "");
            }
        } else {
            objecthead.addProperty("modem", "");
            objecthead.addProperty("xcpu", "");
        }
        for (Map.Entry<String, ValueDescription> e : configDevices.entrySet()) {
            // A "ul" subvalue of "1" reports learnkey "0", and any other value reports "1". The
            // last subvalue seen wins, as it does for balance under "mm".
            if (e.getKey().toLowerCase().startsWith("ul")) {
                e.getValue().getSubValues().forEach((in, sub) -> {
                    objecthead.addProperty("learnkey", sub.getValue().equals("1") ? "0" : "1");
                });
            }
            if (e.getKey().toLowerCase().startsWith("mm")) {
                e.getValue().getSubValues().forEach((in, sub) -> {
                    objecthead.addProperty("balance", sub.getValue());
                });
            }
        }
        if (!objecthead.has("learnkey")) {
            objecthead.addProperty("learnkey", "0");
        }
        if (!objecthead.has("balance")) {
            objecthead.addProperty("balance", "0");
        }
        JsonArray arraySection = new JsonArray();
        try {
            List<ISection> sectionsForSort = device.getSections();
            // Sorts the list that getSections returns into ascending index order. An exception
            // leaves the part array as built so far.
            sectionsForSort.sort(new Comparator<ISection>() {
                public int compare(ISection o1, ISection o2) {
                    return o1.getIndex() > o2.getIndex() ? 1 : o1.getIndex() < o2.getIndex() ? -1 : 0;

                }
            });
            sectionsForSort.forEach((section) -> {
                JsonObject object = new JsonObject();
                object.addProperty("N", section.getIndex());
                object.addProperty("S", (section.getGuardStatus() == GuardStatus.Guard ? "1" : "0"));
                arraySection.add(object);

            });
        } catch (Exception e) {
        }
        JsonArray arrayExt = new JsonArray();
        try {
            device.getExtenders().forEach((extender) -> {
                JsonObject object = new JsonObject();
                object.addProperty("N", extender.getIndex());
                // S is "1" when the extender's link is faulted and "2" otherwise. T is "OFF" when
                // its box is open.
                object.addProperty("S", (extender.isLinkFault() ? "1" : "2"));
                object.addProperty("T", (extender.isBoxOpened() ? "OFF" : "ON"));
                arrayExt.add(object);
            });
        } catch (Exception e) {
        }
        JsonArray arrayOk = new JsonArray();
        Map<String, String> okDevicesStatus = BoxForConfiguratorSingleton.getInstance().getOKDevices(device.getId());
        Map<String, JsonObject> sortmap = new TreeMap<>();
        for (Map.Entry<String, ValueDescription> e : configDevices.entrySet()) {
            // For keys starting with "or", the third character is the output number, so "or12"
            // gives "1". The TreeMap orders entries by that text and keeps one entry per number.
            if (e.getKey().toLowerCase().startsWith("or")) {
                e.getValue().getSubValues().forEach((in, sub) -> {
                    JsonObject object = new JsonObject();
                    object.addProperty("N", e.getKey().substring(2, 3));
                    // S is "1" only when the box's status text for that number contains
                    // «Включение». A missing or null status map gives "0".
                    object.addProperty("S", okDevicesStatus != null && okDevicesStatus.containsKey(e.getKey().substring(2, 3)) ? (okDevicesStatus.get(e.getKey().substring(2, 3)).contains("Включение") ? "1" : "0") : "0");
                    sortmap.put(e.getKey().substring(2, 3), object);
                });
            }
        }
        sortmap.forEach((key, value) -> {
            arrayOk.add(value);
        });
        JsonArray arrayLm = new JsonArray();
        Map<String, String> le = getLe(device);
        try {
            List<ISensor> sensorsForSort = device.getSensors();
            sensorsForSort.sort(new Comparator<ISensor>() {
                public int compare(ISensor o1, ISensor o2) {
                    return o1.getIndex() > o2.getIndex() ? 1 : o1.getIndex() < o2.getIndex() ? -1 : 0;

                }
            });
            sensorsForSort.forEach((sensor) -> {
                JsonObject object = new JsonObject();
                object.addProperty("N", sensor.getIndex());
                // Sensor state codes: unused gives "", NORMA or UNLOCK gives "0", ALERT gives "1",
                // anything else gives "3". R is the averaged "le" value for the same index, or "".
                if (sensor.getStatus() == SensorStatus.UNUSED) {
                    object.addProperty("S", "");
                } else {
                    object.addProperty("S", (sensor.getStatus() == SensorStatus.NORMA || sensor.getStatus() == SensorStatus.UNLOCK) ? "0"
                            : (sensor.getStatus() == SensorStatus.ALERT) ? "1"
                            : "3");
                }
                object.addProperty("R", (le.containsKey("le" + sensor.getIndex())) ? le.get("le" + sensor.getIndex()) : "");
                arrayLm.add(object);
            });
        } catch (Exception e) {
        }
        objecthead.add("part", arraySection);
        objecthead.add("ext", arrayExt);
        objecthead.add("ok", arrayOk);
        objecthead.add("lm", arrayLm);
        try {
            // The PK4 channel's id6 is reported in hex, so 255 becomes "ff". A missing channel or
            // parameter gives "".
            long id6 = (Long) device.getChannel(ChannelType.PK4).getParameter("id6");
            objecthead.addProperty("ident", Long.toHexString(id6));
        } catch (Exception ex) {
            objecthead.addProperty("ident", "");
        }
        Date toLocal = null;
        try {
            toLocal = device.getLastPacketTime();
        } catch (Exception e) {
        }
        // Date and time of the last packet, formatted in the server's default time zone.
        SimpleDateFormat formatDate = new SimpleDateFormat("dd.MM.yyyy");
        objecthead.addProperty("date", formatDate.format(toLocal));
        SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm:ss");
        objecthead.addProperty("time", formatTime.format(toLocal));
        JsonObject objectAddress = new JsonObject();
        objectAddress.addProperty("ip", address);
        try {
            // The port is the PK4 channel's parameter as text, or "" when unavailable.
            objectAddress.addProperty("port", device.getChannel(ChannelType.PK4).getParameter("port") + "");
        } catch (Exception ex) {
            objectAddress.addProperty("port", "");
        }
        objecthead.add("temp_server", objectAddress);
        HttpHelper.sendJson(resp, objecthead.toString());
    }

    /**
     * Reports the signal only while a timer runs for the device. The box's reading is preferred,
     * with the local fallback used otherwise, so the first report may be "0%".
     */
    private void gsmsignal(IDevice device, JsonObject objecthead) {
        if (gsmSignal.containsKey(device.getId())) {
            if (BoxForConfiguratorSingleton.getInstance().getGsmSignal().containsKey(device.getId())) {
                objecthead.addProperty("gsm", BoxForConfiguratorSingleton.getInstance().getGsmSignal().get(device.getId()) + "%");
            } else {
                objecthead.addProperty("gsm", gsmSignal.get(device.getId()) + "%");
            }
        } else {
            objecthead.addProperty("gsm", "нет данных");
        }
    }

    /**
     * The first poll only records the time. A later poll more than 60 seconds after the recorded
     * time starts the timer if none is running, and records the time again. Steady polling
     * therefore refreshes the time about every 60 seconds, keeping it under the timer's 120-second
     * cutoff.
     */
    private void runTimerTask(IDevice device) {
        if (lastPollGsmSignal.containsKey(device.getId())) {
            Instant lastPoll = lastPollGsmSignal.get(device.getId());
            long seconds = Duration.between(lastPoll, Instant.now()).getSeconds();
            if (seconds > 60) {
                runTimer(device);
                lastPollGsmSignal.put(device.getId(), Instant.now());
            }
        } else {
            lastPollGsmSignal.put(device.getId(), Instant.now());
        }
    }

    /**
     * Sends the status packet with every key sendResponse uses, all empty and with status "1". The
     * client thus gets the same shape when the device is unreachable or the request failed.
     */
    private void faultResponse(HttpServletResponse resp) throws IOException {
        JsonObject objecthead = new JsonObject();
        objecthead.addProperty("devtype", "");
        objecthead.addProperty("status", "1");
        JsonObject statreadyproperty = new JsonObject();
        statreadyproperty.addProperty("rcfg", "");
        statreadyproperty.addProperty("rmsg", "");
        statreadyproperty.addProperty("rlog", "");
        statreadyproperty.addProperty("rupd", "");
        objecthead.add("statusready", statreadyproperty);
        JsonObject statprogress = new JsonObject();
        statprogress.addProperty("cfg", "");
        statprogress.addProperty("msg", "");
        statprogress.addProperty("log", "");
        statprogress.addProperty("logmax", "");
        statprogress.addProperty("upd", "");
        objecthead.add("progress", statprogress);
        objecthead.addProperty("update", false);
        objecthead.add("com", new JsonArray());
        objecthead.addProperty("sim", "");
        objecthead.addProperty("gsm", "");
        objecthead.addProperty("server", "ON");
        objecthead.addProperty("power_mode", "");
        objecthead.addProperty("power_ext", "");
        objecthead.addProperty("power_value", "");
        objecthead.addProperty("tamper", "");
        objecthead.addProperty("t", "");
        objecthead.addProperty("balance", "");
        objecthead.addProperty("modem", "");
        objecthead.addProperty("xcpu", "");
        objecthead.addProperty("learnkey", "");
        JsonArray arraySection = new JsonArray();
        JsonArray arrayExt = new JsonArray();
        JsonArray arrayOk = new JsonArray();
        JsonArray arrayLm = new JsonArray();
        objecthead.add("part", arraySection);
        objecthead.add("ext", arrayExt);
        objecthead.add("ok", arrayOk);
        objecthead.add("lm", arrayLm);
        objecthead.addProperty("ident", "");
        objecthead.addProperty("date", "");
        objecthead.addProperty("time", "");
        HttpHelper.sendJson(resp, objecthead.toString(), "error");
    }

    /**
     * Maps each "le" key to the midpoint of its range, divided by ten. For example "le3-40.60"
     * gives (40+60)/2/10 = 5, stored as "5.0" under "le3". Integer division drops the remainder,
     * so 45.60 also gives "5.0".
     */
    private Map<String, String> getLe(IDevice dev) {
        Map<String, String> keysLE = new HashMap<>();
        Map<String, ValueDescription> tmp = new HashMap<>();
        Map<String, ValueDescription> configDevices = BoxForConfiguratorSingleton.getInstance().getConfigDevices(dev.getId());
        configDevices.entrySet().stream().filter((e) -> (e.getKey().toLowerCase().startsWith("le"))).forEachOrdered((e) -> {
            tmp.put(e.getKey(), e.getValue());
        });
        if (!tmp.isEmpty()) {
            // The entries go through JSON and back before being turned into INI. The lines split
            // below are in the INI text form.
            String ini = IniConverter.toIni(JSONConverter.convertJSONToMap(JSONConverter.createFullJSON(tmp.values())));
            try {
                for (String le : ini.split("\n")) {
                    // The try surrounds the whole loop, so the first malformed line ends parsing.
                    // Entries parsed before it remain in the map.
                    keysLE.put(le.split("-")[0], (Integer.parseInt(le.split("-")[1].split("[\\.]")[0]) + Integer.parseInt(le.split("-")[1].split("[\\.]")[1])) / 2 / 10 + ".0");
                }
            } catch (Exception e) {
            }
        }
        return keysLE;
    }

    /**
     * Turns the decimal state into one letter. Bit 0x01 chooses E over R, and any of 0x02, 0x04 or
     * 0x08 makes it uppercase. For example "5" gives "E", "1" gives "e", "8" gives "R" and "0"
     * gives "r". Non-numeric input throws to the caller.
     */
    private String isEorR(String status) {
        if ((Integer.parseInt(status) & STATUS_E_OR_R) != 0) {
            if ((Integer.parseInt(status) & STATUS_IS_SEND_GPRS) != 0 || (Integer.parseInt(status) & STATUS_IS_SEND_SMS) != 0 || (Integer.parseInt(status) & STATUS_IS_SEND_LAN) != 0) {
                return "E";
            } else {
                return "e";
            }
        } else {
            if ((Integer.parseInt(status) & STATUS_IS_SEND_GPRS) != 0 || (Integer.parseInt(status) & STATUS_IS_SEND_SMS) != 0 || (Integer.parseInt(status) & STATUS_IS_SEND_LAN) != 0) {
                return "R";
            } else {
                return "r";
            }
        }
    }

    private void sendError(HttpServletResponse resp, String str) throws IOException {
        // Writes the fixed pieces around the message text. The text is not escaped.
        HttpHelper.sendJson(resp, "\"error\",\"description\":\"" + str + "\"");
    }

    /**
     * Hook that receives every envelope from Envelopes. It acts only on its own device, and sets
     * progressEndDevice when the messages confirm that a write (status 5) or a read (status 4) is
     * done.
     */
    private class ConfiguratorReactor implements IReactor {

        /**
         * Key to expected value for a pending write. Entries are removed as the device reports
         * matching values, and the write is complete when the map is empty.
         */
        Map<String, String> expectedValues = new ConcurrentHashMap<>();
        long devId = -1;
        boolean foundResponse = false;

        /**
         * Parses newline-separated "key-value" lines. The servlet passes "", so the map starts
         * empty. A line without "-" would throw.
         */
        public ConfiguratorReactor(String ini, long id) {
            if (!ini.isEmpty()) {
                for (String s : ini.split("\n")) {
                    String[] split = s.split("-");
                    expectedValues.put(split[0], split[1]);

                }
            }
            devId = id;
        }

        /**
         * Accepts the single-line form cmd 31 builds, split on newlines or spaces; malformed
         * tokens are skipped. For example "ab-1 cd-2 " adds ab to 1 and cd to 2. Entries add to
         * those already present, and nothing clears them.
         */
        private void setCommand(String ini) {
            if (!ini.isEmpty()) {
                for (String s : ini.split("[\n ]")) {
                    try {
                        String[] split = s.split("-");
                        expectedValues.put(split[0], split[1]);

                    } catch (Exception e) {
                    }
                }
            }
        }

        @Override
        public Object handle(Object param) {
            try {
                IEnvelope envelope = (IEnvelope) param;
                Object device = envelope.getDevice();
                // The envelope's device is compared by its string form parsed as a long. Envelopes
                // for other devices are ignored.
                if (devId == Long.parseLong(device + "")) {
                    if (expectedValues.size() != 0) {
                        for (String s : ((String) envelope.getSourceMessage()).split("\n")) {
                            String[] split = s.split("-");
                            // The incoming key and value are lowercased and the value trimmed
                            // before comparison. An expected entry matches only if it was stored
                            // in lowercase.
                            if (expectedValues.containsKey(split[0].toLowerCase()) && expectedValues.get(split[0].toLowerCase()).equals(split[1].toLowerCase().trim())) {
                                expectedValues.remove(split[0].toLowerCase());
                            }
                        }
                        // Completion is flagged only during a write and only after every expected
                        // pair has been seen. A missing status throws inside the try and is
                        // ignored.
                        if (statusDevice.get(devId) == 5 && expectedValues.size() == 0) {
                            progressDevice.put(devId, false);
                            progressEndDevice.put(devId, true);
                        }
                    } else {
                        // With nothing expected, a message containing "EC-" during a config read
                        // marks the read done.
                        if (statusDevice.get(devId) == 4 && ((String) envelope.getSourceMessage()).contains("EC-")) {
                            progressDevice.put(devId, false);
                            progressEndDevice.put(devId, true);
                        }
                    }
                }
            } catch (Exception e) {
            }
            // Returns true whatever happens, since every exception is swallowed above.
            return true;
        }
    }

    /**
     * Looks up event text by key such as "E130", loading the table first if it is null. A missing
     * key gives "".
     */
    private String getProperties(String key) {
        Properties properties = this.properties;
        if (properties == null) {
            properties = this.properties = loadProperties();
        }
        return (properties.get(key) == null ? "" : properties.get(key) + "");
    }

    /**
     * Reads conf/kros.properties.events under the module working directory as UTF-8. Any failure
     * returns an empty table, so every later lookup gives "".
     */
    private Properties loadProperties() {
        Properties p = new Properties();
        try {
            String path = KrosGate.getModuleWorkingDir()
                         + File.separatorChar + "conf"
                         + File.separatorChar + "kros.properties.events";
            BufferedReader reader = Files.newBufferedReader(Paths.get(path
            ), StandardCharsets.UTF_8);
            p.load(reader);
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * Clears the per-device workflow state. boxHooks, gsmSignal and lastPollGsmSignal are left
     * alone, so the registered reactor and the polling timer keep running.
     */
    private void resetCondition(IDevice dev) {
        statusDevice.remove(dev.getId());
        queueCommand.remove(dev.getId());
        timeDevice.remove(dev.getId());
        config.remove(dev.getId());
        keys.remove(dev.getId());
        needUpdate.remove(dev.getId());
        progressDevice.remove(dev.getId());
        progressEndDevice.remove(dev.getId());
    }

    /**
     * Keeps only INI lines whose first two characters are in the fixed list. A "uz" line is kept
     * only if a "ua" line has the same suffix before its "-", and kept "uz" lines are appended
     * after all others. For example, with "ua3-x" present, "uz3-y" is kept and "uz4-z" is dropped.
     */
    private String handleCommand(String commands) {
        final List<String> commandsPure = new ArrayList<>();
        String linePureCommand = "ks\ncm\nci\nfp\nfb\nom\nat\nbv\nim\nel\ned\nez\nlm\nlr\nyz\nxo\nlc\npz\nld\nle\noc\noz\nor\nob\nof\not\nog\nua\nuz\now\nos\nsn\ngm\nga\ngl\ngp\ngs\nrl\nra\ntc\ntp\ntn\nhs\nbl";
        for (String com : linePureCommand.split("\n")) {
            commandsPure.add(com);
        }
        StrBuilder trimmedCommands = new StrBuilder();
        final List<String> uaCommandNotEmpty = new ArrayList<>();
        for (String maybeCommand : commands.split("\n")) {
            try {
                // A line shorter than two characters throws on substring and is skipped by the
                // surrounding catch.
                if (commandsPure.contains(maybeCommand.substring(0, 2))) {
                    if (maybeCommand.startsWith("ua")) {
                        try {
                            trimmedCommands.append(maybeCommand);
                            trimmedCommands.append("\n");
                            uaCommandNotEmpty.add(maybeCommand.split("-")[0].substring(2));
                        } catch (java.lang.ArrayIndexOutOfBoundsException e) {
                            System.out.println("");
                        } catch (NumberFormatException e) {
                            trimmedCommands.append(maybeCommand);
                            trimmedCommands.append("\n");
                            uaCommandNotEmpty.add(maybeCommand.split("-")[0].substring(2));
                        } catch (Exception e) {
                            System.out.println("");
                        }
                    } else if (!maybeCommand.startsWith("uz")) {
                        trimmedCommands.append(maybeCommand);
                        trimmedCommands.append("\n");
                    }
                }
            } catch (Exception e) {
            }
        }
        // Second pass: by now every "ua" suffix has been collected, so each "uz" line can be
        // checked against the full set.
        for (String maybeCommand : commands.split("\n")) {
            try {
                if (commandsPure.contains(maybeCommand.substring(0, 2))) {
                    if (maybeCommand.startsWith("uz")) {
                        if (uaCommandNotEmpty.contains(maybeCommand.split("-")[0].substring(2))) {
                            trimmedCommands.append(maybeCommand);
                            trimmedCommands.append("\n");
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return trimmedCommands.toString();
    }

    /**
     * Sends bytes as a file download. The name defaults to "export.xml". enc is only defaulted and
     * never applied; the caller must encode the bytes itself.
     */
    private void uploadXML(HttpServletRequest req, HttpServletResponse resp, byte[] page, String name, String enc) throws IOException {
        name = (name != null && !name.isEmpty()) ? name : "export.xml";
        enc = (enc != null && !enc.isEmpty()) ? enc : "windows-1251";
        String context = req.getRemoteAddr();
        try {
            resp.addHeader("Content-Type", "application/octet-stream");
            // The file name is MIME-encoded in UTF-8 with B encoding, so names with non-ASCII
            // characters reach the browser intact.
            resp.addHeader("Content-Disposition", "attachment; filename=" + MimeUtility.encodeText(name, "UTF-8", "B"));
            resp.addHeader("Content-Transfer-Encoding", "binary");
            resp.addHeader("Cache-Control", "no-cache");
            resp.addHeader("Content-Length", "" + page.length);
            resp.addHeader("Access-Control-Allow-Methods", "GET. POST");
            resp.addHeader("Access-Control-Allow-Headers", "Content-Type, *");
            resp.addHeader("Access-Control-Allow-Credentials", "true");
            resp.addHeader("P3P", "CP='IDC DSP COR ADM DEVi TAIi PSA PSD IVAi IVDi CONi HIS OUR IND CNT'");
            // The request's Origin is echoed back, paired with Allow-Credentials, so cross-origin
            // pages can read the download.
            if (req.getHeader("Origin") != null) {
                resp.addHeader("Access-Control-Allow-Origin", req.getHeader("Origin"));
            }
            resp.setStatus(HttpServletResponse.SC_OK);
            // All headers are added before the body is written. An IOException while sending is
            // logged under the client's address and not rethrown.
            resp.getOutputStream().write(page);
            resp.getOutputStream().flush();
            resp.getOutputStream().close();
        } catch (IOException ex) {
            Log.log("HTTP", context).error(ex, ex);
        }
    }
}
