/*
 * Contract for testing whether a moment lies in some time range.
 */
package com.garneza.tsm.base.type.range;

import java.util.Date;

public interface TimeRangable {

	public boolean inRange(Date time);
	
}
