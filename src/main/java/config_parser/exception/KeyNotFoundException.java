/*
 * Checked exception whose message ends with the key that was missing.
 */
package config_parser.exception;

public class KeyNotFoundException extends Exception {
    public KeyNotFoundException(String key) {
        super("key not found: " + key);
    }
}
