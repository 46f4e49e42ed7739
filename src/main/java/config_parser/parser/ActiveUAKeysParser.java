/*
 * Collects the numbers of UA keys that carry a value in sub-value 2 or 3 and formats them as a
 * comma list.
 */
package config_parser.parser;

import config_parser.SubValue;
import config_parser.ValueDescription;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class ActiveUAKeysParser {

    private static boolean isNotEmpty(SubValue subValue) {
        return subValue != null && !subValue.getValue().isEmpty();
    }

    public static Set<Integer> getActiveKeysIndexes(Map<String, ValueDescription> keysHashMap) {
        // TreeSet keeps the numbers ascending and drops duplicates.
        Set<Integer> indexes = new TreeSet<>();
        keysHashMap.forEach((key, value) -> {
            // A key counts if position 2 or 3 exists and is non-empty; its number is the key text
            // after the first two characters, which must parse as an int or parseInt throws.
            if (KeyHelper.isUAKey(key) && (isNotEmpty(value.getSubValues().get(2)) || isNotEmpty(value.getSubValues().get(3)))) {
                indexes.add(Integer.parseInt(key.substring(2)));
            }
        });
        return indexes;
    }

    /**
     * Joins in ascending order, e.g. {3, 12} gives "3,12".
     */
    public static String setToStr(Set<Integer> indexes) {
        return indexes.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
