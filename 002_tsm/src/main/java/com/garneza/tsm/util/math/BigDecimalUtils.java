package com.garneza.tsm.util.math;

import java.math.BigDecimal;

/**
 * Decimal arithmetic that avoids the rounding surprises of plain double arithmetic.
 */
public abstract class BigDecimalUtils {

	/** Decimal places kept by {@link #div(int, int)}. */
	public static final int DEFAULT_DIV_SCALE = 10;

	/**
	 * Divides v1 by v2, rounded half up to 10 decimal places, so div(10, 3) gives 3.3333333333 and
	 * div(6, 3) gives exactly 2.0.
	 * 
	 * @param v1 the dividend
	 * @param v2 the divisor, not 0
	 * @return the quotient
	 */
	public static double div(int v1, int v2) {
		if (v2 == 0) {
			throw new ArithmeticException("Division by zero!");
		}
		return BigDecimal.valueOf(v1).divide(BigDecimal.valueOf(v2), DEFAULT_DIV_SCALE, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
