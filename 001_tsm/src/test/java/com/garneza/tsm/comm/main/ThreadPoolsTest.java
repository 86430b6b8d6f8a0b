/*
 * Tests the speed thread pools that run listener work. BaseMsgSpeedThreadPool covers a priority
 * range with a normal executor and an optional slow one. CompositeMsgSpeedThreadPool hands each
 * task to the pool whose range holds its priority. The tests also cover the queue limit and
 * BaseMsgStopwatch, which reads per-message times from an XML file and marks messages slow. Each
 * executor has one thread named after its role, and tasks add that name to ranOn, so a test can
 * tell which executor ran a task.
 */
package com.garneza.tsm.comm.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garneza.tsm.comm.CommTestSupport;
import com.garneza.tsm.comm.MessageObject;
import com.garneza.tsm.comm.MsgListener;
import com.garneza.tsm.comm.jms.core.DefaultMessageChannelsManager;
import com.garneza.tsm.comm.support.BaseMsgSpeedThreadPool;
import com.garneza.tsm.comm.support.BaseMsgStopwatch;
import com.garneza.tsm.comm.support.CompositeMsgSpeedThreadPool;
import com.garneza.tsm.comm.support.MsgSpeedThreadPool;
import com.garneza.tsm.comm.support.MsgThreadPoolExceededException;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The listener thread pools: routing by priority and speed, the queue limit, and the stopwatch
 * file that marks messages slow.
 */
public class ThreadPoolsTest extends CommTestSupport {

	/**
	 * Every executor made by executor(...) is kept here so it can be shut down after each test.
	 */
	private final List<ThreadPoolExecutor> executors = new LinkedList<ThreadPoolExecutor>();
	private final BlockingQueue<String> ranOn = new LinkedBlockingQueue<String>();

	@After
	public void shutdownExecutors() {
		for (ThreadPoolExecutor executor : executors) {
			executor.shutdownNow();
		}
	}

	/**
	 * One core and maximum thread with an unbounded queue; the factory names the thread, so the
	 * thread name identifies the executor, and any queue limit comes from the pool rather than the
	 * executor.
	 */
	private ThreadPoolExecutor executor(final String name) {
		ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), runnable -> new Thread(runnable, name));
		executors.add(executor);
		return executor;
	}

	/**
	 * The priority range is inclusive at both ends, as priorities 4 and 9 show below; a null slow
	 * name leaves the pool without a slow executor.
	 */
	private BaseMsgSpeedThreadPool pool(long begin, long end, String normal, String slow) {
		BaseMsgSpeedThreadPool pool = new BaseMsgSpeedThreadPool();
		pool.setBeginPriority(begin);
		pool.setEndPriority(end);
		pool.setNormalThreadPool(executor(normal));
		if (slow != null) {
			pool.setSlowThreadPool(executor(slow));
		}
		return pool;
	}

	/**
	 * Runs one task and waits up to WAIT ms for the name of the thread it ran on.
	 */
	private String runOn(MsgSpeedThreadPool pool, long priority, boolean slow) throws Exception {
		pool.execute(() -> ranOn.add(Thread.currentThread().getName()), priority, slow);
		return next(ranOn);
	}

	@Test
	public void compositeRoutesByPriorityAndSpeed() throws Exception {
		CompositeMsgSpeedThreadPool composite = new CompositeMsgSpeedThreadPool();
		// The ranges 0 to 4 and 5 to 9 leave no gap between them, and 10 lies outside both.
		composite.setThreadPools(Arrays.<MsgSpeedThreadPool>asList(pool(0, 4, "low", "lowSlow"), pool(5, 9, "high", null)));
		assertEquals("low", runOn(composite, 0, false));
		assertEquals("lowSlow", runOn(composite, 4, true));
		assertEquals("high", runOn(composite, 9, false));
		// no slow pool there: slow messages share the normal one
		assertEquals("high", runOn(composite, 5, true));
		try {
			composite.execute(() -> { }, 10, false);
			fail("no pool takes priority 10");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void queueHoldsAtMost5000Waiting() throws Exception {
		BaseMsgSpeedThreadPool pool = pool(0, 9, "normal", null);
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		// This task blocks the single thread, so every later task queues behind it.
		pool.execute(() -> {
			started.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}, 4, false);
		// Once the blocker has started it has left the queue, so the queue holds only the tasks
		// counted below.
		assertTrue(started.await(WAIT, TimeUnit.MILLISECONDS));
		// the limit is checked before adding, so one more than it still gets in
		for (int i = 0; i <= 5000; i++) {
			assertFalse(pool.isFull(4, false));
			pool.execute(() -> { }, 4, false);
		}
		// With 5000 tasks waiting, isFull is still false and the next task is accepted; only with
		// 5001 waiting does isFull turn true.
		assertTrue(pool.isFull(4));
		try {
			pool.execute(() -> { }, 4, false);
			fail("queue over 5000");
		} catch (MsgThreadPoolExceededException expected) {
		}
		release.countDown();
		// Releasing the blocker lets the single thread work through the queue until it falls back
		// under the limit.
		await("queue drained", () -> !pool.isFull(4));
	}

	@Test
	public void stopwatchFileMarksSlowMessages() throws Exception {
		final File file = writeTemp(".xml", "<stopwatchs><stopwatch name=\"report\" executetime=\"20000\"/></stopwatchs>");
		final BaseMsgStopwatch stopwatch = new BaseMsgStopwatch(file.getPath());
		// The file gives report an execute time of 20000, but isSlow is false until debug mode is
		// on.
		assertFalse("only in debug mode", stopwatch.isSlow("report"));
		stopwatch.setDebugMode(true);
		stopwatch.setPersistenceCycle(1);
		assertTrue(stopwatch.isSlow("report"));
		assertFalse(stopwatch.isSlow("ping"));

		// a slow message runs on the slow pool
		MsgListener listener = arg -> {
			ranOn.add(Thread.currentThread().getName());
			return null;
		};
		BaseMsgSpeedThreadPool pool = pool(0, 9, "normal", "slow");
		for (String name : new String[] { "report", "ping" }) {
			MessageObject message = new MessageObject();
			message.setMessageName(name);
			// The proxy runs the listener on the pool, on the slow executor when the stopwatch
			// marks the message name slow: report goes to slow, and ping, which has no entry in
			// the file, goes to normal.
			new MsgListenableProxy(listener, pool, stopwatch, new DefaultMessageChannelsManager()).onMessage(message);
		}
		// The two tasks run on different threads in no fixed order, so sets are compared.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("slow", "normal")),
				new java.util.HashSet<String>(Arrays.asList(next(ranOn), next(ranOn))));

		// times over the limit are averaged in and written back to the file
		stopwatch.record("report", 16000);
		stopwatch.record("export", 12000);
		stopwatch.record("ping", 500);
		await("written", () -> {
			// Each poll uses the stopwatch through isSlow, then ends once a freshly loaded
			// BaseMsgStopwatch reads export as 12000 from the file.
			stopwatch.isSlow("ping");
			return new BaseMsgStopwatch(file.getPath()).getTime("export") == 12000;
		});
		BaseMsgStopwatch reread = new BaseMsgStopwatch(file.getPath());
		// 18000 is the stored 20000 averaged with the recorded 16000: (20000 + 16000) / 2.
		assertEquals(18000, reread.getTime("report"));
		// The 500 recorded for ping left no entry in the file, so getTime returns 0.
		assertEquals(0, reread.getTime("ping"));
	}
}
