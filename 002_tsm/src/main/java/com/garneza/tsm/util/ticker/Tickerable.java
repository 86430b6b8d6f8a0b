/*
 * Callback that Ticker runs on its pool with the elapsed milliseconds.
 */
package com.garneza.tsm.util.ticker;

public interface Tickerable {
	public void onTicker(long interval);
}
