/*
 * Holds a non-negative length of time in milliseconds. It parses a plain number, a decimal with a
 * single unit such as 1.5H, or an ISO 8601 style string such as PT6H. The fixed unit sizes in
 * timeDivisor drive both parsing and writing. toString gives a rounded single-unit form, while
 * toCriterionString breaks the total into whole units from years down to milliseconds. equals also
 * accepts any Number with the same long value, and hashCode uses the same formula as Long.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.util.DoubleFormater;
import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

/**
 * 单位的换算算法
 */
public class Duration implements Serializable, Comparable<Duration> {
  
  private static final long    serialVersionUID      = 1L;
  
  public static final String   P_PREFIX              = "P";
  public static final String   T_PREFIX              = "T";
  
  public static final String   YEAR                  = "Y";
  public static final String   MONTH                 = "M";
  public static final String   DAY                   = "D";
  
  public static final String   HOUR                  = "H";
  public static final String   MINUTE                = "M";
  public static final String   MINUTE2               = "MI";
  public static final String   SECOND                = "S";
  public static final String   MILLIONSECOND         = "MS";
  
  /**
   * timeSigns writes minutes as M, as the ISO form does. timeSigns2 uses MI so that the
   * single-unit form can tell minutes from months. Both arrays line up index by index with
   * timeDivisor.
   */
  private static String[]      timeSigns             = { YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, MILLIONSECOND };
  
  private static String[]      timeSigns2            = { YEAR, MONTH, DAY, HOUR, MINUTE2, SECOND, MILLIONSECOND };
  
  /**
   * Milliseconds per unit, largest first: 86400000 is a day, 3600000 an hour, 60000 a minute and
   * 1000 a second.
   */
  private static final long    timeDivisor[]         = { 31556925975l, 2629743831l, 86400000l, 3600000l, 60000l, 1000l, 1l };
  
  /**
   * 持续时间毫秒数
   */
  private long                 duration              = 0;
  
  /**
   * 构造方法
   * 
   * @param duration 持续时间毫秒数
   */
  public Duration(long duration) {
    // Zero is allowed, and a negative value throws IllegalArgumentException from Validate.
    Validate.isTrue(duration > -1, "duration is negative!");
    this.duration = duration;
  }
  
  /**
   * 构造方法
   * 
   * @param duration
   */
  public Duration(String duration) {
    Validate.notEmpty(duration, "duration is empty!");
    // A leading digit means either plain milliseconds such as 5000 or, if Long parsing fails, a
    // decimal with a unit such as 1.5H (5400000). Any other text is read in the ISO form.
    if (Character.isDigit(duration.charAt(0))) {
      // duration 为纯数字
      try {
        this.duration = Long.valueOf(duration);
      } catch (NumberFormatException e) {
        // 带精度和单位的字符串，如1.5H
        this.duration = precisionString2Long(duration);
      }
    } else {
      // 如PT6H
      this.duration = criterionString2Long(duration);
    }
  }
  
  public long getDuration() {
    return duration;
  }
  
  @Override
  public int compareTo(Duration o) {
    return Long.compare(this.duration, o.duration);
  }
  
  @Override
  public boolean equals(Object other) {
    // Matches any Number with the same long value, so new Duration(5000).equals(5000L) is true.
    if (other instanceof Number) {
      long d = ((Number) other).longValue();
      if (d == this.duration) { return true; }
    } else if (other instanceof Duration) {
      Duration d = (Duration) other;
      if (d.duration == this.duration) { return true; }
    }
    return false;
  }
  
  @Override
  public int hashCode() {
    return (int) (duration ^ (duration >>> 32));
  }
  
  @Override
  public String toString() {
    // Rounds to two decimal places in the largest unit that fits.
    return toPrecisionString(duration, 2);
  }
  
  /**
   * Uses the largest unit not above the duration. 5400000 gives 1.5H, 3600000 gives 1.0H and 0
   * gives "0MS".
   */
  public static String toPrecisionString(long duration, int precision) {
    for (int i = 0; i < timeSigns2.length; i++) {
      if (duration >= timeDivisor[i]) {
        // The last unit, milliseconds, is written as the whole count. Every larger unit is
        // divided, and the result is passed to DoubleFormater with the precision.
        if (i != timeSigns2.length - 1) {
          double t = (double) duration / timeDivisor[i];
          t = DoubleFormater.format(t, precision);
          return StringFormater.format("{}{}", t, timeSigns2[i]);
        } else {
          return StringFormater.format("{}{}", duration, timeSigns2[i]);
        }
      }
    }
    return "0MS";
  }
  
  /**
   * 将带精度的字符串转为整形数据
   * 
   * @param duration
   * @return
   */
  public static long precisionString2Long(String duration) {
    Validate.notEmpty(duration, "duration is empty!");
    // Scans back to the last digit: everything up to it is the number, and the rest is the unit,
    // which must match timeSigns2 exactly. Example: 1.5H gives 1.5 × 3600000 = 5400000, and 2MI
    // gives 120000. The product is truncated to a long.
    int cursor = 0;
    for (int i = duration.length() - 1; i > -1; i--) {
      if (Character.isDigit(duration.charAt(i))) {
        cursor = i + 1;
        break;
      }
    }
    String num = duration.substring(0, cursor);
    double t = Double.valueOf(num);
    String unit = duration.substring(cursor);
    for (int i = 0; i < timeSigns2.length; i++) {
      if (timeSigns2[i].equals(unit)) { return (long) (t * timeDivisor[i]); }
    }
    // A unit not in timeSigns2, such as the X in 2X, ends up here.
    throw new IllegalArgumentException("Invalid duration precision string!");
  }
  
  /**
   * 将持续时间转化为通用字符表示，按照ISO8601
   * 
   * @return String：P1Y2M3DT4H6M1S 持续时间为 1年2月3天4小时6分1秒
   */
  public String toCriterionString() {
    return toCriterionString(this.duration);
  }
  
  /**
   * 将长整型的持续时间转为标准字符表示
   * 
   * @param duration ：持续时间毫秒数
   * @return
   */
  public static String toCriterionString(long duration) {
    // Emits each non-zero unit from largest to smallest, adding T before the first time unit.
    // 90061000 gives "P1DT1H1M1S", 21600000 gives "PT6H" and 0 gives "PT0S".
    StringBuffer sb = null;
    for (int i = 0; i < timeSigns.length; i++) {
      long num = duration / timeDivisor[i];
      if (num != 0) {
        if (sb == null) {
          sb = new StringBuffer();
          // Indexes 0 to 2 are date units and need only P. Hour and smaller units need T, which is
          // added once, before the first of them. Example: 1500 gives PT1S500MS.
          if (i < 3) {
            sb.append(P_PREFIX);
          } else {
            sb.append(P_PREFIX).append(T_PREFIX);
          }
        } else {
          if (i >= 3 && sb.indexOf(T_PREFIX) == -1) {
            sb.append(T_PREFIX);
          }
        }
        sb.append(num);
        sb.append(timeSigns[i]);
        // Removing the whole units leaves the remainder for the next smaller unit.
        duration -= num * timeDivisor[i];
      }
    }
    return sb == null ? "PT0S" : sb.toString();
  }
  
  /**
   * 将标准字符持续表示转为长整型毫秒数
   * 
   * @param duration 标准字符持续表示，如：P1Y2M3DT4H6M1S
   * @return
   */
  public static long criterionString2Long(String duration) {
    Validate.notEmpty(duration, "duration is empty!");
    // Walks the text once. cursor marks where the current run of digits began, and p records
    // whether T has been seen, so M means months before T and minutes after it. An M followed
    // directly by S means milliseconds.
    long num = 0;
    boolean p = true;
    int cursor = 0;
    int divInx = 0;
    for (int i = 0; i < duration.length(); i++) {
      if (Character.isDigit(duration.charAt(i))) {
        // A cursor of 0 also means no digits yet. Digits that start at index 0 still work, because
        // substring(0, i) then gives the right start.
        if (cursor == 0) cursor = i;
      } else if (duration.charAt(i) == P_PREFIX.charAt(0)) {
        p = true;
      } else if (duration.charAt(i) == T_PREFIX.charAt(0)) {
        p = false;
      } else {
        if (duration.charAt(i) == YEAR.charAt(0)) {
          divInx = 0;
        } else if (duration.charAt(i) == MONTH.charAt(0)) {
          // In PT1S500MS, the M is followed by S, so it takes index 6 and adds 500 milliseconds.
          if (i < duration.length() - 1 && duration.charAt(i + 1) == SECOND.charAt(0)) {
            divInx = 6;
          } else if (p) {
            divInx = 1;
          } else {
            divInx = 4;
          }
        } else if (duration.charAt(i) == DAY.charAt(0)) {
          divInx = 2;
        } else if (duration.charAt(i) == HOUR.charAt(0)) {
          divInx = 3;
        } else if (duration.charAt(i) == SECOND.charAt(0)) {
          divInx = 5;
        } else {
          throw new IllegalArgumentException("Invalid duration criterion string!");
        }
        // The value is the text from cursor up to the unit letter. A unit letter with no digits
        // before it makes Long.valueOf throw NumberFormatException.
        String value = duration.substring(cursor, i);
        cursor = 0;
        long t = Long.valueOf(value);
        num += t * timeDivisor[divInx];
        // the S of MS is part of the unit just read
        if (divInx == 6) i++;
      }
    }
    // P1DT1H1M1S gives 86400000 + 3600000 + 60000 + 1000 = 90061000, which is the same value
    // toCriterionString writes that way.
    return num;
  }
  
}
