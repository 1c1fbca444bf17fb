package site.obvoro.common.core;

import java.nio.charset.Charset;

/**
 * The spelling code of a text: the first letter of the pinyin of each Chinese character (read from
 * the order of the level-one characters of GB2312, which follows their pinyin), letters and digits
 * as they are, the rest left out.
 */
public class PyIme {
    private static final Charset GB2312 = Charset.forName("GB2312");
    /** The first code (GB2312, high byte * 256 + low byte) of each initial, in the order of LETTERS. */
    private static final int[] STARTS = { 0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6, 0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9,
            0xD4D1 };
    /** The end of the level-one characters. */
    private static final int END = 0xD7FA;
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    public static String GetShortCode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) {
                if (Character.isLetterOrDigit(c))
                    sb.append(Character.toUpperCase(c));
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes(GB2312);
            if (bytes.length != 2)
                continue;
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
            if (code < STARTS[0] || code >= END)
                continue;
            for (int i = LETTERS.length() - 1; i >= 0; i--) {
                if (code >= STARTS[i]) {
                    sb.append(LETTERS.charAt(i));
                    break;
                }
            }
        }
        return sb.toString();
    }
}
