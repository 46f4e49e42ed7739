/*
 * Mutable carrier for one decoded device message on its way from Channel through Envelopes to each
 * hook. Channel fills it via PK5DeviceMessageParser and then setDevice;
 * BoxForConfiguratorSingleton reads the source code, type, text and value to decide where it goes,
 * while Channel reads the type and area to update section guard status.
 */
package kros.device.rc.pk.library.messages;

import java.sql.Timestamp;

import kros.envelope.enums.Event;
import kros.envelope.interfaces.IEnvelope;

/**
 * Сообщение прибора, которое шлюз передаёт дальше.
 */
public class PK4DeviceMessage implements IEnvelope {

    /**
     * Channel compares its code with the armed and disarmed events; the configurator store parses
     * text only when it is UNKNOWN_MESSAGE.
     */
    private Event type;
    /**
     * Passed to Device.setLastPacketTime; a Timestamp is a java.util.Date, so it fits that setter
     * as is.
     */
    private Timestamp ts;
    private long id;
    /**
     * Matched against the fixed codes in BoxForConfiguratorSingleton.handle; any other value sends
     * the text to configuration parsing.
     */
    private int sourceCode;
    /**
     * Its number is compared with section indexes in Channel on armed or disarmed events; null
     * skips that update.
     */
    private PK4DeviceAliasedEntity area;
    private PK4DeviceAliasedEntity zone;
    private PK4DeviceAliasedEntity ext;
    private PK4DeviceAliasedEntity user;
    private PK4DeviceAliasedEntity ust;
    /**
     * For the GSM code, holds text like "73 %" whose leading number becomes the signal level.
     */
    private String value;
    /**
     * Text of event, log and configuration replies; the configurator store treats null as empty.
     */
    private String sourceMessage;
    private int simCard;
    private String balance;
    /**
     * Boxed so it stays null until setDevice; BoxForConfiguratorSingleton unboxes it, so it must
     * be set before the message reaches Envelopes.
     */
    private Long device;

    public PK4DeviceMessage(Event type) {
        this.type = type;
    }

    public Event getType() {
        return type;
    }

    public void setType(Event type) {
        this.type = type;
    }

    public Timestamp getTs() {
        return ts;
    }

    public void setTs(Timestamp ts) {
        this.ts = ts;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(int sourceCode) {
        this.sourceCode = sourceCode;
    }

    public PK4DeviceAliasedEntity getArea() {
        return area;
    }

    public void setArea(PK4DeviceAliasedEntity area) {
        this.area = area;
    }

    public PK4DeviceAliasedEntity getZone() {
        return zone;
    }

    public void setZone(PK4DeviceAliasedEntity zone) {
        this.zone = zone;
    }

    public PK4DeviceAliasedEntity getExt() {
        return ext;
    }

    public void setExt(PK4DeviceAliasedEntity ext) {
        this.ext = ext;
    }

    public PK4DeviceAliasedEntity getUser() {
        return user;
    }

    public void setUser(PK4DeviceAliasedEntity user) {
        this.user = user;
    }

    public PK4DeviceAliasedEntity getUst() {
        return ust;
    }

    public void setUst(PK4DeviceAliasedEntity ust) {
        this.ust = ust;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getSourceMessage() {
        return sourceMessage;
    }

    public void setSourceMessage(String sourceMessage) {
        this.sourceMessage = sourceMessage;
    }

    public int getSimCard() {
        return simCard;
    }

    public void setSimCard(int simCard) {
        this.simCard = simCard;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    @Override
    public Object getDevice() {
        return device;
    }

    /**
     * Takes a primitive, so the field can only go from null to a value.
     */
    public void setDevice(long id) {
        this.device = id;
    }
}
