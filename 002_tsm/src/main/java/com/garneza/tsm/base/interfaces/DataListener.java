/*
 * Receives a Serializable data object pushed from outside through onData.
 */
package com.garneza.tsm.base.interfaces;

import java.io.Serializable;

public interface DataListener {

	/**
	 * 外界一旦有数据通知时,将调用此方法
	 * @param data
	 */
	public void onData(Serializable data);
}
