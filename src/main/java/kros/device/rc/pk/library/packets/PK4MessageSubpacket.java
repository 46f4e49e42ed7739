package kros.device.rc.pk.library.packets;

/**
 * Подпакет сообщения прибора: byte тип, word длина, тело (данные целиком, с заголовком).
 */
public class PK4MessageSubpacket {

    private final byte[] data;

    /**
     * The array is kept as given, 3-byte header included, so later changes to it show here.
     */
    public PK4MessageSubpacket(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
