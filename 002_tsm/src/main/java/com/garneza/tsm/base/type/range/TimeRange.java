/*
 * Matches dates between a begin and an end time, both inclusive. Without arguments the range runs
 * from the epoch to the largest Date, so every date at or after the epoch passes. The constructor
 * and setters reject null bounds.
 */
package com.garneza.tsm.base.type.range;

import com.garneza.tsm.base.type.BaseTypeFactory;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.Validate;

public class TimeRange implements TimeRangable ,Serializable {

	private static final long serialVersionUID = 1L;

	private Date beginTime = new Date(0);
	
	private Date endTime = new Date(Long.MAX_VALUE);
	
	public TimeRange(){		
	}
	
	public TimeRange(Date beginTime,Date endTime){
		Validate.notNull(beginTime,"beginTime is null!");
		Validate.notNull(endTime,"endTime is null!");
		this.beginTime = beginTime;
		this.endTime = endTime;
	}
	
	public boolean inRange(Date date) {		
		
		// A null bound skips its check, which leaves that side of the range open.
		if(beginTime != null){
			if(date.compareTo(beginTime) < 0){
				return false;
			}
		}
		
		if(endTime != null){
			if(date.compareTo(endTime) > 0){
				return false;
			}
		}		
		
		return true;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		Validate.notNull(beginTime,"beginTime is null!");
		this.beginTime = beginTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		Validate.notNull(endTime,"endTime is null!");
		this.endTime = endTime;
	}
	
	/**
	 * Renders as "[begin,end]", formatting each bound with BaseTypeFactory.toString and a null
	 * second argument.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("[");
		if(beginTime != null){
			sb.append(BaseTypeFactory.toString(beginTime, null));			
		}
		sb.append(",");
		if(endTime != null){
			sb.append(BaseTypeFactory.toString(endTime, null));			
		}
		sb.append("]");
		
		return sb.toString();
	}	
}
