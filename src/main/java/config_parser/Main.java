/*
 * Reads each command-line argument as a file, decodes its bytes as windows-1251 text and parses it
 * into keyed value descriptions. After a version banner, it prints them as one JSON object per
 * file.
 */
package config_parser;

import com.google.gson.JsonObject;

import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class Main {
    private static String getTimestamp(){
        Date d = Calendar.getInstance().getTime();
        return d.toString();
    }
    
    /**
     * Evaluated once when the class initializes, so the version string carries the time this run
     * loaded the class.
     */
    private static final String REVISION = Main.getTimestamp();

    public static void main(String[] args) {
        System.out.println(getVersion());

        for (String configFileName : args) {
            try (FileInputStream in = new FileInputStream(configFileName)) {
                HashMap<String, ValueDescription> config = Parser.parseConfig(new String(in.readAllBytes(), "windows-1251"));

                JsonObject jsonObject = JSONConverter.createFullJSON(config.values());

                System.out.println(jsonObject);
            } catch (Exception ex) {
                // A failure on one file prints only the exception message, then the loop moves on
                // to the next argument.
                System.out.println(ex.getMessage());
            }
        }
    }

    public static String getVersion() {
        return "1.1, " + REVISION;
    }

}
