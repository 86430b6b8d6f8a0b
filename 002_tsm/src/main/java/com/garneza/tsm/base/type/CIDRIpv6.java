/*
 * Holds an IPv6 address together with a prefix length parsed from text such as addr/48. When there
 * is no slash, the prefix defaults to 64. Equality, hashing and ordering all use the address first
 * and then the prefix. The text forms use the address writers of Ipv6Address and append /prefix.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;

public class CIDRIpv6 implements Serializable, Comparable<CIDRIpv6> {
  
  public static final char SLASH_SEPARATOR = '/';
  private static final long serialVersionUID = 1L;
  
  private Ipv6Address       ip;
  private int               prefixLength     = 64;
  
  public CIDRIpv6(String ipv6CIDR) {
    int index = ipv6CIDR.indexOf(SLASH_SEPARATOR);
    if (index != -1) {
      String ipStr = ipv6CIDR.substring(0, index);
      ip = new Ipv6Address(ipStr);
      String prefixStr = ipv6CIDR.substring(index + 1);
      // A non-numeric prefix makes Integer.valueOf throw NumberFormatException, and a value
      // outside 0 to 128, such as 129, is rejected.
      prefixLength = Integer.valueOf(prefixStr);
      if (prefixLength < 0 || prefixLength > 128) { throw new IllegalArgumentException(StringFormater
              .format("Prefix length of the ipv6 CIDR is {} that's not in [0,128]!", prefixLength)); }
    } else {
      ip = new Ipv6Address(ipv6CIDR);
    }
  }
  
  public Ipv6Address getIp() {
    return ip;
  }
  
  public int getPrefixLength() {
    return prefixLength;
  }
  
  @Override
  public boolean equals(Object obj){
    if(!(obj instanceof CIDRIpv6)){
      return false;
    }
    CIDRIpv6 cidrIpv6 = (CIDRIpv6) obj;
    if (!ip.equals(cidrIpv6.ip)) { return false; }
    return prefixLength == cidrIpv6.prefixLength;
  }
  
  @Override
  public int hashCode() {
    // The hash combines the same two fields that equals compares, so equal objects hash alike.
    return 31 * ip.hashCode() + prefixLength;
  }
  
  @Override
  public String toString() {
    return StringFormater.format("{}/{}", ip.toString(), prefixLength);
  }
  
  public String toIntegrityFormat() {
    return StringFormater.format("{}/{}", ip.toIntegrityFormat(), prefixLength);
  }
  
  public String toAbbreviationFormat() {
    return StringFormater.format("{}/{}", ip.toAbbreviationFormat(), prefixLength);
  }
  
  @Override
  public int compareTo(CIDRIpv6 cidrIpv6) {
    int ret = ip.compareTo(cidrIpv6.ip);
    if (ret != 0) { return ret; }
    // The prefix lies in 0 to 128 by construction, so the subtraction cannot overflow. On equal
    // addresses the shorter prefix sorts first, so /48 comes before /64.
    return prefixLength - cidrIpv6.prefixLength;
  }
  
}
