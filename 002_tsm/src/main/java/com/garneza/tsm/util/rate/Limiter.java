package com.garneza.tsm.util.rate;

/**
 * A true result from limit() means the current request should be held back rather than passed.
 */
public interface Limiter {
	/**
	 * 判断是否控制
	 * 
	 * @return
	 */
	public boolean limit();
	/**
	 * 设置限流窗口，单位毫秒，最小值为1秒钟
	 * 
	 * @param window
	 */
	public void setWindow(int window);
}
