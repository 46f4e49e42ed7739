/*
 * Round-trip tests of the INI and JSON converters, using maps built by Parser.parseConfig and by
 * hand.
 */
package config_parser;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

import config_parser.converter.IniConverter;
import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

public class ConvertersTest {

    @Test
    public void iniLinesOfUaKeysValuesAndLeftOutKeys() {
        // A LinkedHashMap keeps insertion order, and the expected INI text follows that order line
        // by line.
        Map<String, ValueDescription> config = new LinkedHashMap<>();
        for (String line : new String[]{"ua1-!admin.12", "ua2-*op.34", "ua3-#x.5", "ua4-plain.6"}) {
            config.putAll(Parser.parseConfig(line));
        }
        config.put("ua5", new ValueDescription("ua5", "1", FieldType.SINGLE_ID));
        config.put("vc", new ValueDescription("vc", "127.0.0.1", FieldType.IP_ADDR));
        config.putAll(Parser.parseConfig("lm1-2.30\nec-1"));
        config.put("ua", new ValueDescription("ua", "1,2", FieldType.MULTIPLY_ID));
        // The expected text leaves out ec and the hand-built ua entry, writes the hand-built ua5
        // as "ua5-.", and prints the IP address with commas.
        assertEquals("ua1-!admin.12\nua2-*op.34\nua3-#x.5\nua4-plain.6\nua5-.\nvc-127,0,0,1\nlm1-2.30",
                IniConverter.toIni(config));
    }

    @Test
    public void configToJsonAndBackKeepsKeysTypesAndIndexes() {
        // Covers a text with a space, a two-part value, a ua value and a three-part xxad value.
        Map<String, ValueDescription> config = Parser.parseConfig("ks1-a b\nlm1-2.30\nua1-!admin.12\nxxad1-1.2\n");
        String json = JSONConverter.createFullJSON(config.values()).toString();
        Map<String, ValueDescription> back = JSONConverter.convertJSONToMap(json);
        assertEquals(IniConverter.toIni(config), IniConverter.toIni(back));
        assertEquals(json, JSONConverter.createFullJSON(back.values()).toString());

        // The converter also accepts the config wrapped in a result object; sub-value indexes
        // start at 1, so get(3) is the third part.
        Map<String, ValueDescription> wrapped = JSONConverter.convertJSONToMap("{\"result\":" + json + "}");
        assertEquals(FieldType.HEX, wrapped.get("ua1").getSubValues().get(3).getFieldType());
        assertEquals("30", wrapped.get("lm1").getSubValues().get(2).getValue());
        assertEquals(config.keySet(), wrapped.keySet());
    }
}
