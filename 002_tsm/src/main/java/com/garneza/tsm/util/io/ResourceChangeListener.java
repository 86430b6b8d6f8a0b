/*
 * Callback that receives the resource name when ResourceChangeMonitor.check() sees a newer
 * modification time.
 */
package com.garneza.tsm.util.io;

import com.garneza.tsm.base.exception.TsmException;

public interface ResourceChangeListener {
	public void onChange(String resourceName) throws TsmException;
}
