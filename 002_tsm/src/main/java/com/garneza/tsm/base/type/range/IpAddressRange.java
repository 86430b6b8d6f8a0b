/*
 * Matches IP addresses lying between a begin and an end address, comparing with
 * IpAddress.compareTo. Constructor and setters reject null bounds.
 */
package com.garneza.tsm.base.type.range;

import com.garneza.tsm.base.type.IpAddress;

import java.io.Serializable;

import org.apache.commons.lang.Validate;

public class IpAddressRange implements IpAddressRangable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These defaults make a no-argument range accept every address from the minimum to the
	 * maximum.
	 */
	private IpAddress beginIpAddress = IpAddress.MIN_ADDRESS;
	
	private IpAddress endIpAddress = IpAddress.MAX_ADDRESS;	

	public IpAddressRange(IpAddress beginIpAddress,IpAddress endIpAddress) {		
		Validate.notNull(beginIpAddress,"beginIpAddress is null!");
		Validate.notNull(endIpAddress,"endIpAddress is null!");
		this.beginIpAddress = beginIpAddress;
		this.endIpAddress = endIpAddress;
	}
	
	public IpAddressRange() {		
	}
	

	/**
	 * Both bounds are inclusive: only an address strictly smaller than begin or strictly larger
	 * than end fails.
	 */
	public boolean inRange(IpAddress ipAddress) {	
		if(ipAddress.compareTo(beginIpAddress) < 0){
			return false;			
		}

		if(ipAddress.compareTo(endIpAddress) > 0){
			return false;			
		}

		return true;
	}
	

	public IpAddress getBeginIpAddress() {
		return beginIpAddress;
	}

	public void setBeginIpAddress(IpAddress beginIpAddress) {
		Validate.notNull(beginIpAddress,"beginIpAddress is null!");
		this.beginIpAddress = beginIpAddress;
	}

	public IpAddress getEndIpAddress() {
		return endIpAddress;
	}

	public void setEndIpAddress(IpAddress endIpAddress) {
		Validate.notNull(endIpAddress,"endIpAddress is null!");
		this.endIpAddress = endIpAddress;
	}
	
	/**
	 * Renders as "[begin,end]", using each bound's abbreviated format.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
				
		sb.append("[");
		if(beginIpAddress != null){
			sb.append(beginIpAddress.toAbbreviationFormat());			
		}
		sb.append(",");
		if(endIpAddress != null){
			sb.append(endIpAddress.toAbbreviationFormat());
		}
		sb.append("]");
		
		return sb.toString();
	}
}
