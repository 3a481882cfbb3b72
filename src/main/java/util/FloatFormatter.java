package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal numbers rounded half up to a number of digits after the point.
 */
public class FloatFormatter {

    /** Text with exactly that many digits after the point, e.g. (1.5, 2) gives "1.50". */
    public static String format(double value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /** The value rounded, e.g. (1.456f, 2) gives 1.46f. */
    public static float roundTo(float value, int digits) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).floatValue();
    }

    /** a - b, rounded to scale digits with the given mode. */
    public static double moneyRounding(double a, double b, int scale, RoundingMode mode) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).setScale(scale, mode).doubleValue();
    }
}
