/*
 * Runs a background thread that sleeps ticker milliseconds and then hands each registered
 * Tickerable to a fixed thread pool, passing the elapsed milliseconds. start creates the pool and
 * the thread. stop interrupts the thread, waits up to two seconds, empties the listener list and
 * shuts the pool down. A JVM shutdown hook calls stop after setting shutdown, so the interrupt is
 * not logged as a warning. Listeners sit in a copy-on-write list, so add and remove can run while
 * the thread iterates.
 */
package com.garneza.tsm.util.ticker;

import com.garneza.tsm.util.thread.TsmThreadFactory;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ticker {
	private static final Logger logger = LoggerFactory.getLogger(Ticker.class);
	/** 单位毫秒 */
	private int ticker = 1000;
	private Thread tickerThread;
	private List<Tickerable> tickers = new CopyOnWriteArrayList<Tickerable>();
	protected ThreadPoolExecutor threadPool;
	private boolean shutdown = false;

	public Ticker() {
		Thread hook = new Thread() {
			@Override
			public void run() {
				shutdown = true;
				Ticker.this.stop();
			};
		};
		Runtime.getRuntime().addShutdownHook(hook);
	}

	public void start() {
		if (this.threadPool == null) {
			BlockingQueue<Runnable> bqueue = new ArrayBlockingQueue<Runnable>(128);
			int core = Runtime.getRuntime().availableProcessors();
			// linux/window 32系统下如果核数大于2，则只启动一半的线程数
			if (SystemUtils.OS_ARCH.indexOf("64") == -1 && core > 2) {
				core /= 2;
			}

			// Core and max sizes are equal, so the pool size is fixed. Once 128 tasks are queued,
			// CallerRunsPolicy runs onTicker on the ticker thread itself, which delays its next
			// sleep.
			threadPool = new ThreadPoolExecutor(core, core, 60L, TimeUnit.MILLISECONDS, bqueue,
					new TsmThreadFactory("Ticker"), new ThreadPoolExecutor.CallerRunsPolicy());
		}

		// Calling start again while the thread exists returns here without starting a second
		// thread.
		if (this.tickerThread != null) {
			return;
		}

		this.tickerThread = new TickerThread();
		this.tickerThread.setName("Ticker");
		this.tickerThread.start();
	}

	public void stop() {
		if (this.tickerThread == null) {
			return;
		}

		// The interrupt wakes the sleep, and the thread's catch breaks the loop.
		this.tickerThread.interrupt();
		try {
			this.tickerThread.join(2000);
		}
		catch (InterruptedException e) {
			logger.error("join failed!", e);
			Thread.currentThread().interrupt();
		}
		this.tickerThread = null;

		// Every listener is dropped, so a later start begins with none registered.
		this.clear();

		threadPool.shutdown();
		// start sees null here and builds a fresh pool.
		threadPool = null;
	}

	public void addTicker(Tickerable ticker) {
		Validate.notNull(ticker, "ticker is null!");
		this.tickers.add(ticker);
	}

	public boolean removeTicker(Tickerable ticker) {
		if (ticker == null) {
			return false;
		}

		return this.tickers.remove(ticker);
	}

	public void clear() {
		this.tickers.clear();
	}

	class TickerThread extends Thread {
		@Override
		public void run() {
			long start = 0;
			long lasttime = System.currentTimeMillis();

			while (true) {
				try {
					Thread.sleep(Ticker.this.ticker);
				}
				catch (InterruptedException e) {
					if (!shutdown) {
						logger.warn("Sleep interrupted!", e);
					}
					logger.debug("Ticker thread exit!");
					break;
				}

				// start anchors the round at the moment the previous round finished dispatching.
				// Each listener's interval is therefore measured from the same point, e.g. about
				// 1000 ms of sleep plus any earlier dispatch time in this round.
				start = lasttime;
				for (final Tickerable ticker : Ticker.this.tickers) {
					lasttime = System.currentTimeMillis();
					final long interval = lasttime - start;
					Ticker.this.threadPool.execute(new Runnable() {
						@Override
						public void run() {
							try {
								ticker.onTicker((int) interval);
							}
							catch (Exception e) {
								// Only the message is logged, and the exception does not reach the
								// pool thread.
								logger.warn("onTicker exception!" + e.getMessage());
							}
						}
					});
				}
				lasttime = System.currentTimeMillis();
			}
		}
	}
}
