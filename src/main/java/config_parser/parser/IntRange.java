/*
 * Inclusive integer range; the private constructor leaves getZeroInfRange, covering 0 to
 * Integer.MAX_VALUE, as the only way to build one, so contains rejects only negatives.
 */
package config_parser.parser;

public class IntRange {
    private final int min;
    private final int max;

    private IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntRange getZeroInfRange() {
        return new IntRange(0, Integer.MAX_VALUE);
    }

    public boolean contains(int number) {
        return number >= min && number <= max;
    }
}
