/*
 * Wraps a non-negative long count and prints it with the largest decimal unit (E, P, T, G, M, K)
 * that the count reaches. The scaled value is passed through DoubleFormater at a chosen precision.
 * Counts below 1000 print as plain integers. Equality and ordering accept another SmartCount or
 * any Number, compared through longValue.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.util.DoubleFormater;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;

/**
 * 计数值, 以带单位(E/P/T/G/M/K)的形式显示
 */
public class SmartCount implements Serializable, Comparable<Object> {
    private static final long serialVersionUID = 1L;

    public static final String EXA              = "E";
    public static final String PETA             = "P";
    public static final String TERA             = "T";
    public static final String GIGA             = "G";
    public static final String MEGA             = "M";
    public static final String KILO             = "K";
    public static final String ENTRIES          = "";
    /**
     * Units and unitDivisor are parallel arrays ordered from largest to smallest. The empty unit
     * at the end pairs with divisor 1.
     */
    private static String[] units = new String[]{EXA, PETA, TERA, GIGA, MEGA, KILO, ENTRIES};
    private static long[] unitDivisor = new long[] {1000000000000000000L, 1000000000000000L, 1000000000000L, 1000000000L, 1000000L, 1000L, 1L};

    private long count = 0;

    /**
     * @param count must not be negative
     */
    public SmartCount(long count) {
        if (count < 0) {
            throw new IllegalArgumentException("count is negative!");
        }
        this.count = count;
    }

    public long getCount() {
        return this.count;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SmartCount) {
            SmartCount cnt = (SmartCount)obj;
            return this.count == cnt.count;
        } else if (obj instanceof Number) {
            Number num = (Number)obj;
            return this.count == num.longValue();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low 32, the same mix that Long.hashCode uses.
        return (int)(this.count ^ (this.count >>> 32));
    }

    public int compareTo(Object o) {
        if (o instanceof SmartCount) {
            SmartCount cnt = (SmartCount)o;
            return Long.compare(this.count, cnt.count);
        } else if (o instanceof Number) {
            Number num = (Number)o;
            return Long.compare(this.count, num.longValue());
        } else {
            // A null argument fails both instanceof tests, and this line then throws
            // NullPointerException from getClass().
            throw new IllegalArgumentException("Invalid class " + o.getClass().toString());
        }
    }

    @Override
    public String toString() {
        return toString(this.count, 2);
    }

    public static String toString(long count, int precision) {
        // Picks the first divisor not exceeding the count. For 1,234,567 the loop skips E through
        // G, stops at M with 1.234567, and formats that to the requested precision with an "M"
        // suffix. A count of 999 reaches the last unit and prints "999" unscaled.
        for(int i = 0; i < units.length; i++) {
            if (count >= unitDivisor[i]) {
                if (i != units.length - 1) {
                    double t = (double)count / (double)unitDivisor[i];
                    t = DoubleFormater.format(t, precision);
                    return StringFormater.format("{}{}", t, units[i]);
                } else {
                    return StringFormater.format("{}{}", count, units[i]);
                }
            }
        }
        // Reached only when no divisor fits, that is for a count below 1, such as 0 or a negative
        // value passed to this static method.
        return "0";
    }
}
