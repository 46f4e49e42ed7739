/*
 * Checked exception; its message ends with the offending key name.
 */
package config_parser.exception;

public class IncorrectDoubleParamsException extends Exception {
    public IncorrectDoubleParamsException(String key) {
        super("incorrect params of key: " + key);
    }
}
