/*
 * Immutable pair of a raw string and its FieldType, one numbered piece of a ValueDescription.
 */
package config_parser;

public class SubValue {
    private final String value;
    private final FieldType fieldType;

    public SubValue(String value, FieldType fieldType) {
        this.value = value;
        this.fieldType = fieldType;
    }

    public String getValue() {
        return value;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    /**
     * Strips only trailing whitespace: "A 1 \t" becomes "A 1", while leading spaces stay.
     */
    public String removeEndSpace() {
        return value.replaceAll("\\s+$", "");
    }
}
