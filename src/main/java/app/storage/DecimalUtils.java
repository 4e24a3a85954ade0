/*
 * Static helpers for numbers kept as strings. They give anchored regular-expression tests for
 * integers, decimals, zeros and ratios written as two numbers joined by '@', and split values at
 * the point or the '@'. They also strip trailing fraction zeros, cut values to a digit count,
 * parse with defaults and take a BigDecimal square root by Newton iteration. The tests accept only
 * ASCII digits with an optional leading minus, and they return false for null or empty input.
 */
package app.storage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

public class DecimalUtils {

	/**
	 * This matches "0", "-00", "0." and "0.000", but not ".0".
	 */
	private static Pattern zeroPattern          = Pattern.compile("^-?0+\\.?0*$");
	private static Pattern allZerosPattern      = Pattern.compile("^0+$");
	/**
	 * Dots are not counted, so "1.2.3" passes as numeric.
	 */
	private static Pattern numericPattern       = Pattern.compile("^-?[0-9\\.]+$");
	private static Pattern ratioPattern         = Pattern.compile("^-?[0-9\\.]+@-?[0-9\\.]+$");
	private static Pattern numericOrRatioPattern= Pattern.compile("^-?[0-9\\.]+(?:@-?[0-9\\.]+)?$");
	private static Pattern integerPattern       = Pattern.compile("^-?[0-9]+$");
	/**
	 * This requires exactly one point, with optional digits on either side, so ".", "5." and "-.5"
	 * all match.
	 */
	private static Pattern decimalPattern       = Pattern.compile("^-?[0-9]*\\.[0-9]*$");
	
	
	public static BigDecimal parseDecimal(String number) {
		return parseDecimalOr(number, BigDecimal.ZERO);
	}
	
	
	public static BigDecimal parseDecimalOr(String number, BigDecimal defaultValue) {
		try {
			// Any value BigDecimal rejects, such as "1@2", yields the default.
			return ((number == null || number.equals("")) ? defaultValue : new BigDecimal(number));
		}
		catch (Exception ex) {
			return defaultValue;
		}
	}
	
	
	public static int parseInt(String number) {
		return parseIntOr(number, 0);
	}
	
	
	public static int parseIntOr(String number, int defaultValue) {
		return (!isInteger(number) ? defaultValue : Integer.parseInt(number));
	}
	
	
	public static String prefix(String value, int max) {
		// For example, prefix("abcdef", 3) gives "abc", and shorter values come back whole.
		return (value.equals("") ? "" : (value.length() < max) ? value : value.substring(0, max));
	}
	
	
	public static String suffixFrom(String value, int from) {
		// suffixFrom("abc", 1) gives "bc"; a start equal to the length gives "".
		return (value.length() < from) ? "" : value.substring(from, value.length());
	}
	
	
	public static boolean contains(String value, String[] values) {
		if (value == null || values == null) return false;
		for (int i = 0; i < values.length; i++) {
			if (value.equals(values[i]))
				return true;
		}
		return false;
	}
	
	
	public static String[] split(String separator, String line) {
		String[] result = new String[0];
		if (line == null || line.equals("")) return result;
		// The separator is a regular expression and trailing empty fields are dropped, so
		// splitting "T\t\t" on "\t" gives ["T"].
		return (separator == null || separator.length() == 0
			? new String[] { line }
			: line.split(separator));
	}
	
	
	public static String reverse(String s) {
		return new StringBuffer(s).reverse().toString();
	}
	
	
	public static String stripTrailingZeros(String value) {
		if (value == null || value.equals("")) return "";
		// A zero without a point, such as "-0" or "000", becomes "0".
		if (isZero(value) && !isDecimal(value)) return "0";
		// For "12.500" the parts are "12" and "500", the loop stops j at 1, and the result is
		// "12.5". "0.000" returns "0" because its fraction is all zeros.
		String[] parts = splitDecimal(value);
		if (isZero(parts[1]) || parts[1].equals("")) return parts[0];
		char[] digits = parts[1].toCharArray();
		int j = digits.length;
		for (int i = digits.length - 1; i >= 0; i--) {
			if (digits[i] == '0') --j;
			else break;
		}
		return parts[0] + "." + parts[1].substring(0, j);
	}
	
	
	public static String[] splitRatio(String ratio) {
		String[] parts = new String[] { "0", "" };
		// splitRatio("3@4") gives ["3", "4"], a value without '@' gives [value, ""], and null or
		// empty input gives ["0", ""].
		if (ratio == null || ratio.equals("")) return parts;
		if (isRatio(ratio)) {
			String[] s = ratio.split("@");
			parts = s.length == 1 ? new String[] { s[0], "" } : s;
		}
		else parts = new String[] { ratio, "" };
		return parts;
	}
	
	
	public static String withSeparator(String value, String expectedSeparator) {
		if (expectedSeparator.equals("."))
			return (!value.equals("") ? value : "0") + (isDecimal(value) ? "" : ".");
		String result = (isZero(value) && !isDecimal(value) ? "" : value) + expectedSeparator;
		return (isZero(result) && !isDecimal(value) ? "0" : result);
	}
	
	
	public static boolean fitsPrecision(String value, int maxDigits) {
		// The sign and the point are not counted, so "-12.50" has length 4 and fits 4 digits;
		// leading and trailing zeros do count.
		int precision = significantLength(value);
		return precision <= maxDigits;
	}
	
	
	public static String[] lines(String s) {
		// Null or empty input still gives one empty line.
		return (s == null || s.equals("")) ? new String[] { "" } : s.split("\n");
	}
	
	
	public static BigDecimal sqrt(BigDecimal value, int scale) {
		final int precision = 160;
		if (value.compareTo(BigDecimal.ZERO) == 0)
			return BigDecimal.ZERO;
		// Negative input has no real root and returns null; zero returns zero at once.
		if (value.compareTo(BigDecimal.ZERO) < 0)
			return null;
		BigDecimal two = new BigDecimal(2);
		BigDecimal a2 = value;
		// Newton's method starts from half the value and works at scale 160.
		BigDecimal a1 = value.divide(two, precision, BigDecimal.ROUND_HALF_EVEN);
		// The loop runs a fixed 40 passes (160 shifted right by 2) with no convergence test.
		// sqrt(4, 2) reaches 2 on the first pass and returns 2.00.
		for (int i = 0; i < (precision >> 2); i++) {
			// x <- (a/x + x) / 2
			BigDecimal ax = value.divide(a1, precision, BigDecimal.ROUND_HALF_EVEN);
			a2 = ax.add(a1);
			a2 = a2.divide(two, precision, BigDecimal.ROUND_HALF_EVEN);
			a1 = a2;
		}
		a2 = a2.setScale(scale, RoundingMode.HALF_EVEN);
		return a2;
	}
	
	
	public static String truncateTo(String value, int maxDigits) {
		if (!fitsPrecision(value, maxDigits)) {
    		// For "123.456" and 4 digits, dd is 2 and the cut gives "123.4". For 2 digits, dd
    		// starts at 4; the point sits at index 3, which equals 7 - 4, so dd becomes 5 and the
    		// result is "12".
    		int dd = significantLength(value) - maxDigits;
    		// A cut that reaches the decimal point takes one more character, as the point is no digit.
    		if (value.indexOf('.') >= value.length() - dd) dd++;
    		value = value.substring(0, value.length() - dd);
    		// With 3 digits the cut gives "123.", and the bare point is then dropped.
    		if (value.endsWith(".")) 
    			value = value.substring(0, value.length() - 1);
    	}
		return value;
	}
	
	
	public static String[] splitDecimal(String decimal) {
		String[] parts = new String[] { "0", "" };
		if (decimal == null || decimal.equals("")) return parts;
		if (isDecimal(decimal)) {
			// The split removes a trailing empty part, so "12." gives ["12", ""] through the
			// single-part branch, and ".5" gives ["", "5"].
			String[] s = decimal.split("\\.");
			parts = s.length == 1 ? new String[] { s[0], "" } : s;
		}
		else parts = new String[] { decimal, "" };
		return parts;
	}
	
	
	public static int significantLength(String value) {
		boolean hasDecimalPoint = isDecimal(value);
		boolean isNegative = isNegative(value);
		int length = value.length();
		// The point and the sign each subtract one, so "-.5" gives 1.
		if (hasDecimalPoint) length--;
		if (isNegative) length--;
		return length; 
	}
	
	
	public static String integerPart(String value) {
		// "-3.7" gives "-3", and ".5" gives "".
		return isDecimal(value) 	
			? value.substring(0, value.indexOf('.'))
			: value;
	}
	
	
	public static boolean isRatio(String value) {
		if (value == null || value.equals("")) return false;
		// The patterns are anchored with ^ and $, so find must cover the whole value.
		return ratioPattern.matcher(value).find();
	}
	
	
	public static boolean isDecimal(String value) {
		if (value == null || value.equals("")) return false;
		return decimalPattern.matcher(value).find();
	}
	
	
	public static boolean isInteger(String value) {
		if (value == null || value.equals("")) return false;
		return integerPattern.matcher(value).find();
	}
	
	
	public static boolean isNegative(String value)  {
		return (value != null && !value.equals("") && value.charAt(0) == '-');
	}
	
	
	public static boolean isNumeric(String value) {
		if (value == null || value.equals("")) return false;
		return numericPattern.matcher(value).find();
	}
	
	
	public static boolean isNumericOrRatio(String value) {
		if (value == null || value.equals("")) return false;
		return numericOrRatioPattern.matcher(value).find();
	}
	
	
	public static boolean isZero(String value) {
		if (value == null || value.equals("")) return false; 
		return zeroPattern.matcher(value).find();
	}
	
	
	public static void noOp(String tag, String message) { }
	
	
	public static String negate(String number) {
        Pattern rx = Pattern.compile("^-?0*$");
        // Values made only of an optional minus and zeros, such as "0", "-00" or "-", come back
        // unchanged. Otherwise the sign flips: "5" becomes "-5" and "-5" becomes "5".
        return (number.equals("") || rx.matcher(number).find())
                ? number
                : (number.equals(""))
                    ? "" : (number.charAt(0) == '-')
                        ? number.substring(1)
                        : '-' + number;
    }
	
	
	public static boolean isAllZeros(String value) {
		// Only unsigned runs of zeros pass: "000" does, while "0.0" and "-0" do not.
		if (value == null || value.equals("")) return false;
		return allZerosPattern.matcher(value).find();
	}
	
	
	public static BigDecimal fromInt(int value) {
		return new BigDecimal(value);
	}
}
