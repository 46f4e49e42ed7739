/*
 * Supplies the shared pieces Parser uses: text normalization applied before line matching, the
 * dot-splitting and sub-value builders that give multi-part keys their layout, and the parse-state
 * codes stored in "ec". Builders take a key plus either the raw value or its splitValue parts and
 * a type array. They add one SubValue per used part in order and return a one-element array. Those
 * needing a minimum part count throw IncorrectDoubleParamsException, which Parser treats as a
 * skipped line.
 */
package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.exception.IncorrectDoubleParamsException;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ParserHelper {

    /**
     * Parse-state codes returned by getConfigParseState; Parser stores every code except
     * NOT_CONFIG_MESSAGE as the INT value of "ec".
     */
    public static final int START_CONFIG = 0;
    public static final int END_CONFIG = 1;
    public static final int PARCING_CONFIG = 2;
    public static final int NOT_CONFIG_MESSAGE = 3;

    /**
     * Varargs helpers that hand back the argument array itself, letting type and result arrays be
     * written inline.
     */
    public static ValueDescription[] arrayOf(ValueDescription... valueDescriptions) {
        return valueDescriptions;
    }

    public static FieldType[] arrayOf(FieldType... fieldTypes) {
        return fieldTypes;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array; Parser only calls contains on
     * these lists.
     */
    public static List<String> listOf(String... strings) {
        return Arrays.asList(strings);
    }

    /**
     * These rz, zn and yz builders keep the value whole as a single field, with no splitting.
     */
    public static ValueDescription[] parseRZValue(String key, String value) {
        return arrayOf(
                new ValueDescription(key, value, FieldType.MULTIPLY_ID)
        );

    }

    public static ValueDescription[] parseZNValue(String key, String value) {

        return arrayOf(
                new ValueDescription(key, value, FieldType.MULTIPLY_ID)
        );
    }

    public static ValueDescription[] parseRMValue(String key, String value) throws IncorrectDoubleParamsException {
        return parseDoubleValue(key, splitValue(value), new FieldType[]{FieldType.SINGLE_ID, FieldType.INT});
    }

    /**
     * The -1 limit keeps trailing empty parts, so "5." gives "5" and "" and still counts as two
     * parts. An empty string gives one empty part, and null gives none.
     */
    public static String[] splitValue(String value) {
        if (value == null) {
            return new String[0];
        }
        return value.split("\\.", -1);
    }
    /**
     * A lenient two-part builder: two or more parts give two sub-values, a single part gives only
     * the first, and extra parts are ignored. Only a types array shorter than two throws.
     */
    public static ValueDescription[] parseLMValue(String key, String[] values, FieldType[] types) throws IncorrectDoubleParamsException {
        if (types.length < 2) {
            throw new IncorrectDoubleParamsException(key);
        }
        ValueDescription valueDescription = new ValueDescription(key);

        if (values.length >= 2) {
            valueDescription.addSubValue(new SubValue(values[0], types[0]));
            valueDescription.addSubValue(new SubValue(values[1], types[1]));
        } else if (values.length > 0) {
            valueDescription.addSubValue(new SubValue(values[0], types[0]));
        }


        return arrayOf(valueDescription);
    }

    public static ValueDescription[] parseYZValue(String key, String value) {

        return arrayOf(
                new ValueDescription(key, value, FieldType.SINGLE_ID)
        );
    }

    /**
     * Requires at least two value parts and two types; with "1.2.3" only "1" and "2" are kept.
     */
    public static ValueDescription[] parseDoubleValue(String key, String[] values, FieldType[] types) throws IncorrectDoubleParamsException {

        if (values.length < 2 || types.length < 2) {
            throw new IncorrectDoubleParamsException(key);
        }
        ValueDescription valueDescription = new ValueDescription(key);
        valueDescription.addSubValue(new SubValue(values[0], types[0]));
        valueDescription.addSubValue(new SubValue(values[1], types[1]));

        return arrayOf(
                valueDescription
        );
    }

    public static ValueDescription[] parseRLKey(String key, String[] values,FieldType[] types) throws IncorrectDoubleParamsException {
        if (values.length < 2) {
            throw new IncorrectDoubleParamsException(key);
        }
        String collectVersion = values[1];
        if (values.length > 2) {
            collectVersion = Stream.of(values).skip(1).collect(Collectors.joining("."));
        }
        ValueDescription valueDescription = new ValueDescription(key);

        valueDescription.addSubValue(new SubValue(values[0], types[0]));
        valueDescription.addSubValue(new SubValue(collectVersion,types[1]));


        return arrayOf(valueDescription);
    }

    /**
     * Parts beyond the third are ignored.
     */
    public static ValueDescription[] parseTripleValue(String key, String[] values,FieldType[] types) throws IncorrectDoubleParamsException {
        if (values.length < 3 || types.length < 3) {
            throw new IncorrectDoubleParamsException(key);
        }
        ValueDescription valueDescription = new ValueDescription(key);

        valueDescription.addSubValue(new SubValue(values[0], types[0]));
        valueDescription.addSubValue(new SubValue(values[1], types[1]));
        valueDescription.addSubValue(new SubValue(values[2], types[2]));


        return arrayOf(valueDescription);
    }

    /**
     * Returns "" for null or one-character input, so a lone prefix symbol leaves an empty
     * remainder.
     */
    public static String removeFirstSymbol(String value) {
        if (value == null || value.length() <= 1) {
            return "";
        }

        return value.substring(1);
    }

    /**
     * Builds three sub-values: a SINGLE_ID class taken from the first character, then the rest
     * split at dots into TEXT and HEX. Example: "#abc.1F" gives "4", "abc", "1F", and "abc"
     * without a prefix gives "1", "abc", "". An empty value makes charAt throw, which Parser's
     * catch turns into a skipped line.
     */
    public static ValueDescription[] parseUAValue(String key, String value) {
        ValueDescription valueDescription = new ValueDescription(key);
        char firstSymbol = value.charAt(0);
        String cvalue = value;

        switch (firstSymbol) {
            case '@':
                valueDescription.addSubValue(new SubValue("5", FieldType.SINGLE_ID));
                cvalue = removeFirstSymbol(value);
                break;
            case '#':
                valueDescription.addSubValue(new SubValue("4", FieldType.SINGLE_ID));
                cvalue = removeFirstSymbol(value);
                break;
            case '*':
                valueDescription.addSubValue(new SubValue("3", FieldType.SINGLE_ID));
                cvalue = removeFirstSymbol(value);
                break;
            case '!':
                valueDescription.addSubValue(new SubValue("2", FieldType.SINGLE_ID));
                cvalue = removeFirstSymbol(value);
                break;
            // Without a recognized prefix, the first character belongs to the text and is kept.
            default:
                valueDescription.addSubValue(new SubValue("1", FieldType.SINGLE_ID));
                break;
        }

        // Without a limit, split drops trailing empty strings, so "." or ".." gives zero parts,
        // which the empty branch handles; parts after the second are ignored.
        String[] split = cvalue.split("[.]");
        if (split.length == 0) {
            valueDescription.addSubValue(new SubValue("", FieldType.TEXT));
            valueDescription.addSubValue(new SubValue("", FieldType.HEX));
        } else {
            valueDescription.addSubValue(new SubValue(split[0], FieldType.TEXT));
            valueDescription.addSubValue(new SubValue(split.length > 1 ? split[1] : "", FieldType.HEX));
        }

        return arrayOf(valueDescription);
    }

    /**
     * Replaces each occurrence of the quoted marker plus a space with a newline, splitting records
     * packed onto one line into separate lines for the line regex.
     */
    public static String replaceUOOText(String config) {

        return config.replace("\"UOO \" ", "\n");
    }

    /**
     * Only when the text ends in CRLF is every CRLF turned into LF; otherwise CRLFs stay, and the
     * line regex accepts '\r' before '\n'. A final newline is appended when missing, because the
     * pattern needs '\n' to match the last line.
     */
    public static String checkLastLine(String config) {
        if (config.endsWith("\r\n")) {
            config = config.replace("\r\n", "\n");
        }
        if (config.endsWith("\n")) {
            return config;
        } else {
            return config + "\n";
        }
    }

    /**
     * Checks in priority order: an empty set means not a configuration, "ec" marks the end, any
     * start key marks the start, and anything else is a middle part. A set holding both "ec" and
     * "ks1" therefore yields END_CONFIG.
     */
    public static int getConfigParseState(Set<String> keySet) {
        if (keySet.isEmpty()) {
            return NOT_CONFIG_MESSAGE;
        }
        if (keySet.contains("ec")) {
            return END_CONFIG;
        }
        if (keySet.contains("!!") ||
                keySet.contains("fe") ||
                keySet.contains("ks1") ||
                keySet.contains("ks2") ||
                keySet.contains("ks3") ||
                keySet.contains("td")) {
            return START_CONFIG;
        }
        return PARCING_CONFIG;

    }
}
