/*
 * Turns a configuration message made of "key-value" lines into ValueDescription entries, keyed by
 * normalized key. Both parseConfig overloads first pass the text through
 * ParserHelper.replaceUOOText and checkLastLine. They then scan it with REGEXP_TEXT_END_LINE,
 * normalize each key with processKeyNumber and type its value through parseValue. parseValue picks
 * a fixed field type from the key lists, or a splitting routine from ParserHelper, KeyHelper or
 * RadiochannelXXKeysParser. An exception while handling one line drops only that line. The first
 * overload merges into a caller's map and rebuilds the "ua" entry; the second builds a fresh map
 * and stamps "ec" with a parse state.
 */
package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.exception.IncorrectDoubleParamsException;
import config_parser.exception.IncorrectParamsCountException;
import config_parser.exception.KeyNotFoundException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static config_parser.parser.ParserHelper.*;

public class Parser {

    /**
     * Group 1 is the key: letters or '!' followed by optional digits. Group 2 is everything after
     * the first '-' to the line end, so "ab-c-d" yields key "ab" and value "c-d". The '.' does not
     * match '\r', so a CRLF ending is consumed by [\r]* instead of landing in the value. The match
     * also consumes the newline, so each line yields at most one pair and every line, including
     * the last, must end in "\n".
     */
    private static final String REGEXP_TEXT_END_LINE = "([a-zA-Z!]+[\\d]*)-(.*)[\r]*\n";

    private static final String REGEXP_TEXT_SPACE = "([a-zA-Z!]+[\\d]*)-([\\w\\s.]+)[\\s]+";

    /**
     * Keys whose whole value is stored as one field of the listed type. parseValue checks these
     * lists in declaration order before its switch, so a key listed here never reaches the switch
     * or the KeyHelper tests.
     */
    private static List<String> singleTextValueKeys = listOf("ks1", "ks2", "!!", "ph1", "ph2", "sc",
            "oa", "gl1", "gl2", "gp1", "gp2", "ma", "jupiter", "td", "ec", "wk");

    private static List<String> singleNumberValueKeys = listOf("ct1", "ct2", "ca", "xo", "al", "om", "el", "bv",
             "st", "sd", "sp", "om", "ti", "th", "te", "ws");

    private static List<String> singleBooleanValueKeys = listOf("es", "em", "ci", "lf", "se", "br", "tb", "sm", "rf", "ir");

    private static List<String> singleHEXValueKeys = listOf("gi", "gk1", "gk2", "gk3", "gk4", "mb");

    private static List<String> singleOneListIDValueKeys = listOf("ms", "mc", "pr", "rc", "ez", "im", "lc", "sg", "sk", "ds", "ie", "rd");

    private static List<String> singleManyListIDsValueKey = listOf("sz", "r1");

    private static List<String> singleIPValueKeys = listOf("ip1", "ip2", "ip3", "ip4", "ga1", "ga2", "vc");

    /**
     * This group repeats the same single-field types but is checked after the first group, so only
     * keys absent from the earlier lists are typed here.
     */
    private static List<String> saturnSingleTextValuesKeys = listOf("ks3", "bl", "ps", "sh1", "sh2", "hs", "os", "tn1", "mm", "bc");

    private static List<String> saturnBooleanValuesKeys = listOf("fp", "fb", "gm1", "gm2", "ow");

    private static List<String> saturnSingleOneListIDValueKeys = listOf("at1", "ep");

    private static List<String> saturnSingleNumberValuesKeys = listOf("oz1", "oz2", "tp", "ed", "tw", "ul");

    /**
     * Parses configText into keysHashMap, overwriting entries with the same key and leaving the
     * others untouched. It then replaces "ua" with a list computed from the merged map. It returns
     * true on every path; parsing errors never surface and only drop the offending line.
     */
    public static Boolean parseConfig(String configText, HashMap<String, ValueDescription> keysHashMap) {
        // Must run before checkLastLine and the regex so that records joined by the UOO marker
        // become separate lines.
        configText = ParserHelper.replaceUOOText(configText);

        configText = ParserHelper.checkLastLine(configText);
        Pattern pattern = Pattern.compile(REGEXP_TEXT_END_LINE);
        Matcher match = pattern.matcher(configText);
        while (match.find()) {
            try {
                // Lowercasing before processKeyNumber makes "CT01" and "ct1" land on the same key.
                String key = match.group(1).toLowerCase();
                key = processKeyNumber(key);
                String value = match.group(2);
                // Trims trailing spaces and tabs so typed values carry no padding from the end of
                // the line.
                value = value.replaceAll("\\s+$", "");
                // Throws for unknown keys or for values with too few dot-separated parts; the
                // empty catch below turns that into skipping this line only.
                ValueDescription[] parseValues = parseValue(key, value);
                Arrays.stream(parseValues).forEach(it ->{
                    // The containsKey, replace and put sequence amounts to a plain put: a later
                    // line with the same key overwrites an earlier one or a value already in the
                    // map.
                    if (keysHashMap.containsKey(it.getKey())) {
                        keysHashMap.replace(it.getKey(), it);
                    } else {
                        keysHashMap.put(it.getKey(), it);
                    }
                });

            } catch (Exception e) {
            }
        }

        // create active ua keys
        ValueDescription activeUAKeys = new ValueDescription("ua");
        // Computed after all lines are merged, so the indexes reflect both the map's previous
        // contents and the new text.
        Set<Integer> activeKeysIndexes = ActiveUAKeysParser.getActiveKeysIndexes(keysHashMap);
        String indexesAsString = ActiveUAKeysParser.setToStr(activeKeysIndexes);
        // add info about ua keys
        activeUAKeys.addSubValue(new SubValue(indexesAsString, FieldType.MULTIPLY_ID));

        // if we have key ua, we need replace old value with new
        if (keysHashMap.containsKey(activeUAKeys.getKey())) {
            // Any "ua" entry, whether parsed from the text or already present, is overwritten by
            // the computed one.
            keysHashMap.replace(activeUAKeys.getKey(), activeUAKeys);
        } else {
            keysHashMap.put(activeUAKeys.getKey(), activeUAKeys);
        }

        return true;
    }

    /**
     * Drops leading zeros from a key's numeric suffix: "ct01" and "ct001" become "ct1", while
     * "ct10" and "ks1" have no zero right after the letters and come back unchanged. "ct00"
     * becomes "ct0" because group 3 must keep the last digit. Because find() is used, only the
     * matched substring is returned, so characters before the matched letters, such as a leading
     * '!' in "!ct01", are lost.
     */
    public static String processKeyNumber(String key) {
        Pattern pattern = Pattern.compile("([a-zA-Z]+)([0]+)([0-9]+)");
        Matcher matcher = pattern.matcher(key);
        if (matcher.find() && matcher.groupCount() >= 3) {
            String letters = matcher.group(1);
            String numbers = matcher.group(3);
            return letters + numbers;
        }
        return key;
    }

    /**
     * Builds a fresh map from configText alone, with later lines for a key replacing earlier ones,
     * then records the message's parse state under "ec". Example: "ks1-A\nct1-5" gives keys ks1
     * and ct1, getConfigParseState returns START_CONFIG (0), and "ec" is set to INT "0". A text
     * with no parsable lines gives an empty map and no "ec".
     */
    public static HashMap<String, ValueDescription> parseConfig(String configText) {
        HashMap<String, ValueDescription> parsedValues = new HashMap<>();
        configText = ParserHelper.replaceUOOText(configText);
        configText = ParserHelper.checkLastLine(configText);
        Pattern pattern = Pattern.compile(REGEXP_TEXT_END_LINE);
        Matcher match = pattern.matcher(configText);
        while (match.find()) {
            try {
                String key = match.group(1).toLowerCase();
                key = processKeyNumber(key);
                String value = match.group(2);
                value = value.replaceAll("\\s+$", "");
                ValueDescription[] parseValues = parseValue(key, value);

                Arrays.stream(parseValues).forEach(it -> {
                    parsedValues.put(it.getKey(), it);
                });

            } catch (Exception e) {
            }
        }

        // The state is derived from the parsed keys, so a text containing an "ec" line yields
        // END_CONFIG, and that line's own value is replaced by "1".
        int configParseState = ParserHelper.getConfigParseState(parsedValues.keySet());

        // NOT_CONFIG_MESSAGE only arises for an empty key set, so "ec" is added whenever at least
        // one line parsed.
        if (configParseState != ParserHelper.NOT_CONFIG_MESSAGE) {
            ValueDescription newECValue = new ValueDescription("ec", String.valueOf(configParseState), FieldType.INT);
            if (parsedValues.containsKey("ec")) {
                parsedValues.replace("ec", newECValue);
            } else {
                parsedValues.put("ec", newECValue);
            }
        }
        return parsedValues;
    }

    /**
     * Maps a normalized key to a ValueDescription array. The lists are tried first, then the exact
     * keys in the switch, then the KeyHelper predicates in sequence, then
     * RadiochannelXXKeysParser. The first test that accepts the key decides its layout, and a key
     * that no test accepts throws KeyNotFoundException.
     */
    static ValueDescription[] parseValue(String key, String value) throws KeyNotFoundException, IncorrectDoubleParamsException, IncorrectParamsCountException {
        if (singleTextValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
        } else if (singleNumberValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.INT));
        } else if (singleBooleanValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
        } else if (singleHEXValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.HEX));
        } else if (singleOneListIDValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.SINGLE_ID));
        } else if (singleManyListIDsValueKey.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.MULTIPLY_ID));
        } else if (singleIPValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.IP_ADDR));
        } else if (saturnSingleTextValuesKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
        } else if (saturnBooleanValuesKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
        } else if (saturnSingleOneListIDValueKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.SINGLE_ID));
        } else if (saturnSingleNumberValuesKeys.contains(key)) {
            return arrayOf(new ValueDescription(key, value, FieldType.INT));
        } else {
            // For two-part keys, splitValue cuts at every '.' and parseDoubleValue keeps the first
            // two parts with the paired types. So "3.abc" for cb1 gives INT "3" and TEXT "abc",
            // while a value without a dot throws IncorrectDoubleParamsException.
            switch (key) {
                case "cb1":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.TEXT));
                case "cb2":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.TEXT));
                case "cm":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                case "sa":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.IP_ADDR, FieldType.INT));
                case "dp":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                case "gd":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                case "gt":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                case "oc1":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                case "oc2":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                case "tc1":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.TEXT, FieldType.TEXT));
                // rm and rz are matched by name here, before the KeyHelper tests below that also
                // route to parseRMValue and parseRZValue.
                case "rm":
                    return parseRMValue(key, value);
                case "rz":
                    return parseRZValue(key, value);
                case "zs":
                    return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.TEXT, FieldType.TEXT));
                default:

                    // Reached only for keys in no list and no case above. The predicates are
                    // consulted in this order, so a key accepted by two of them takes the first
                    // branch.
                    if (KeyHelper.isGSKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INET_ADDR, FieldType.INT));
                    } else if (KeyHelper.isLMKey(key)) {
                        // Unlike parseDoubleValue, parseLMValue accepts a value without a dot and
                        // then stores only its first part.
                        return parseLMValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                    } else if (KeyHelper.isRMKey(key)) {
                        return parseRMValue(key, value);
                    } else if (KeyHelper.isSNKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.TEXT));
                    } else if (KeyHelper.isSUKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.MULTIPLY_ID, FieldType.TEXT));
                    } else if (KeyHelper.isDNKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.TEXT));
                    } else if (KeyHelper.isUZKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.MULTIPLY_ID));
                    } else if (KeyHelper.isUAKey(key)) {
                        return parseUAValue(key, value);
                    } else if (KeyHelper.isRZKey(key)) {
                        return parseRZValue(key, value);
                    } else if (KeyHelper.isZNKey(key)) {
                        return parseZNValue(key, value);
                    } else if (KeyHelper.isLRKey(key)) {
                        return parseLMValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT));
                    } else if (KeyHelper.isLEKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isRLKey(key)) {
                        // parseRLKey keeps everything after the first dot as one text part, so
                        // dots inside it survive.
                        return parseRLKey(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.TEXT));
                    } else if (KeyHelper.isRAKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isZMKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isRKKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isRBKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isYZKey(key)) {
                        return parseYZValue(key, value);
                    } else if (KeyHelper.isPZKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isLDKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isXOKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.INT));
                    } else if (KeyHelper.isLAKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
                    } else if (KeyHelper.isGAKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
                    } else if (KeyHelper.isGLKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
                    } else if (KeyHelper.isGPKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
                    } else if (KeyHelper.isURKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.INT));
                    } else if (KeyHelper.isORKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isOGKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isOTKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isOFKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isOBKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isLWKey(key)) {
                        // Needs at least three dot-separated parts; fewer throws
                        // IncorrectDoubleParamsException.
                        return parseTripleValue(key, splitValue(value), arrayOf(FieldType.SINGLE_ID, FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isOIKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.BOOLEAN));
                    } else if (KeyHelper.isOEKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.MULTIPLY_ID));
                    } else if (KeyHelper.isLBKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.TEXT));
                    } else if (KeyHelper.isZRKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.MULTIPLY_ID));
                    } else if (KeyHelper.isOOKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.INT, FieldType.INT));
                    } else if (KeyHelper.isOQKey(key)) {
                        return arrayOf(new ValueDescription(key, value, FieldType.MULTIPLY_ID));
                    } else if (KeyHelper.isSOKey(key)) {
                        return parseDoubleValue(key, splitValue(value), arrayOf(FieldType.MULTIPLY_ID, FieldType.MULTIPLY_ID));
                    } else if (RadiochannelXXKeysParser.isXXKey(key)) {
                        return arrayOf(RadiochannelXXKeysParser.parseKey(key, splitValue(value)));
                    } else {
                        // Both parseConfig methods catch this and skip the line.
                        throw new KeyNotFoundException(key);
                    }
            }
        }
    }
}
