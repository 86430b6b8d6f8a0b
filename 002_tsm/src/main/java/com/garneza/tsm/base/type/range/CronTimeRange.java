/*
 * Tests whether a date falls on a Quartz cron schedule, to one-second precision. A null expression
 * counts as always in range, and the no-argument constructor starts from an expression that fires
 * every second.
 */
package com.garneza.tsm.base.type.range;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;

public class CronTimeRange implements TimeRangable, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String ANYTIME_EXPRESSION = "* * * * * ? *";

	private CronExpression cronExp;
	
	public CronTimeRange(String cronExpression) {
		setCronExpression(cronExpression);
	}

	public CronTimeRange() {
		try {
			cronExp = new CronExpression(ANYTIME_EXPRESSION);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public boolean inRange(Date date) {
		if (cronExp == null) {
			return true;
		}

		// in range when the next firing time is within about one second
		Date nv = cronExp.getNextValidTimeAfter(date);
		// Example: with the every-second expression and a date of 12:00:00.300, the next firing is
		// 12:00:01.000, 700 ms away, so the date is in range.
		if (nv != null && nv.getTime() - date.getTime() < 1001) {
			return true;
		} else {
			return false;
		}
	}

	public String getCronExpression() {
		if (cronExp == null)
			return null;

		return cronExp.getCronExpression();
	}

	/**
	 * A parse failure comes out as an IllegalArgumentException wrapping the ParseException.
	 */
	public void setCronExpression(String cronExpression) {
		try {			
			cronExp = new CronExpression(cronExpression);			
		} catch (ParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String toString(){
		return cronExp.toString();
	}
	
}
