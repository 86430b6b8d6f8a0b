/*
 * Contract for testing whether an IP address belongs to some set.
 */
package com.garneza.tsm.base.type.range;

import com.garneza.tsm.base.type.IpAddress;

public interface IpAddressRangable {

	public boolean inRange(IpAddress ip);

}
