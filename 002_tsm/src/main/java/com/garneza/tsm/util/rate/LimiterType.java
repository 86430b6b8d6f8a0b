/*
 * Names the limiter kinds that LimiterFactory accepts: four token-bucket windows and one
 * peak-tolerant limiter.
 */
package com.garneza.tsm.util.rate;

public enum LimiterType {
	/**
	 * 秒钟令牌桶限流
	 */
	SecondsTokenBucketLimiter,
	/**
	 * 分钟令牌桶限流
	 */
	MinutesTokenBucketLimiter,
	/**
	 * 十分钟令牌桶限流
	 */
	TenMinutesTokenBucketLimiter,
	/**
	 * 小时令牌桶限流
	 */
	HoursTokenBucketLimiter,
	/**
	 * 宽容峰值控制器
	 */
	ToleratePeakLimiter,
}
