/*
 * Matches IP addresses whose first mask bits equal those of a base address, like a network prefix.
 * The byte arrays from IpAddress.toBytes are compared one whole byte at a time, then the final
 * partial byte by its leading bits. The mask must lie between 0 and 128.
 */
package com.garneza.tsm.base.type.range;

import com.garneza.tsm.base.type.IpAddress;

import java.io.Serializable;

import org.apache.commons.lang.Validate;


public class IpMaskRange implements IpAddressRangable,Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int MIN_MASK = 0;
		
	public static final int MAX_MASK = 128;
		
	private IpAddress ipAddress = IpAddress.MIN_ADDRESS;
	
	private int mask = 0;
	
	public IpMaskRange(){		
	}
	
	public IpMaskRange(IpAddress ipAddress,int mask){
		Validate.notNull(ipAddress,"ipAddress is null!");
		Validate.isTrue(mask >= MIN_MASK && mask <= MAX_MASK,"mask less than "+MIN_MASK+" or bigger than "+MAX_MASK);
		this.ipAddress = ipAddress;
		this.mask = mask;
	}
	
	
	public boolean inRange(IpAddress ipAddress) {
				
		// A zero mask matches every address.
		if(mask == 0){
			return true;
		}
		
		byte[] src = ipAddress.toBytes();
		byte[] dst = this.ipAddress.toBytes();
		
		int maskOffset = mask;
		
		// compare whole bytes, then only the leading bits of the last partial byte
		for(int i=0;maskOffset>0;i++){
			if(maskOffset > 8){
				if(src[i] - dst[i] != 0){
					return false;
				}
			}
			else{
				int shift = 8 - maskOffset;
				byte s = (byte)(src[i] >> shift);
				byte d = (byte)(dst[i] >> shift);
				
				if(s - d != 0){
					return false;
				}
			}
			maskOffset -= 8;
		}
		
		return true;
	}

	public IpAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(IpAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public int getMask() {
		return mask;
	}

	public void setMask(int mask) {
		Validate.isTrue(mask >= MIN_MASK && mask <= MAX_MASK,"mask less than "+MIN_MASK+" or bigger than "+MAX_MASK);
		this.mask = mask;
	}
	
	/**
	 * Renders as address%mask, or as an empty string when no base address is set.
	 */
	public String toString(){	
		if(ipAddress == null){
			return "";
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(ipAddress.toAbbreviationFormat());
		sb.append("%");
		sb.append(mask);
		
		return sb.toString();
	}
}
