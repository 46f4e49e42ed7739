/*
 * Recognizes the XX keys by trying each KeyHelper predicate in turn and turns their values into
 * INT sub-values of a new ValueDescription.
 */
package config_parser.parser;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;

public class RadiochannelXXKeysParser {

    /**
     * True if any one predicate matches; evaluation stops at the first match.
     */
    public static boolean isXXKey(String key) {
        return KeyHelper.isXXADKey(key) || KeyHelper.isXXCCKey(key) || KeyHelper.isXXNBKey(key)
                || KeyHelper.isXXNRKey(key) || KeyHelper.isXXNUKey(key) || KeyHelper.isXXLTKey(key)
                || KeyHelper.isXXPGKey(key) || KeyHelper.isXXMNKey(key) || KeyHelper.isXXDRKey(key)
                || KeyHelper.isXXDSKey(key) || KeyHelper.isXXTSKey(key) || KeyHelper.isXXSSKey(key)
                || KeyHelper.isXXHSKey(key);
    }

    /**
     * Values keep array order at positions 1, 2, 3 and so on; texts are stored as given, not
     * checked as numbers, and an empty array gives a description with no sub-values.
     */
    public static ValueDescription parseKey(String key, String[] values) {
        ValueDescription valueDescription = new ValueDescription(key);
        for (String value : values) {
            valueDescription.addSubValue(new SubValue(value, FieldType.INT));
        }
        return valueDescription;
    }
}
