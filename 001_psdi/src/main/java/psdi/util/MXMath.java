package psdi.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Arithmetic on amounts held as doubles without the binary noise of double arithmetic: the
 * operands are taken at their shortest decimal form and the result is rounded to 10 decimals,
 * so 0.1 + 0.2 gives 0.3 and 1.1 * 3 gives 3.3. NaN and infinite operands use plain double
 * arithmetic, and so does division by zero.
 */
public class MXMath {

	/**
	 * Ten decimals: 1 / 3 gives 0.3333333333, and add, subtract and multiply results are rounded
	 * to the same scale.
	 */
	private static final int SCALE = 10;

	public static double add(double a, double b) {
		if (!finite(a, b))
			return a + b;
		// valueOf takes each double's shortest decimal text, so 0.1 is exactly 0.1 here.
		return round(BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)));
	}

	public static double subtract(double a, double b) {
		if (!finite(a, b))
			return a - b;
		return round(BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)));
	}

	public static double multiply(double a, double b) {
		if (!finite(a, b))
			return a * b;
		return round(BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)));
	}

	public static double divide(double a, double b) {
		// Division by zero keeps double semantics: 1 / 0 gives Infinity and 0 / 0 gives NaN,
		// instead of an ArithmeticException.
		if (!finite(a, b) || b == 0)
			return a / b;
		return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), SCALE, RoundingMode.HALF_UP).doubleValue();
	}

	public static double negate(double a) {
		// Both zeros give positive zero, so the result is never -0.0.
		return a == 0 ? 0 : -a;
	}

	private static boolean finite(double a, double b) {
		return !Double.isNaN(a) && !Double.isInfinite(a) && !Double.isNaN(b) && !Double.isInfinite(b);
	}

	private static double round(BigDecimal d) {
		return d.setScale(SCALE, RoundingMode.HALF_UP).doubleValue();
	}
}
