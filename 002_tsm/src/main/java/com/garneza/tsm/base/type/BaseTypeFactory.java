/*
 * Converts text into typed values for the kinds in BaseType and writes such values back as text.
 * createInstance picks a parser for the given BaseType, which it reaches from a case-insensitive
 * alias or from a short BaseSimpleType code. It wraps parser failures in BaseTypeCreateException
 * and returns the raw string for kinds that have no parser. The toString overloads and toTString
 * write dates, sets and maps in the comma and brace layouts that createSet and createMap read.
 * getType and convertObject2Type let a value be re-parsed as another kind through its string form.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.util.StringSpliter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.Validate;

/**
 * 基础类型工厂
 */
public abstract class BaseTypeFactory {
  
  /**
   * The comma separates set items and map entries; the quote is passed to
   * StringSpliter.enclosureSplit as both the opening and the closing mark for set items.
   */
  public static final char     COMMA_SEPARATOR      = ',';
  public static final char     QUOTE_SEPARATOR      = '"';
  
  public static final String   DEFAULT_DATE_FORMAT  = "yyyy-MM-dd HH:mm:ss";
  /**
   * Format codes for createLong: X parses hexadecimal, O parses octal, and any other format,
   * including null, parses decimal.
   */
  public static final String   HEX_FORMAT           = "X";
  public static final String   OCTAL_FORMAT         = "O";
  public static final String   TRUE_VALUE           = "true";
  public static final String   FALSE_VALUE          = "false";
  /**
   * toString(Map) writes a null value as NULL, and createMap reads NULL, or an empty value, back
   * as null.
   */
  public static final String   NULL                 = "NULL";
  public static final String   EQUAL                = "=";
  /**
   * Braces wrap each map entry, as in {a=1},{b=NULL}.
   */
  public static final char     BEGIN_ENCLOSURE      = '{';
  public static final char     END_ENCLOSURE        = '}';
  /**
   * The colon splits the type code from the data in a typed string such as I:42 or S:abc.
   */
  public static final char     COLON_SEPARATOR      = ':';
  
  /**
   * 根据类型字符串创建基础类型实例
   * 
   * @param type
   * @param data
   * @param format
   * @return
   */
  public static Object createInstance(String type, String data, String format) throws BaseTypeCreateException {
    // The aliases int, ip and long match in any case. Every other name must match a BaseType
    // constant exactly, or valueOf throws IllegalArgumentException outside the wrapping try block.
    if (type.equalsIgnoreCase("int")) {
      type = "Integer";
    } else if (type.equalsIgnoreCase("ip")) {
      type = "Ip";
    } else if (type.equalsIgnoreCase("long")) {
      type = "Long";
    }
    return createInstance(BaseType.valueOf(type), data, format);
  }
  
  /**
   * 根据类型枚举创建基础类型实例
   * 
   * @param type
   * @param data
   * @param format
   * @return
   */
  public static Object createInstance(BaseType type, String data, String format) throws BaseTypeCreateException {
    // Failures other than BaseTypeCreateException, such as NumberFormatException or an enum
    // valueOf error, are wrapped in BaseTypeCreateException. One that is already a
    // BaseTypeCreateException, as createDate can throw, is rethrown unchanged.
    try {
      if (type == BaseType.Integer) {
        return createInteger(data);
      } else if (type == BaseType.Long) {
        return createLong(data, format);
      } else if (type == BaseType.Double) {
        return createDouble(data);
      } else if (type == BaseType.Boolean) {
        return createBoolean(data);
      } else if ((type == BaseType.Date) || (type == BaseType.Timestamp)) {
        return createDate(data, format);
      } else if (type == BaseType.Duration) {
        return createDuration(data);
      } else if (type == BaseType.Set) {
        return createSet(data);
      } else if (type == BaseType.Map) {
        return createMap(data);
      } else if (type == BaseType.Ip) {
        return createIpAddress(data);
      } else if (type == BaseType.Mac) {
        return createMacAddress(data, format);
      } else if (type == BaseType.Severity) {
        return createSeverity(data);
      } else if (type == BaseType.Priority) {
        return createPriority(data);
      } else if (type == BaseType.Sex) {
        return createSex(data);
      }
    } catch (BaseTypeCreateException e) {
        throw e;
    } catch (Exception e) {
      throw new BaseTypeCreateException(e);
    }
    // String, Extend, File and Serializable have no parser, and neither does a null type, so in
    // those cases the data string itself is returned.
    return data;
  }
  
  public static Integer createInteger(String number) {
    return Integer.valueOf(number);
  }
  
  public static int intValue(String number) {
    return Integer.valueOf(number).intValue();
  }  
  /**
   * Example: createLong("ff", "X") gives 255, and createLong("17", "O") gives 15.
   */
  public static Long createLong(String number,String format) {
    if(format != null){
      if(format.equals(HEX_FORMAT)){
        return Long.valueOf(number,16);
      }else if(format.equals(OCTAL_FORMAT)){
        return Long.valueOf(number,8);
      }
    }
    return Long.valueOf(number);
  }
  
  public static long longValue(String number) {
    return Long.valueOf(number).longValue();
  }
  
  public static Double createDouble(String number) {
    return Double.valueOf(number);
  }
  
  public static double doubleValue(String number) {
    return Double.valueOf(number).doubleValue();
  }
  
  /**
   * Boolean.valueOf gives true only for "true" in any case, so any other text gives false rather
   * than an error.
   */
  public static Boolean createBoolean(String bool) {
    return Boolean.valueOf(bool);
  }
  
  public static boolean booleanValue(String text) {
    return Boolean.valueOf(text).booleanValue();
  }
  
  public static String createString(String data) {
    return data;
  }
  
  /**
   * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
   * callers. The pattern defaults to yyyy-MM-dd HH:mm:ss.
   */
  public static Date createDate(String date, String format) throws BaseTypeCreateException {
    SimpleDateFormat formater = null;
    if (format == null) {
      format = DEFAULT_DATE_FORMAT;
    }
    formater = new SimpleDateFormat(format);
    try {
      return formater.parse(date);
    } catch (ParseException e) {
      // When the pattern rejects the text, the text is read as epoch milliseconds.
      // BaseTypeCreateException is thrown only when both readings fail.
      try {
        long lmillionSeconds = Long.valueOf(date).longValue();
        return new Date(lmillionSeconds);
      } catch (Exception e1) {
        throw new BaseTypeCreateException(e1);
      }
    }
  }
  
  public static Duration createDuration(String duration) {
    return new Duration(duration);
  }
  
  /**
   * Duplicate items collapse in the HashSet, and the original order is not kept.
   */
  public static Set<String> createSet(String setString) {
    Collection<String> tokens = StringSpliter.enclosureSplit(setString, COMMA_SEPARATOR, QUOTE_SEPARATOR, QUOTE_SEPARATOR);
    return new HashSet<String>(tokens);
  }
  
  public static Map<String, String> createMap(String mapString) {
    // Expects entries in the form {a=1},{b=NULL}, split on commas with braces as the enclosure
    // marks.
    Collection<String> segs = StringSpliter.enclosureSplit(mapString, COMMA_SEPARATOR, BEGIN_ENCLOSURE, END_ENCLOSURE);
    Map<String, String> map = new HashMap<String, String>();
    for (String seg : segs) {
      // The first and last characters are taken to be the braces. Only the first '=' splits the
      // entry, so {a=b=c} maps a to b=c. An entry without '=' is skipped, and a later duplicate
      // key overwrites an earlier one.
      seg = seg.substring(1, seg.length() - 1);
      int pos = seg.indexOf(EQUAL);
      if (pos != -1) {
        String key = seg.substring(0, pos);
        String value = seg.substring(pos + 1);
        // {k=} and {k=NULL} both map k to null.
        if (value.equals(NULL) || (value.length() == 0)) value = null;
        map.put(key, value);
      }
    }
    return map;
  }
  
  public static IpAddress createIpAddress(String address) {
    return new IpAddress(address);
  }
  
  public static MacAddress createMacAddress(String address, String format) {
    // A non-null format goes to the two-argument MacAddress constructor, with the format as the
    // first argument.
    if (format != null) { return new MacAddress(format, address); }
    return new MacAddress(address);
  }
  
  /**
   * Numbers 1 to 5 map to LOWEST through HIGHEST, so "3" gives MEDIUM, and any other number, such
   * as "9", gives UNKNOWN. Non-numeric text must be a constant name such as HIGH, or valueOf
   * throws.
   */
  public static Severity createSeverity(String severity) {
    try {
      int sev = Integer.valueOf(severity).intValue();
      switch (sev) {
        case 1:
          return Severity.LOWEST;
        case 2:
          return Severity.LOW;
        case 3:
          return Severity.MEDIUM;
        case 4:
          return Severity.HIGH;
        case 5:
          return Severity.HIGHEST;
        default:
          return Severity.UNKNOWN;
      }
    } catch (NumberFormatException e) {
      return Severity.valueOf(severity);
    }
  }
  
  /**
   * Follows the same scheme as createSeverity: 1 to 5 give LOWEST through HIGHEST, other numbers
   * give UNKNOWN, and other text is looked up by name.
   */
  public static Priority createPriority(String priority) {
    try {
      int pri = Integer.valueOf(priority).intValue();
      switch (pri) {
        case 1:
          return Priority.LOWEST;
        case 2:
          return Priority.LOW;
        case 3:
          return Priority.MEDIUM;
        case 4:
          return Priority.HIGH;
        case 5:
          return Priority.HIGHEST;
        default:
          return Priority.UNKNOWN;
      }
    } catch (NumberFormatException e) {
      return Priority.valueOf(priority);
    }
  }
  
  /**
   * 1 gives MALE, 2 gives FEMALE, any other number gives UNKNOWN, and non-numeric text is looked
   * up by constant name.
   */
  public static Sex createSex(String sex) {
    try {
      int s = Integer.valueOf(sex).intValue();
      switch (s) {
        case 1:
          return Sex.MALE;
        case 2:
          return Sex.FEMALE;
        default:
          return Sex.UNKNOWN;
      }
    } catch (NumberFormatException e) {
      return Sex.valueOf(sex);
    }
  }
  
  /**
   * 获取value的字符串， 如果是日期，利用format格式化，如果是集合或者map， 利用标准中定义的格式进行格式化，
   * 
   * @param value
   * @param format
   * @return
   */
  public static String toString(Object value, String format) {
    // A null value gives the lowercase text null, not the NULL marker used inside maps. Set and
    // Map contents reach the typed overloads through unchecked casts, so their elements are read
    // as strings.
    if (value != null) {
      if (value instanceof Date) { return toString((Date) value, format); }
      if (value instanceof Set<?>) { return toString((Set<String>) value); }
      if (value instanceof Map<?, ?>) { return toString((Map<String, String>) value); }
      return value.toString();
    } else
      return "null";
  }
  
  /**
   * 将日期类型格式化为字符串
   * 
   * @param date 日期类型
   * @param format 日期格式(如果为null,则用默认的格式“yyyy-MM-dd HH:mm:ss” )
   * @return
   */
  public static String toString(Date date, String format) {
    SimpleDateFormat formater = null;
    if (format == null) {
      format = DEFAULT_DATE_FORMAT;
    }
    formater = new SimpleDateFormat(format);
    return formater.format(date);
  }
  
  /**
   * 将一个Set<String>转换为str1,str2...strN or ""(如果为空)字符串形式
   * 
   * @param set
   * @return
   */
  public static String toString(Set<String> set) {
    // A comma goes before every item except the first, so an empty set gives an empty string. The
    // items appear in the set's iteration order, without quotes.
    StringBuffer sb = new StringBuffer();
    for (String str : set) {
      if (sb.length() > 0) {
        sb.append(COMMA_SEPARATOR);
      }
      sb.append(str);
    }
    return sb.toString();
  }
  
  public static String toString(Map<String, String> map) {
    // A null map fails here with IllegalArgumentException. Example: a→1 and b→null give
    // {a=1},{b=NULL}, in the map's iteration order.
    Validate.notNull(map, "map is null!");
    StringBuffer sb = new StringBuffer();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      StringBuffer tmp = new StringBuffer();
      String value = NULL;
      if (entry.getValue() != null) value = entry.getValue().toString();
      tmp.append(BEGIN_ENCLOSURE).append(entry.getKey()).append(EQUAL).append(value).append(END_ENCLOSURE);
      if (sb.length() > 0) sb.append(COMMA_SEPARATOR);
      sb.append(tmp);
    }
    return sb.toString();
  }
  
  /**
   * 将字符串转换为双引号字符串
   * 
   * @param data 原字符串，可能已带双引号
   * @return
   */
  public static String toString(String data) {
    // Adds only the quotes that are missing: abc gives "abc", "abc gives "abc", and abc" also
    // gives "abc". A lone " is returned as is, because its first and last characters are the same
    // quote. An empty string makes charAt throw.
    if (data.charAt(0) == '"') {
      if (data.charAt(data.length() - 1) == '"') { return data; }
      return data + '"';
    } else {
      StringBuffer sb = new StringBuffer();
      sb.append('"');
      sb.append(data);
      if (data.charAt(data.length() - 1) != '"') sb.append('"');
      return sb.toString();
    }
  }
  
  /**
   * 根据类型字符串创建类型实例,格式为"type:data"
   * 
   * @param tString 类型化的字符串
   * @param format 用于特殊类型，比如日期等
   * @return
   */
  public static Object createInstance(String tString, String format) throws BaseTypeCreateException {
    // Splits at the first colon only, so the data may itself contain colons: S:a:b gives type S
    // and data a:b.
    int index = tString.indexOf(COLON_SEPARATOR);
    if (index == -1) { throw new IllegalArgumentException("Parameter 'tString' is invalid! It's format should be 'type:data'!"); }
    String type = tString.substring(0, index);
    String data = tString.substring(index + 1);
    BaseSimpleType bst = BaseSimpleType.valueOf(type);
    BaseType baseType = BaseType.values()[bst.ordinal()];
    return createInstance(baseType, data, format);
  }
  
  /**
   * 将一种基础类型转换为另一种基础种类型
   * 
   * @param obj 一个基础类的实例
   * @param type 指定类型
   * @param format 日期等的格式
   * @return
   * @throws BaseTypeCreateException
   */
  public static Object convertObject2Type(Object obj, BaseType type, String format) throws BaseTypeCreateException {
    // A null object is returned as null for any target type.
    if (obj == null) return obj;
    BaseType objType = getType(obj);
    // A Date also counts as a Timestamp, because getType reports every date as Date and both kinds
    // are created as Date.
    if (objType == type) { return obj; }
    // 日期和时间可以自动转换
    if (objType == BaseType.Date && type == BaseType.Timestamp) { return obj; }
    // A String target uses the format-aware toString. Any other target re-parses obj.toString(),
    // so Integer 7 converted to Double gives 7.0.
    if (type == BaseType.String) { return toString(obj, format); }
    return createInstance(type, obj.toString(), format);
  }
  
  /**
   * 获取object的类型
   * 
   * @param obj 一个基础类的实例
   * @return
   */
  public static BaseType getType(Object obj) {
    // Checks run in this order, and anything unlisted is reported as Extend. Timestamp, File and
    // Serializable are therefore never returned, and every Date, including subclasses, reports as
    // Date.
    if (obj == null) throw new NullPointerException();
    if (obj instanceof Integer) { return BaseType.Integer; }
    if (obj instanceof Long) { return BaseType.Long; }
    if (obj instanceof String) { return BaseType.String; }
    if (obj instanceof Double) { return BaseType.Double; }
    if (obj instanceof Boolean) { return BaseType.Boolean; }
    if (obj instanceof Date) { return BaseType.Date; }
    if (obj instanceof Duration) { return BaseType.Duration; }
    if (obj instanceof Set<?>) { return BaseType.Set; }
    if (obj instanceof Map<?, ?>) { return BaseType.Map; }
    if (obj instanceof IpAddress) { return BaseType.Ip; }
    if (obj instanceof MacAddress) { return BaseType.Mac; }
    if (obj instanceof Severity) { return BaseType.Severity; }
    if (obj instanceof Priority) { return BaseType.Priority; }
    if (obj instanceof Sex) { return BaseType.Sex; }
    return BaseType.Extend;
  }
  
  /**
   * 将一个对象实例转化为一个带类型信息的字符串，比如“S:abc”等
   * 
   * @param value
   * @param format
   * @return
   */
  public static String toTString(Object value, String format) {
    // The code starts as S, so strings and unlisted objects are written with the S code and their
    // toString text. Integer 42 gives I:42, and a set of x and y gives ST:x,y in set order. The
    // value must be non-null, and TS is never produced, since dates use DT.
    BaseSimpleType bst = BaseSimpleType.S;
    String data = value.toString();
    if (value instanceof Integer) {
      bst = BaseSimpleType.I;
    } else if (value instanceof Long) {
      bst = BaseSimpleType.L;
    } else if (value instanceof Double) {
      bst = BaseSimpleType.D;
    } else if (value instanceof Boolean) {
      bst = BaseSimpleType.B;
    } else if (value instanceof Date) {
      bst = BaseSimpleType.DT;
      data = toString((Date) value, format);
    } else if (value instanceof Duration) {
      bst = BaseSimpleType.DU;
    } else if (value instanceof Set<?>) {
      bst = BaseSimpleType.ST;
      data = toString((Set<String>) value);
    } else if (value instanceof Map<?, ?>) {
      bst = BaseSimpleType.MP;
      data = toString((Map<String, String>) value);
    } else if (value instanceof IpAddress) {
      bst = BaseSimpleType.IP;
    } else if (value instanceof MacAddress) {
      bst = BaseSimpleType.MC;
    } else if (value instanceof Severity) {
      bst = BaseSimpleType.SV;
    } else if (value instanceof Priority) {
      bst = BaseSimpleType.PR;
    } else if (value instanceof Sex) {
      bst = BaseSimpleType.SX;
    }
    return new StringBuffer().append(bst.toString()).append(COLON_SEPARATOR).append(data).toString();
  }
  
}
