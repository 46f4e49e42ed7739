/*
 * Wraps a JSON fragment into the gateway's reply object and writes it as UTF-8 application/json.
 */
package kros.gate.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import com.google.gson.JsonPrimitive;

import kros.common.toolbox.Log;

/**
 * Ответы шлюза в JSON: {"result":..., "description":...}.
 */
public class HttpHelper {

    public static void sendJson(HttpServletResponse resp, String json) {
        // The fragment is inserted unescaped and must already be JSON: "true" gives
        // {"result":true}.
        send(resp, "{\"result\":" + json + "}");
    }

    public static void sendJson(HttpServletResponse resp, String json, String description) {
        // The description goes through Gson's JsonPrimitive, so it is quoted and escaped, unlike
        // the result fragment.
        send(resp, "{\"result\":" + json + ",\"description\":" + new JsonPrimitive(description) + "}");
    }

    private static void send(HttpServletResponse resp, String text) {
        // Type and encoding are set before getWriter, because the servlet API ignores an encoding
        // set after the writer is taken.
        resp.setContentType("application/json");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        try {
            resp.getWriter().write(text);
        } catch (IOException ex) {
            // A failed write is only logged; the caller gets no signal.
            Log.log("HTTP", "configurator").error("answer not sent", ex);
        }
    }
}
