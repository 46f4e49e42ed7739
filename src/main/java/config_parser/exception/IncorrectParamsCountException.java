/*
 * Checked exception with no message or cause of its own.
 */
package config_parser.exception;

public class IncorrectParamsCountException extends Exception {
}
