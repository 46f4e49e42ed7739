/*
 * Turns a map of parsed value descriptions into INI-style text, with one "key-value" line per
 * entry and the exact keys "ua" and "ec" skipped. Keys that KeyHelper.isUAKey accepts get a line
 * built from subvalues 1 to 3 with a symbol chosen by the type code. Every other key joins its
 * subvalues in index order, with dots as separators.
 */
package config_parser.converter;

import config_parser.SubValue;
import config_parser.ValueDescription;
import config_parser.parser.KeyHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IniConverter {

    /**
     * Matches are exact and case-sensitive, so numbered keys such as "ua1" are not excluded and go
     * through the UA branch instead.
     */
    private static Set<String> excludedKeys = new HashSet<>(Arrays.asList("ua", "ec"));

    private static Comparator<Map.Entry<Integer, SubValue>> getSubValueComparator() {
        return (Map.Entry<Integer, SubValue> o1, Map.Entry<Integer, SubValue> o2) -> o1.getKey().compareTo(o2.getKey());
    }

    private static String valueDescriptionToLine(ValueDescription valueDescription) {
        String key = valueDescription.getKey();
        if (KeyHelper.isUAKey(key)){
            int subvaluesCount = valueDescription.getSubValues().size();
            // Subvalue 1 holds the type code, 2 the user name and 3 the password, each looked up
            // by index key. For example, key "UA1" with type "2", name "bob" and password "x"
            // gives "UA1-!bob.x".
            if (subvaluesCount >= 3) {
                SubValue type = valueDescription.getSubValues().get(1);
                SubValue userName = valueDescription.getSubValues().get(2);
                SubValue password = valueDescription.getSubValues().get(3);

                String typeSymbol;
                switch (type.getValue()) {
                    case "1":
                        typeSymbol = "";
                        break;
                    case "2":
                        typeSymbol = "!";
                        break;
                    case "3":
                        typeSymbol = "*";
                        break;
                    case "4":
                        typeSymbol = "#";
                        break;
                    // An unknown type code gets no symbol, the same as code "1".
                    default:
                        typeSymbol = "";
                        break;
                }

                String uaData = typeSymbol + userName.getValue() + "." + password.getValue();

                return valueDescription.getKey() + "-" + uaData;
            }
            else{
                // Too few subvalues still yield a line, with the dot and nothing around it.
                return valueDescription.getKey() + "-.";
            }
        }
        else
        {
            // Sorts by subvalue index rather than map order, and turns dots inside each value into
            // commas so the dot can act as the separator. For example, 2:"1.5" and 1:"a" give
            // "a.1,5".
            String subvaluesAsString = valueDescription.getSubValues().entrySet().stream().sorted(getSubValueComparator()).map(
                        it -> it.getValue().getValue().replace(".", ",")
                ).collect(Collectors.joining("."));
                
            return valueDescription.getKey() + "-" + subvaluesAsString;
        }
    }

    public static String toIni(Map<String, ValueDescription> configMap) {
        Collection<ValueDescription> values = configMap.values();

        List<String> lines = new ArrayList<>();

        // forEachOrdered keeps the order in which the map's values iterate.
        values.stream().filter(
                (ValueDescription valueDescription) -> !excludedKeys.contains(valueDescription.getKey())
        ).map(
                (ValueDescription valueDescription) -> {
                    return valueDescriptionToLine(valueDescription);
                }
        ).forEachOrdered(
                (String line) -> {
                    lines.add(line);
                }
        );

        // Joined with "\n" and no trailing newline, so an empty or fully excluded map yields an
        // empty string.
        return lines.stream().collect(Collectors.joining("\n"));
    }

}
