package kros.common.toolbox;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import com.google.gson.JsonObject;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * the status packet of the gate's answers.
 */
public class JsonHelper {

    public static String createJsonPacket(TimeZone timeZone, String status) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(timeZone);
        JsonObject packet = new JsonObject();
        packet.addProperty("status", status);
        packet.addProperty("time", format.format(new Date()));
        return packet.toString();
    }
}
