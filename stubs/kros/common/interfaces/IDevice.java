package kros.common.interfaces;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import kros.common.enums.ChannelType;
import kros.common.exceptions.ChannelNotFoundException;
import kros.common.toolbox.CommandDescriptor;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * a device served by the gate.
 */
public interface IDevice {

    long getId();

    String getType();

    boolean isChanFault();

    boolean isDropConfig();

    void setDropConfig(boolean dropConfig);

    Queue<CommandDescriptor> getCommandsQueue();

    List<ISection> getSections();

    List<ISensor> getSensors();

    List<IExtender> getExtenders();

    List<IPhone> getPhones();

    IChannel getChannel(ChannelType type) throws ChannelNotFoundException;

    Date getLastPacketTime();

    String getFirmwareVersion();

    boolean isReservedPower();

    boolean isBoxOpened();
}
