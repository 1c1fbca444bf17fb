// Stand-in for the framework: small helpers that the module calls.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static double roundTo(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(Math.abs(scale), RoundingMode.HALF_UP).doubleValue();
    }

    public static String formatFloat(String pattern, double value) {
        return new java.text.DecimalFormat(pattern).format(value);
    }
}
