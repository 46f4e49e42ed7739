/*
 * Converts value descriptions to Gson JSON and back. Writing puts an array of {key, subvalues}
 * objects under "config", and each subvalue carries its FieldType name, its value as returned by
 * removeEndSpace, and its index. convertJSONToMap reads the same shape back, also accepting it
 * nested inside "result", and rebuilds a map from key to description.
 */
package config_parser.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import config_parser.FieldType;
import config_parser.SubValue;
import config_parser.ValueDescription;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class JSONConverter {

    public static JsonObject createFullJSON(Collection<ValueDescription> descriptions) {
        JsonObject mainJSON = new JsonObject();
        // The collection is first copied into an array, so the wrapped and unwrapped forms share
        // allDescriptionToJSONArray.
        mainJSON.add("config", allDescriptionToJSONArray(descriptions.toArray(new ValueDescription[0])));
        return mainJSON;
    }

    public static JsonArray createFullJSONWithoutConfig(Collection<ValueDescription> descriptions) {
        return allDescriptionToJSONArray(descriptions.toArray(new ValueDescription[0]));
    }

    public static JsonArray allDescriptionToJSONArray(ValueDescription[] descriptions) {
        JsonArray array = new JsonArray();

        Arrays.stream(descriptions).forEach((ValueDescription it) -> array.add(descriptionToJSONObject(it)));

        return array;
    }

    public static JsonObject subValueToJSONObject(int index, SubValue subValue) {
        JsonObject subValueJsonObject = new JsonObject();

        subValueJsonObject.addProperty("type", subValue.getFieldType().name());
        subValueJsonObject.addProperty("value", subValue.removeEndSpace());
        subValueJsonObject.addProperty("index", index);

        return subValueJsonObject;
    }

    public static JsonObject descriptionToJSONObject(ValueDescription valueDescriptor) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.add("key", new JsonPrimitive(valueDescriptor.getKey()));

        JsonArray subvaluesArray = new JsonArray();

        // Subvalues are emitted in the map's iteration order, and each element keeps its own index
        // field, so readers need not rely on array position.
        valueDescriptor.getSubValues().forEach(
                (key, value) -> {
                    subvaluesArray.add(
                            subValueToJSONObject(key, value)
                    );
                }
        );

        jsonObject.add("subvalues", subvaluesArray);

        return jsonObject;
    }

    public static Map<String, ValueDescription> convertJSONToMap(JsonObject jsonObject) {
        HashMap<String, ValueDescription> parsedValues = new HashMap<>();
        // A payload under "result" is unwrapped by recursing into that object. If "config" is also
        // present, it wins and "result" is ignored.
        if (!jsonObject.has("config") && jsonObject.has("result")) {
            JsonObject resultJsonObject = jsonObject.get("result").getAsJsonObject();

            return JSONConverter.convertJSONToMap(resultJsonObject);
        }

        if (jsonObject.has("config")) {
            JsonElement jsonElement = jsonObject.get("config");
            if (jsonElement.isJsonArray()) {
                JsonArray jsonArray = jsonElement.getAsJsonArray();

                // Elements without "key" are skipped. An element that is not an object makes
                // getAsJsonObject throw.
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject keyElement = jsonArray.get(i).getAsJsonObject();

                    if (keyElement.has("key")) {
                        String key = keyElement.get("key").getAsString();

                        ValueDescription valueDescription = new ValueDescription(key);

                        if (keyElement.has("subvalues")) {
                            JsonArray subValuesArray = keyElement.get("subvalues").getAsJsonArray();

                            for (int j = 0; j < subValuesArray.size(); j++) {
                                JsonObject subValueObject = subValuesArray.get(j).getAsJsonObject();

                                // Each subvalue needs "type", "index" and "value". A missing field
                                // makes get return null, and the chained call then throws a
                                // NullPointerException.
                                String type = subValueObject.get("type").getAsString();
                                int index = subValueObject.get("index").getAsInt();
                                String value = subValueObject.get("value").getAsString();

                                // valueOf needs the exact constant name, as written by name() in
                                // subValueToJSONObject. Any other string throws
                                // IllegalArgumentException.
                                FieldType fieldType = FieldType.valueOf(type);

                                SubValue subValue = new SubValue(value, fieldType);

                                valueDescription.addSubValue(index, subValue);
                            }
                        }

                        // A repeated key replaces the earlier entry, so the last occurrence in the
                        // array wins.
                        parsedValues.put(key, valueDescription);
                    }
                }
            }
        }

        // Input with neither field, or with a "config" that is not an array, yields an empty map.
        return parsedValues;
    }

    public static Map<String, ValueDescription> convertJSONToMap(String configText) {
        JsonParser jsonParser = new JsonParser();
        // Malformed text, or a top-level value that is not an object, throws from Gson before any
        // conversion starts.
        JsonObject jsonObject = jsonParser.parse(configText).getAsJsonObject();

        return JSONConverter.convertJSONToMap(jsonObject);
    }

}
