package kros.panel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kros.common.enums.Command;

/**
 * Stand-in for a PK5 security panel, which can't be had here. It connects to the gate's PK4 channel
 * on this machine, holds a config, events and log lines read from the files named on its command line,
 * prints each command it receives and answers the gate as a panel does:
 *   PanelStandIn PORT CONFIG_FILE EVENTS_FILE LOG_FILE
 * Config: KEY-value lines. Events: ISO time, id, event code, part, zone, user, ext, state a line.
 */
public class PanelStandIn {

    private static final Charset CHARSET = Charset.forName("windows-1251");
    private static final int CONFIG_CODE = 3601;
    private static final int EVENTS_CODE = 3632;
    private static final int LOGS_CODE = 2052;
    private static final int SIGNAL_CODE = 3890;
    private static final int SIGNAL_LEVEL = 75;
    private final Map<String, String> config = new LinkedHashMap<>();
    private final List<String> events;
    private final List<String> logs;
    private final DataOutputStream out;
    private long messageId;

    private PanelStandIn(String[] args, DataOutputStream out) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[1]))) {
            apply(line);
        }
        events = Files.readAllLines(Paths.get(args[2]));
        logs = Files.readAllLines(Paths.get(args[3]));
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket("localhost", Integer.parseInt(args[0]))) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            PanelStandIn panel = new PanelStandIn(args, new DataOutputStream(socket.getOutputStream()));
            System.out.println("connected to the gate on port " + args[0]);
            while (true) {
                int type = in.readUnsignedByte();
                byte[] body = new byte[in.readUnsignedShort() - 3];
                in.readFully(body);
                if (type == 2) {
                    panel.answer(Command.values()[body[0]], new String(body, 1, body.length - 1, CHARSET));
                }
            }
        }
    }

    private String apply(String item) {
        int dash = item.indexOf('-');
        if (dash <= 0) {
            return "";
        }
        config.put(item.substring(0, dash).toUpperCase(), item.substring(dash + 1));
        return item.substring(0, dash).toUpperCase() + "-" + item.substring(dash + 1) + "\n";
    }

    private void answer(Command command, String param) throws IOException {
        System.out.println("command " + command + " " + param);
        switch (command) {
            case GetConfig:
                StringBuilder text = new StringBuilder();
                config.forEach((key, value) -> text.append(key).append('-').append(value).append('\n'));
                send(CONFIG_CODE, 0, string(text + "EC-1"));
                break;
            case Raw:
                StringBuilder echo = new StringBuilder();
                for (String item : param.trim().split("\\s+")) {
                    echo.append(apply(item));
                }
                if (echo.length() > 0) {
                    send(CONFIG_CODE, 0, string(echo.toString()));
                }
                break;
            case GetDoings:
                send(EVENTS_CODE, 1, number(events.size()));
                for (int i = 0; i < events.size(); i++) {
                    send(EVENTS_CODE, 0, number(i + 1), record(events.get(i).trim().split("\\s+")));
                }
                send(EVENTS_CODE, 2);
                break;
            case GetLog:
                send(LOGS_CODE, 1, number(logs.size()));
                for (String line : logs) {
                    send(LOGS_CODE, 0, string(line));
                }
                break;
            case GetCondition:
                send(SIGNAL_CODE, 0, number(SIGNAL_LEVEL));
                break;
            default:
                break;
        }
    }

    // parameter: word type, word length, value
    private static byte[] parameter(int type, byte[] value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(type);
        data.writeShort(value.length);
        data.write(value);
        return bytes.toByteArray();
    }

    private static byte[] number(int value) throws IOException {
        return parameter(1025, new byte[]{(byte) (value >> 8), (byte) value});
    }

    private static byte[] string(String value) throws IOException {
        byte[] text = value.getBytes(CHARSET);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeShort(text.length);
        bytes.write(text);
        return parameter(514, bytes.toByteArray());
    }

    // event record: dword time, dword id, word event, bytes part, zone, user, ext, state
    private static byte[] record(String[] fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt((int) LocalDateTime.parse(fields[0]).toEpochSecond(ZoneOffset.UTC));
        data.writeInt(Integer.parseInt(fields[1]));
        data.writeShort(Integer.parseInt(fields[2]));
        for (int i = 3; i < 8; i++) {
            data.writeByte(Integer.parseInt(fields[i]));
        }
        return parameter(1026, bytes.toByteArray());
    }

    // message: byte type 1, word length, dword id, dword time, word code, byte status, parameters
    private void send(int code, int status, byte[]... parameters) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt((int) ++messageId);
        data.writeInt((int) (System.currentTimeMillis() / 1000));
        data.writeShort(code);
        data.writeByte(status);
        for (byte[] parameter : parameters) {
            data.write(parameter);
        }
        out.writeByte(1);
        out.writeShort(bytes.size() + 3);
        bytes.writeTo(out);
        out.flush();
    }
}
