/*
 * Tests Parser. It covers how keys get their field types, how key numbers are normalized, and how
 * multi-part values that are too short and unknown keys are rejected. It also covers the ua
 * entries and the derived ua and ec keys. The describe helper renders a ValueDescription as
 * "index:TYPE=value" pairs, so each expectation is a single string.
 */
package config_parser.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.exception.IncorrectDoubleParamsException;
import config_parser.exception.KeyNotFoundException;

public class ParserTest {

    private static String describe(ValueDescription description) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Integer, SubValue> e : description.getSubValues().entrySet()) {
            text.append(e.getKey()).append(':').append(e.getValue().getFieldType()).append('=').append(e.getValue().getValue()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void keyGroupsGetTheirFieldTypes() {
        // Keys are lower-cased, so KS1 is stored as ks1, and each line gives one key and its
        // value, split at the dash.
        Map<String, ValueDescription> config = Parser.parseConfig(
                "KS1-text\nct1-5\nes-1\ngi-ff\nms-2\nsz-1,2\nvc-127.0.0.1\nfp-0\nat1-3\noz1-9\n"
                + "gs1-host.8080\nua1-x.y\nxxad1-1.2.3\nlw1-1.2.3\nrl1-4.2.0.1\n");
        assertEquals("1:TEXT=text", describe(config.get("ks1")));
        assertEquals("1:INT=5", describe(config.get("ct1")));
        assertEquals("1:BOOLEAN=1", describe(config.get("es")));
        assertEquals("1:HEX=ff", describe(config.get("gi")));
        assertEquals("1:SINGLE_ID=2", describe(config.get("ms")));
        assertEquals("1:MULTIPLY_ID=1,2", describe(config.get("sz")));
        // The dots of vc are part of a single IP_ADDR value, not separators.
        assertEquals("1:IP_ADDR=127.0.0.1", describe(config.get("vc")));
        assertEquals("1:BOOLEAN=0", describe(config.get("fp")));
        assertEquals("1:SINGLE_ID=3", describe(config.get("at1")));
        assertEquals("1:INT=9", describe(config.get("oz1")));
        // Dots split multi-part values: gs1 gives host and port, xxad1 and lw1 give three parts,
        // and rl1 splits only at its first dot, so "2.0.1" stays one TEXT part.
        assertEquals("1:INET_ADDR=host 2:INT=8080", describe(config.get("gs1")));
        assertEquals("1:INT=1 2:INT=2 3:INT=3", describe(config.get("xxad1")));
        assertEquals("1:SINGLE_ID=1 2:INT=2 3:INT=3", describe(config.get("lw1")));
        assertEquals("1:SINGLE_ID=4 2:TEXT=2.0.1", describe(config.get("rl1")));
    }

    @Test
    public void keyNumbersLoseTheirLeadingZeros() {
        // lm01 is stored as lm1; processKeyNumber strips zeros only at the start of the number, so
        // lm010 becomes lm10.
        assertEquals("1:SINGLE_ID=2 2:INT=30", describe(Parser.parseConfig("lm01-2.30").get("lm1")));
        assertEquals("lm10", Parser.processKeyNumber("lm010"));
        assertEquals("ks1", Parser.processKeyNumber("ks1"));
    }

    @Test
    public void doubleAndTripleValuesThatAreTooShortAreRejected() throws Exception {
        // Each value has fewer dot-separated parts than its key requires, so parseValue must throw
        // IncorrectDoubleParamsException for every pair.
        String[][] tooShort = {{"gd", "1"}, {"lw1", "1.2"}, {"rl1", "4"}, {"gs1", "host"}};
        for (String[] keyValue : tooShort) {
            try {
                Parser.parseValue(keyValue[0], keyValue[1]);
                fail(keyValue[0] + " accepted " + keyValue[1]);
            } catch (IncorrectDoubleParamsException expected) {
            }
        }
        // lm1, by contrast, accepts a single part and keeps only its id.
        assertEquals("1:SINGLE_ID=2", describe(Parser.parseValue("lm1", "2")[0]));
        // parseConfig drops the rejected gd line instead of failing the whole text.
        assertFalse(Parser.parseConfig("gd-1\nks1-a\n").containsKey("gd"));
    }

    @Test(expected = KeyNotFoundException.class)
    public void anUnknownKeyIsNotFound() throws Exception {
        // qq matches no key group, so parseValue throws KeyNotFoundException.
        Parser.parseValue("qq", "1");
    }

    @Test
    public void uaTypeSymbolsAndTheActiveUaKey() {
        HashMap<String, ValueDescription> config = new HashMap<>();
        // The leading symbol of a ua text sets its id: @ gives 5, # 4, * 3, ! 2, and no symbol 1.
        // The quoted text after ua1's value is ignored, and ua2 on the same line still parses.
        Parser.parseConfig("ua1-@a.1\"UOO \" ua2-#b.2\nua3-*c.3\nua4-!d.4\nua5-e.5\nua6-.\n", config);
        assertEquals("1:SINGLE_ID=5 2:TEXT=a 3:HEX=1", describe(config.get("ua1")));
        assertEquals("1:SINGLE_ID=4 2:TEXT=b 3:HEX=2", describe(config.get("ua2")));
        assertEquals("1:SINGLE_ID=3 2:TEXT=c 3:HEX=3", describe(config.get("ua3")));
        assertEquals("1:SINGLE_ID=2 2:TEXT=d 3:HEX=4", describe(config.get("ua4")));
        assertEquals("1:SINGLE_ID=1 2:TEXT=e 3:HEX=5", describe(config.get("ua5")));
        // "ua6-." yields id 1 with empty text and empty hex.
        assertEquals("1:SINGLE_ID=1 2:TEXT= 3:HEX=", describe(config.get("ua6")));
        // parseConfig adds a derived ua key listing the numbers of the ua entries, here 1 to 5;
        // ua6, whose value is only a dot, is left out.
        assertEquals("1:MULTIPLY_ID=1,2,3,4,5", describe(config.get("ua")));

        // Parsing into the same map updates it: ua2-. drops 2 from the list, while ua8 with no dot
        // and ua9 with an empty hex still count.
        Parser.parseConfig("ua2-.\nua7-f.6\nua8-g\nua9-h.\n", config);
        assertEquals("1:MULTIPLY_ID=1,3,4,5,7,8,9", describe(config.get("ua")));
        assertEquals("1:SINGLE_ID=1 2:TEXT=g 3:HEX=", describe(config.get("ua8")));
        assertEquals("1:SINGLE_ID=1 2:TEXT=h 3:HEX=", describe(config.get("ua9")));
    }

    @Test
    public void theEcKeyTellsTheConfigState() {
        // ec follows from the form of the text: 0 when a td line names PK5, 2 for CRLF line ends,
        // and 1 for an ordinary config, even when it has its own EC-5 line. It is absent when no
        // key parses.
        assertEquals("1:INT=0", describe(Parser.parseConfig("td-PK5\nlm1-1.2\n").get("ec")));
        assertEquals("1:INT=2", describe(Parser.parseConfig("lm1-1.2\r\n").get("ec")));
        assertEquals("1:INT=1", describe(Parser.parseConfig("ks1-a\nEC-5").get("ec")));
        assertNull(Parser.parseConfig("no config here").get("ec"));
    }
}
