/*
 * Tags each SubValue with a kind; RadiochannelXXKeysParser tags everything INT.
 */
package config_parser;

public enum FieldType {
    TEXT,
    INT,
    BOOLEAN,
    HEX,
    SINGLE_ID,
    MULTIPLY_ID,
    IP_ADDR,
    INET_ADDR
}
