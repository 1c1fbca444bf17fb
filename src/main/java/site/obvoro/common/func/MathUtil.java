/*
 * Evaluates a text formula by recursive descent over BigDecimal. arithmetic strips all whitespace;
 * sum, product and factor then share one Parser whose pos only moves forward. sum takes + and -,
 * product takes * and /, and factor takes unary minus, brackets and numbers. This gives * and /
 * precedence over + and -, with left-to-right order at each level.
 */
package site.obvoro.common.func;

import java.math.BigDecimal;
import java.math.MathContext;

/** Works out arithmetic written as text: numbers, + - * /, and brackets. */
public class MathUtil {

    public static BigDecimal arithmetic(String formula) {
        Parser parser = new Parser(formula.replaceAll("\\s+", ""));
        BigDecimal value = parser.sum();
        // Text left after the top-level sum is an error. For example, "2+3)" parses 2+3, stops at
        // the bracket, and throws.
        if (parser.pos < parser.text.length())
            throw new IllegalArgumentException("公式有误：" + formula);
        return value;
    }

    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        BigDecimal sum() {
            BigDecimal value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                value = text.charAt(pos++) == '+' ? value.add(product()) : value.subtract(product());
            return value;
        }

        BigDecimal product() {
            BigDecimal value = factor();
            // Division rounds to DECIMAL64, 16 significant digits, so 1/3 gives
            // 0.3333333333333333; division by zero throws ArithmeticException.
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/'))
                value = text.charAt(pos++) == '*' ? value.multiply(factor())
                        : value.divide(factor(), MathContext.DECIMAL64);
            return value;
        }

        BigDecimal factor() {
            // Unary minus recurses and binds tighter than * and /. So "--2" is 2, and "-2*3" is
            // (-2)*3, which is -6.
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return factor().negate();
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                BigDecimal value = sum();
                if (pos >= text.length() || text.charAt(pos++) != ')')
                    throw new IllegalArgumentException("公式的括号不成对：" + text);
                return value;
            }
            int start = pos;
            // Digits and dots are gathered without checking the dots. A run such as 1.2.3 reaches
            // new BigDecimal, which throws NumberFormatException, itself an
            // IllegalArgumentException.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            // An operator with nothing after it, or an empty formula, leaves start equal to pos
            // and lands here.
            if (start == pos)
                throw new IllegalArgumentException("公式有误：" + text);
            return new BigDecimal(text.substring(start, pos));
        }
    }
}
