// Stand-in for the framework: small helpers that the module calls.
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Utils {

    /** A new unique id, 32 hex characters. */
    public static String newGuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(java.util.Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    /** The text is a number (an optional sign, digits, an optional decimal part). */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static double roundTo(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(Math.abs(scale), RoundingMode.HALF_UP).doubleValue();
    }

    /** The value rounded up to a whole number (a product such as 10 * 1.3 is not pushed up by its float error). */
    public static double ceil(double value) {
        return Math.ceil(roundTo(value, 6));
    }

    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    public static String decode(String value, java.nio.charset.Charset charset) {
        return java.net.URLDecoder.decode(value, charset);
    }

    /** A random text of letters and digits of that length. */
    public static String getStrRandom(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        java.util.Random random = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static String encode(String value, String charset) {
        return java.net.URLEncoder.encode(value, java.nio.charset.Charset.forName(charset));
    }

    /** A new unique id: 32 hex digits. */
    public static String getGuid() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static String formatFloat(String pattern, double value) {
        return new java.text.DecimalFormat(pattern).format(value);
    }

    /** Part of a text: len characters from the 1-based position from, cut to the text. */
    public static String copy(String text, int from, int len) {
        if (text == null || len <= 0)
            return "";
        int start = Math.max(from, 1) - 1;
        if (start >= text.length())
            return "";
        return text.substring(start, Math.min(text.length(), start + len));
    }

    public static double strToDoubleDef(String text, double def) {
        try {
            return text == null || text.isBlank() ? def : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int strToIntDef(String text, int def) {
        try {
            return Integer.parseInt(text == null ? "" : text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    /** Every occurrence of the text replaced. */
    public static String replace(String value, String text, String replacement) {
        return value == null ? "" : value.replace(text, replacement);
    }

    /** The 1-based position of the text in the value; 0 when it does not stand there. */
    public static int pos(String text, String value) {
        return value == null ? 0 : value.indexOf(text) + 1;
    }

    /** The text is not a number. */
    public static boolean isNotNumeric(String value) {
        return value == null || !value.trim().matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** The text with its quotes doubled, to stand inside a quoted SQL literal. */
    public static String safeString(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }
}
