package kros.device.rc.pk.library.messages;

/**
 * Номер объекта прибора (раздел, зона, расширитель, пользователь) с его именем.
 */
public class PK4DeviceAliasedEntity {

    private final long num;
    private final String alias;

    public PK4DeviceAliasedEntity(long num, String alias) {
        this.num = num;
        this.alias = alias;
    }

    /**
     * Channel compares it with a section index to apply arm and disarm events.
     */
    public long getNum() {
        return num;
    }
}
