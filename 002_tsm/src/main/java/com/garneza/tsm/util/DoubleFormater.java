package com.garneza.tsm.util;

import java.math.BigDecimal;

/**
 * Rounds double values to a number of decimal places.
 */
public abstract class DoubleFormater {

	/**
	 * Rounds half up to the given number of decimal places, so format(1.234567, 2) gives 1.23 and
	 * format(1.235, 2) gives 1.24. NaN and infinite values are returned unchanged.
	 * 
	 * @param value the value to round
	 * @param precision number of decimal places, not negative
	 * @return the rounded value
	 */
	public static double format(double value, int precision) {
		if (precision < 0) {
			throw new IllegalArgumentException("precision is negative!");
		}
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		// Double.toString gives the shortest decimal text of the value, so 1.235 rounds as
		// written instead of as its binary approximation 1.23499999...
		return new BigDecimal(Double.toString(value)).setScale(precision, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
}
