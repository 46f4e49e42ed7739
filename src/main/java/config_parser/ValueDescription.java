/*
 * Holds one configuration key with its numbered sub-values in a TreeMap, so they iterate by
 * ascending index; the three-argument constructor stores its single value at index 1.
 */
package config_parser;

import java.util.Map;
import java.util.TreeMap;

public class ValueDescription {
    private final String key;
    private final Map<Integer, SubValue> subValues = new TreeMap<>();

    public ValueDescription(String key) {
        this.key = key;
    }

    public ValueDescription(String key, String value, FieldType type) {
        this(key);
        addSubValue(new SubValue(value, type));
    }

    public String getKey() {
        return key;
    }

    public Map<Integer, SubValue> getSubValues() {
        return subValues;
    }

    public void addSubValue(SubValue subValue) {
        // Appends at size()+1, so keys run 1, 2, 3 when only this overload is used; after explicit
        // puts at 1 and 3, size is 2 and this call writes to 3, replacing it.
        addSubValue(subValues.size() + 1, subValue);
    }

    public void addSubValue(int index, SubValue subValue) {
        subValues.put(index, subValue);
    }
}
