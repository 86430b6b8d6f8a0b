/*
 * Builds Limiter instances from a LimiterType. The token-bucket types get a TokenBucketLimiter
 * whose window is set from the type, and ToleratePeakLimiter gets its own class through the
 * four-argument overload. Any other pairing yields null.
 */
package com.garneza.tsm.util.rate;

public abstract class LimiterFactory {
	/**
	 * 创建令牌桶限流器
	 * 
	 * @param type
	 * @param rate
	 * @return
	 */
	public static Limiter createInstance(LimiterType type, int rate) {
		// The limiter is built before the type is checked. SecondsTokenBucketLimiter keeps the
		// default 1000 ms window.
		Limiter limiter = new TokenBucketLimiter(rate);
		if (type == LimiterType.SecondsTokenBucketLimiter) {
			return limiter;
		}
		else if (type == LimiterType.MinutesTokenBucketLimiter) {
			limiter.setWindow(60 * 1000);
			return limiter;
		}
		else if (type == LimiterType.TenMinutesTokenBucketLimiter) {
			limiter.setWindow(600 * 1000);
			return limiter;
		}
		else if (type == LimiterType.HoursTokenBucketLimiter) {
			limiter.setWindow(3600 * 1000);
			return limiter;
		}
		// Reached for ToleratePeakLimiter or a null type, so callers must check for null.
		return null;
	}
	/**
	 * 创建宽容峰值限流器
	 * 
	 * @param type
	 * @param rate
	 * @param peak
	 * @param duration
	 * @return
	 */
	public static Limiter createInstance(LimiterType type, int rate, int peak, int duration) {
		if (type == LimiterType.ToleratePeakLimiter) {
			return new ToleratePeakLimiter(rate, peak, duration);
		}
		// Token-bucket types return null here and need the two-argument overload.
		return null;
	}
}
