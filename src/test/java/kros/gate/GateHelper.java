/*
 * Starts the gate once per JVM and talks to its configurator over HTTP. start is synchronized and
 * guarded by a flag, so every test class can call it. get returns raw text or parsed JSON, post
 * sends a form body and decodes the answer as windows-1251, and waitForStatus polls the device
 * status.
 */
package kros.gate;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kros.common.server.settings.Settings;

/**
 * Starts the gate once, as the README does, and talks to its configurator.
 */
class GateHelper {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The port comes from the gate's own settings, so requests reach whatever port the gate is
     * configured to serve.
     */
    static final String URL = "http://localhost:" + Settings.getInstance().get("http.port", "") + "/configurator";
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            // started is set only after main returns, so a main that throws leaves it false and
            // the next call tries again.
            KrosGate.main(new String[0]);
            started = true;
        }
    }

    static String get(String query, Charset charset) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(URL + "?" + query)).build();
        // The body is read as bytes and decoded with the caller's charset, so the same endpoint
        // can be read as UTF-8 or windows-1251.
        return new String(CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray()).body(), charset);
    }

    static JsonObject get(String query) throws IOException, InterruptedException {
        return JsonParser.parseString(get(query, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // each part is "name=value", or a bare parameter name such as an ini text or a config JSON
    static String post(String... parts) throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder();
        for (String part : parts) {
            // Only id= and cmd= parts are sent as written. Any other part is URL-encoded whole, so
            // "configset" or an ini text becomes a parameter name with no value, and its newlines
            // and braces arrive intact after decoding.
            int eq = part.startsWith("id=") || part.startsWith("cmd=") ? part.indexOf('=') : -1;
            // Parts are joined with "&"; the first gets no separator.
            body.append(body.length() == 0 ? "" : "&").append(eq < 0 ? URLEncoder.encode(part, StandardCharsets.UTF_8) : part);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(URL))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return new String(CLIENT.send(request, HttpResponse.BodyHandlers.ofByteArray()).body(), "windows-1251");
    }

    static String status(JsonObject answer) {
        return answer.getAsJsonObject("result").get("status").getAsString();
    }

    // polls the device's status until it holds, for at most ten seconds
    static JsonObject waitForStatus(long id, Predicate<JsonObject> condition) throws Exception {
        // 100 tries with 100 ms pauses make up the ten-second limit.
        for (int i = 0; i < 100; i++) {
            JsonObject result = get("id=" + id + "&statusdevice").getAsJsonObject("result");
            if (condition.test(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("device " + id + " status not reached");
        return null;
    }
}
