/*
 * Holds one device's state shared between its Channel's threads and the rest of the gateway. The
 * channel's writer thread polls the command queue that other code fills; the listener sets
 * dropConfig on each connection and the reader updates lastPacketTime and section guard status.
 * Channel health derives from the channel link, while firmware, reserve power and box-open return
 * fixed answers.
 */
package kros.gate.primitives;

import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import kros.common.enums.ChannelType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.interfaces.IChannel;
import kros.common.interfaces.IDevice;
import kros.common.interfaces.IExtender;
import kros.common.interfaces.IPhone;
import kros.common.interfaces.ISection;
import kros.common.interfaces.ISensor;
import kros.common.toolbox.CommandDescriptor;

/**
 * Прибор шлюза: его очередь команд, разделы, зоны, расширители, SIM-карты и канал PK4.
 */
public class Device implements IDevice {

    private final long id;
    private final String type;
    /**
     * Non-blocking concurrent queue; producers add from any thread and the writer polls, getting
     * null when empty.
     */
    private final Queue<CommandDescriptor> commandsQueue = new ConcurrentLinkedQueue<>();
    /**
     * Copy-on-write lists: KrosGate fills them at startup, and Channel iterates sections while
     * other threads may read them.
     */
    private final List<ISection> sections = new CopyOnWriteArrayList<>();
    private final List<ISensor> sensors = new CopyOnWriteArrayList<>();
    private final List<IExtender> extenders = new CopyOnWriteArrayList<>();
    private final List<IPhone> phones = new CopyOnWriteArrayList<>();
    /**
     * Set by KrosGate before the channel starts.
     */
    private Channel channel;
    /**
     * Starts at construction time, so a device that never sent anything looks fresh; volatile
     * because the channel's reader thread writes it.
     */
    private volatile Date lastPacketTime = new Date();
    /**
     * Set true by Channel on every accepted connection; only a setDropConfig(false) from elsewhere
     * clears it.
     */
    private volatile boolean dropConfig;

    public Device(long id, String type) {
        this.id = id;
        this.type = type;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public boolean isChanFault() {
        // Reports a fault both before setChannel and while no connection is accepted.
        return channel == null || !channel.isConnected();
    }

    @Override
    public boolean isDropConfig() {
        return dropConfig;
    }

    @Override
    public void setDropConfig(boolean dropConfig) {
        this.dropConfig = dropConfig;
    }

    @Override
    public Queue<CommandDescriptor> getCommandsQueue() {
        return commandsQueue;
    }

    @Override
    public List<ISection> getSections() {
        return sections;
    }

    @Override
    public List<ISensor> getSensors() {
        return sensors;
    }

    @Override
    public List<IExtender> getExtenders() {
        return extenders;
    }

    @Override
    public List<IPhone> getPhones() {
        return phones;
    }

    @Override
    public IChannel getChannel(ChannelType type) throws ChannelNotFoundException {
        // Only a PK4 channel exists; any other type, or no channel yet, throws with the type and
        // device id.
        if (type != ChannelType.PK4 || channel == null) {
            throw new ChannelNotFoundException(type + " channel of device " + id);
        }
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public Date getLastPacketTime() {
        return lastPacketTime;
    }

    public void setLastPacketTime(Date lastPacketTime) {
        this.lastPacketTime = lastPacketTime;
    }

    @Override
    public String getFirmwareVersion() {
        return "";
    }

    @Override
    public boolean isReservedPower() {
        return false;
    }

    @Override
    public boolean isBoxOpened() {
        return false;
    }
}
