package kros.common.server.settings;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import kros.common.toolbox.Log;

/**
 * Stand-in for the KROS common library (kros-common), which can't be had here:
 * the gate's settings, read from conf/kros.properties in the working directory.
 */
public class Settings {

    private static Settings instance;
    private final Properties properties = new Properties();

    private Settings() {
        try (Reader reader = Files.newBufferedReader(Paths.get("conf", "kros.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        } catch (IOException ex) {
            Log.log("Settings", "kros").error("conf/kros.properties not read", ex);
        }
    }

    public static synchronized Settings getInstance() {
        if (instance == null) {
            instance = new Settings();
        }
        return instance;
    }

    public String get(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
