/*
 * Exercises a bounded cache that keeps items in fixed-size buckets and has four modes for a full
 * cache: discard the new item, overwrite the oldest item, overwrite the oldest bucket, or block
 * the pusher. It then tests the rate limiters and the ticker. The blocking tests use timeouts and
 * spin until a pusher thread is WAITING, so each pop happens while a push is parked. In the
 * limiter tests limit() returning false means the call may pass, and each test counts how many of
 * a burst get through.
 */
package com.garneza.tsm.util.cache;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import com.garneza.tsm.util.rate.Limiter;
import com.garneza.tsm.util.rate.LimiterFactory;
import com.garneza.tsm.util.rate.LimiterType;
import com.garneza.tsm.util.rate.TokenBucketLimiter;
import com.garneza.tsm.util.ticker.Ticker;
import com.garneza.tsm.util.ticker.Tickerable;

public class CacheAndRateTest {

	/**
	 * Builds a cache of size items in buckets of bucketSize and pushes 1..count in order, so the
	 * contents are predictable.
	 */
	private static ListBucketCache<Integer> cache(int size, int bucketSize, BucketCacheWorkMode mode, int count) {
		ListBucketCache<Integer> cache = new ListBucketCache<Integer>(size, bucketSize);
		cache.setWorkMode(mode);
		for (int i = 1; i <= count; i++) {
			cache.push(i);
		}
		return cache;
	}

	/**
	 * Removes exactly the items equal to the parameter.
	 */
	private static final RemoveDecisionMaker<Integer> EQUAL = new RemoveDecisionMaker<Integer>() {
		public boolean removeable(Integer obj, Object param) {
			return obj.equals(param);
		}
	};

	@Test
	public void discardModeKeepsOldDataAndPopsInOrder() {
		ListBucketCache<Integer> cache = cache(4, 2, BucketCacheWorkMode.DISCARD_WORKMODE, 4);
		assertTrue(cache.isFull());
		// A push into a full discard-mode cache returns false and keeps the old items. Pops come
		// out oldest first and pop(2) takes the next two. On an empty cache, pop() and pop(n)
		// return null rather than an empty list.
		assertFalse(cache.push(5));
		assertEquals(Integer.valueOf(1), cache.pop());
		assertEquals(Arrays.asList(2, 3), cache.pop(2));
		assertEquals(1, cache.getUsed());
		assertEquals(3, cache.getAvailable());
		assertEquals(Arrays.asList(4), cache.popAll());
		assertNull(cache.pop());
		assertNull(cache.pop(3));
	}

	@Test
	public void overwriteModesDropTheOldestElementOrBucket() {
		// Size 3 with buckets of 2 after pushing 1..4 drops only item 1. In bucket mode, size 4
		// with buckets [1,2],[3,4] drops the whole [1,2] bucket when 5 arrives, leaving [3,4],[5].
		assertEquals(Arrays.asList(2, 3, 4), cache(3, 2, BucketCacheWorkMode.OVERWRITE_WORKMODE, 4).popAll());
		ListBucketCache<Integer> cache = cache(4, 2, BucketCacheWorkMode.OVERWRITE_BUCKET_WORKMODE, 5);
		assertEquals(Arrays.asList(Arrays.asList(3, 4), Arrays.asList(5)), cache.popAllBuckets());
	}

	@Test(timeout = 10000)
	public void blockModeWaitsForRoom() throws Exception {
		// A one-slot cache that is already full, so the pusher blocks inside push until the pop
		// frees room.
		final ListBucketCache<Integer> cache = cache(1, 1, BucketCacheWorkMode.BLOCK_WORKMODE, 1);
		Thread pusher = new Thread() {
			public void run() {
				cache.push(2);
			}
		};
		pusher.start();
		// Waits until the pusher is parked, so the check below sees the push still pending.
		while (pusher.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		assertEquals(1, cache.getUsed());
		assertEquals(Integer.valueOf(1), cache.pop());
		pusher.join();
		assertEquals(Integer.valueOf(2), cache.pop());
	}

	@Test(timeout = 10000)
	public void blockModeWakesEveryBlockedPusher() throws Exception {
		// Both pushers block on a full two-slot cache. If only one were woken, the other would
		// stay parked, join would hang, and the timeout would fail the test; used ends at 2.
		final ListBucketCache<Integer> cache = cache(2, 1, BucketCacheWorkMode.BLOCK_WORKMODE, 2);
		Thread[] pushers = new Thread[2];
		for (int i = 0; i < pushers.length; i++) {
			pushers[i] = new Thread() {
				public void run() {
					cache.push(3);
				}
			};
			pushers[i].start();
			while (pushers[i].getState() != Thread.State.WAITING) {
				Thread.sleep(5);
			}
		}
		// both pops run before either woken pusher can take the lock
		synchronized (cache) {
			cache.pop();
			cache.pop();
		}
		for (Thread pusher : pushers) {
			pusher.join();
		}
		assertEquals(2, cache.getUsed());
	}

	@Test
	public void removeKeepsTheBucketsUsable() {
		// An emptied head bucket must not break pop.
		ListBucketCache<Integer> cache = cache(10, 1, BucketCacheWorkMode.DISCARD_WORKMODE, 2);
		// remove reports whether it removed anything: true the first time, false once item 1 is
		// gone.
		assertTrue(cache.remove(EQUAL, 1));
		assertFalse(cache.remove(EQUAL, 1));
		assertEquals(Integer.valueOf(2), cache.pop());
		// An emptied last bucket must not swallow later pushes.
		cache = cache(10, 2, BucketCacheWorkMode.DISCARD_WORKMODE, 3);
		// Buckets of 2 hold [1,2],[3]; removing 3 empties the last bucket, yet item 4 must still
		// be counted and popped after 2.
		assertTrue(cache.remove(EQUAL, 3));
		cache.push(4);
		assertEquals(3, cache.getUsed());
		assertEquals(Arrays.asList(1, 2, 4), cache.pop(10));
	}

	@Test
	public void constructorBoundsTheBucketByTheGivenSize() {
		// A bucket size up to the total size is kept as given. A bucket larger than the size, or a
		// negative one, is rejected.
		assertEquals(15000, new ListBucketCache<Integer>(20000, 15000).getBucketSize());
		for (int[] bad : new int[][] { { 10, 20 }, { 10, -1 } }) {
			try {
				new ListBucketCache<Integer>(bad[0], bad[1]);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void tokenBucketPassesItsStartTokensThenLimits() throws Exception {
		// With 10 per second, only 5 to 7 of 20 immediate calls pass; the range leaves room for
		// tokens earned while the loop runs.
		Limiter limiter = LimiterFactory.createInstance(LimiterType.SecondsTokenBucketLimiter, 10);
		int passed = 0;
		for (int i = 0; i < 20; i++) {
			passed += limiter.limit() ? 0 : 1;
		}
		assertTrue("passed " + passed, passed >= 5 && passed <= 7);
		// The minutes variant has a 60,000 ms window. The factory returns null when the number of
		// arguments does not suit the type, and a rate of 0 never limits.
		assertEquals(60000, ((TokenBucketLimiter) LimiterFactory.createInstance(
				LimiterType.MinutesTokenBucketLimiter, 10)).getWindow());
		assertNull(LimiterFactory.createInstance(LimiterType.ToleratePeakLimiter, 10));
		Limiter off = LimiterFactory.createInstance(LimiterType.HoursTokenBucketLimiter, 0);
		for (int i = 0; i < 20; i++) {
			assertFalse(off.limit());
		}
	}

	@Test
	public void tokenBucketGivesAtMostOneWindowOfTokensAfterAnIdleGap() throws Exception {
		TokenBucketLimiter limiter = new TokenBucketLimiter(10);
		// Drains every token first, so the count below sees only what the idle gap adds.
		while (!limiter.limit()) {
		}
		// Pretend the limiter was last used 10.25 windows ago.
		Field last = TokenBucketLimiter.class.getDeclaredField("last");
		last.setAccessible(true);
		// Moves "last" back 10,250 ms, 10.25 windows of 1000 ms. The refill must stop at one
		// window's 10 tokens, not 102.
		last.setLong(limiter, last.getLong(limiter) - 10250);
		int passed = 0;
		for (int i = 0; i < 50; i++) {
			passed += limiter.limit() ? 0 : 1;
		}
		assertTrue("passed " + passed, passed <= 10);
		// a call at the very start of a new window gets that window's first token
		last.setLong(limiter, System.currentTimeMillis() - 1000);
		assertFalse(limiter.limit());
	}

	@Test
	public void toleratePeakLimiterAllowsPeakPerSecond() {
		// 40 immediate calls let exactly the peak of 15 through. The peak must exceed the rate, so
		// a peak equal to 10 is rejected, and the three-number form returns null for a
		// token-bucket type.
		Limiter limiter = LimiterFactory.createInstance(LimiterType.ToleratePeakLimiter, 10, 15, 2000);
		int passed = 0;
		for (int i = 0; i < 40; i++) {
			passed += limiter.limit() ? 0 : 1;
		}
		assertEquals(15, passed);
		assertNull(LimiterFactory.createInstance(LimiterType.SecondsTokenBucketLimiter, 10, 15, 2000));
		try {
			LimiterFactory.createInstance(LimiterType.ToleratePeakLimiter, 10, 10, 2000);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(timeout = 10000)
	public void tickerCallsEveryTickerEvenIfOneFails() throws Exception {
		Ticker ticker = new Ticker();
		final CountDownLatch ticked = new CountDownLatch(1);
		final AtomicLong interval = new AtomicLong();
		Tickerable good = new Tickerable() {
			public void onTicker(long i) {
				interval.set(i);
				ticked.countDown();
			}
		};
		// This ticker throws on every call, yet the good one must still be reached, so one failing
		// ticker does not stop the rest.
		ticker.addTicker(new Tickerable() {
			public void onTicker(long i) {
				throw new IllegalStateException("boom");
			}
		});
		ticker.addTicker(good);
		ticker.start();
		try {
			assertTrue(ticked.await(5, TimeUnit.SECONDS));
			// The interval handed to onTicker must be at least 900.
			assertTrue("interval " + interval, interval.get() >= 900);
		} finally {
			ticker.stop();
		}
		// After stop, removeTicker returns false for the ticker added above.
		assertFalse(ticker.removeTicker(good));
	}
}
