/*
 * The listener thread serves one connection at a time: for each accepted socket it publishes it in
 * the socket field, marks the device for config drop, starts a writer thread and reads on its own
 * thread until the link fails. The reader turns each message subpacket into a PK4DeviceMessage,
 * updates section guard status and hands it to Envelopes, while the writer drains the device's
 * command queue. The socket field is the state the two threads share, and clearing it in finally
 * is what ends the writer.
 */
package kros.gate.primitives;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import kros.common.enums.GuardStatus;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.ISection;
import kros.common.toolbox.CommandDescriptor;
import kros.common.toolbox.Log;
import kros.device.rc.pk.library.messages.PK4DeviceMessage;
import kros.device.rc.pk.library.packets.PK4MessageSubpacket;
import kros.device.rc.pk.library.pk5.PK5DeviceMessageParser;
import kros.envelope.enums.Event;
import kros.gate.factory.Envelopes;

/**
 * Канал PK4: слушает свой порт, принимает сообщения прибора (подпакет типа 1)
 * и пишет ему команды из очереди прибора (подпакет типа 2).
 * Подпакет: byte тип, word длина всего подпакета, тело; big-endian.
 */
public class Channel implements IChannel {

    private static final int MESSAGE = 1;
    private static final int COMMAND = 2;
    private final Device device;
    /**
     * Holds only "port" and "id6" from the constructor; getParameter returns null for any other
     * name.
     */
    private final Map<String, Object> parameters = new HashMap<>();
    /**
     * Written by the listener thread, read by the writer thread and by isConnected callers; null
     * means no device is linked.
     */
    private volatile Socket socket;

    public Channel(Device device, int port, long id6) {
        this.device = device;
        parameters.put("port", port);
        parameters.put("id6", id6);
    }

    @Override
    public Object getParameter(String name) {
        return parameters.get(name);
    }

    public boolean isConnected() {
        return socket != null;
    }

    public void start() throws IOException {
        // Opened on the calling thread, so a bind failure throws out of start into KrosGate
        // startup.
        ServerSocket server = new ServerSocket((Integer) parameters.get("port"));
        Thread listener = new Thread(() -> {
            // The socket closes at the end of each try and the loop accepts the next connection;
            // nothing here closes the server socket, so the loop runs for the life of the process.
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    socket = s;
                    // Set on every new connection, including reconnects.
                    device.setDropConfig(true);
                    new Thread(() -> writeCommands(s), "PK4-writer-" + device.getId()).start();
                    // Blocks until the stream fails; end of stream surfaces as EOFException, an
                    // IOException, which lands in the catch.
                    readMessages(new DataInputStream(s.getInputStream()));
                } catch (IOException ex) {
                    Log.log("Channel", "PK4-" + device.getId()).info("device link closed: " + ex.getMessage());
                } finally {
                    // Clearing the field makes the writer's identity check fail, so this
                    // connection's writer stops after its current command.
                    socket = null;
                }
            }
        }, "PK4-" + device.getId());
        // Daemon, so this thread does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
    }

    private void readMessages(DataInputStream in) throws IOException {
        while (true) {
            int type = in.readUnsignedByte();
            // Counts the whole subpacket including the 3 header bytes, so length 8 means 5 more
            // bytes follow.
            int length = in.readUnsignedShort();
            // Below 3 the header itself could not fit; throwing drops the connection instead of
            // reading a misaligned stream.
            if (length < 3) {
                throw new IOException("subpacket length " + length);
            }
            byte[] data = new byte[length];
            // Header bytes are written back so the subpacket holds exactly the bytes it arrived
            // as; length 0x0108 stores 0x01 then 0x08.
            data[0] = (byte) type;
            data[1] = (byte) (length >> 8);
            data[2] = (byte) length;
            in.readFully(data, 3, length - 3);
            // Other types were still read in full above, keeping the stream aligned on the next
            // header.
            if (type == MESSAGE) {
                handle(new PK4MessageSubpacket(data));
            }
        }
    }

    private void handle(PK4MessageSubpacket subpacket) {
        try {
            PK4DeviceMessage msg = PK5DeviceMessageParser.parse(subpacket);
            // Set before dispatch because BoxForConfiguratorSingleton unboxes it.
            msg.setDevice(device.getId());
            device.setLastPacketTime(msg.getTs());
            int code = msg.getType().getCode();
            // The DeviceSection cast holds while sections contain only DeviceSection, which is all
            // KrosGate adds.
            if (msg.getArea() != null && (code == Event.AREA_ARMED.getCode() || code == Event.AREA_DISARMED.getCode())) {
                for (ISection section : device.getSections()) {
                    if (section.getIndex() == msg.getArea().getNum()) {
                        ((DeviceSection) section).setGuardStatus(code == Event.AREA_ARMED.getCode() ? GuardStatus.Guard : GuardStatus.Unguard);
                    }
                }
            }
            // Envelopes catches hook failures itself, so exceptions reaching the catch below come
            // from parsing or the updates above; they are logged and the read loop goes on.
            Envelopes.getInstance().handle(msg);
        } catch (Exception ex) {
            Log.log("Channel", "PK4-" + device.getId()).warn("device message not parsed", ex);
        }
    }

    private void writeCommands(Socket s) {
        try {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Stops once the listener clears or replaces the field, so a writer from an older
            // connection does not go on alongside a newer one.
            while (socket == s) {
                CommandDescriptor command = device.getCommandsQueue().poll();
                if (command == null) {
                    // Polls every 50 ms because the queue offers no blocking wait.
                    Thread.sleep(50);
                    continue;
                }
                // A null param sends no text; the rest is encoded windows-1251, one byte per
                // character.
                byte[] text = (command.getParam() == null ? "" : command.getParam().toString()).getBytes("windows-1251");
                out.writeByte(COMMAND);
                // Length covers type, two length bytes, command byte and text: param "AB" gives 6,
                // sent as 02 00 06, the command byte, then 41 42.
                out.writeShort(text.length + 4);
                // The command enum's ordinal is the byte sent, so reordering that enum changes the
                // wire value.
                out.writeByte(command.getCommand().ordinal());
                out.write(text);
                out.flush();
            }
        } catch (IOException | InterruptedException ex) {
            Log.log("Channel", "PK4-" + device.getId()).info("device link closed: " + ex.getMessage());
        }
    }
}
