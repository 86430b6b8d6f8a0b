package com.garneza.tsm.util.rate;

import org.apache.commons.lang.Validate;

/**
 * <pre>
 * 根据平均限流值与峰值及峰值控制时长计算允许发生的突发流量
 * 计算公式如下：
 *  	峰值池大小 = (峰值 - 平均限流值) * 峰值控制时长/1000	
 *  	恢复时间 = 峰值控制时长 * 峰值平均速率 / 平均限流值
 * 执行原理如下：
 * 	 	正常没有请求出现突破限流值时说明系统处于健康状态				
 * 出现m(m>0)个请求突破了平均限流值则记录流量突破的开始时刻，并记录流量突破程度（值等于突破平均限流值的请求量）和突破持续时长
 * 假使在突破持续时长内没有恢复（这里恢复表示为突破的流量下降到平均流量值以下）则启用用n(n>0, n<=m)个突破流量告诉系统自身已经处于不健康状态
 * 如果系统超过指定的恢复时间都没有恢复就降低限流值（降低的程度根据实际情况所定，降到多少时能使服务正常运行）
 * 如果系统恢复到m-n个突破流量的情况之后就回复平均程度的限流值并继续监听突破流量的情况以便随时能处理恶意请求
 * 正常情况下需要处理的流量突破情况只有两种状况：一是不对系统产生致命时只需要对流量不健康状况进行处理，二是对于系统会产生致命压力时则需要降低限流值
 * </pre>
 */
public class ToleratePeakLimiter implements Limiter {
	/**
	 * 流量控制的平均速率
	 */
	protected final long rate;
	/**
	 * 流量控制的峰值速率
	 */
	protected final long peak;
	/**
	 * 流量控制峰值时长
	 */
	protected final long duration;
	/**
	 * 上次请求的时间点
	 */
	protected volatile long last = 0;
	/**
	 * 每秒钟的配额
	 */
	private volatile long quota;
	/**
	 * 峰值使用的起始时间
	 */
	protected volatile long peakUseTime = 0;
	/**
	 * 峰值恢复的起始时间
	 */
	protected volatile long peakRecoveryTime = 0;
	/**
	 * 突破平均限流值的的速率
	 */
	protected volatile double avgRate = 0.0;
	/**
	 * 系统恢复的时间长度
	 */
	protected volatile int recoveryDur;
	/**
	 * 峰值池，可以有多少流量用来突破平均限流值
	 */
	protected volatile long peakPool = 0;
	/**
	 * 当前可用于峰值使用的配额
	 */
	protected volatile long peakResudial = 0;
	/**
	 * 已经使用的峰值配额计数器
	 */
	protected volatile int peakCount = 0;

	/**
	 * 创建一个点流量控制器
	 * 
	 * @param rate		每秒平均响应的请求数
	 * @param peak		峰值的响应请求限定
	 * @param duration	峰值限流持续时长
	 */
	public ToleratePeakLimiter(long rate, long peak, long duration) {
		// Validate throws IllegalArgumentException, so an instance always has rate >= 1, peak >
		// rate and duration >= 1.
		Validate.isTrue(rate > 0, "rate is less than 1!");
		Validate.isTrue(peak > rate, "peak is less than rate!");
		Validate.isTrue(duration > 0, "duration is less than 1!");
		this.rate = rate;
		this.peak = peak;
		this.duration = duration;
		quota = rate;
		// Example: rate 100, peak 150, duration 5000 gives a pool of 50 * 5000 / 1000 = 250 extra
		// requests, at most 50 of them in any one second.
		peakPool = calcPeakPool();
		peakResudial = peak - rate;
	}
	/**
	 * 判断是否限流
	 * 
	 * @return
	 */
	public boolean limit() {
		long now = System.currentTimeMillis();
		if (last == 0) {
			last = now;
		}
		long diff = now - last;
		// last moves to now, not by a fixed 1000, so after a quiet gap the next one-second slot
		// starts at the first new call.
		if (diff >= 1000) {
			/**间隔时间大于1秒时清空配额重新进行匀速放配额*/
			last = now;
			
			if (quota > 0) {
				/**
				 * 上1秒钟中的配额未全部使用完毕
				 * 峰值池已耗尽且恢复时间为0时，记录恢复的起始时间
				 * 	 如果池中仍有峰值配额则重置可用峰值
				 */
				if (peakPool == 0 && peakRecoveryTime == 0) {
					peakRecoveryTime = now;
				}
				else if (peakPool > 0) {
					/**
					 * 可用峰值重置处理
					 */
					availablePeak();
				}
			}
			else {
				/**
				 * 上1秒钟中的配额被完全使用
				 */
				if (peakPool == 0 && peakRecoveryTime > 0) {
					/**
					 *说明恢复中又出现大量流量, 属于非正常态
					 *所以取消恢复时间，防止此时没有大量流量进入后对线程自动恢复的干扰
					 */
					peakRecoveryTime = 0;
				}
				else if (peakPool > 0) {
					/**
					 * 之前有大量流量请求,检测当前时刻是否已过正常的恢复时间
					 * 
					 * 如果一直有大量流量进入则此处不会进行处理
					 */
					/**
					 * 如果持续时长已过，则计划是允许使用峰值限流器的，所以需要可用峰值重置
					 */
					if (now - peakUseTime >= duration) {
						/**可用峰值重置*/
						availablePeak();
					}
				}
			}
			
			/**开始新的1秒钟配额放置*/
			quota = rate;
			// peakUseTime > 0 means the pool has been drawn on. Worked numbers after duration:
			// peakCount 250, duration 5000 gives avgRate 250 * 1000 / 5000 + 100 = 150 (integer
			// division before widening), so recoveryDur = 5000 * 150 / 100 = 7500 ms.
			if (peakUseTime > 0) {
				/**峰值时间被使用*/
				if (now - peakUseTime < duration) {
					/**允许持续使用  时长*/
					peakPool -= peakResudial;
					/**重置峰值可用配额大小为可使用的最大值*/
					peakResudial = peak - rate;
				}
				else {
					/**
					 * 上1秒钟超过了峰值使用时间，那么就不在放入峰值配额，恢复时间开始计算
					 * 计算峰值使用时间内平均的超出流量之和，用于估算恢复时间
					 * 突破流量为 使用计数器 除以 持续峰值限流时间（峰值使用的时间长度大于持续时间）
					 * 计算公式为：使用计数器*[rate,peak区间的每一秒可能的取值]之和 / 持续峰值限流时间
					 * 其中rate,peak区间的每一秒可能的取值情况下后一秒取值都比前一秒多1，所以范式化計算公式如下
					 * peakCount*[|(rate+(1~peak-rate)|]之和 / duration/1000 + rate 得到突破流量的平均值
					 * 而突破流量可以表示为峰值流量，于是有recoveryDur/rate = duration/avgRate
					 * 化简可得恢复时间为recoveryDur = duration*avgRate/rate
					 */
					avgRate = peakCount * 1000 / duration + rate;
					/**恢复时间大小计算*/
					recoveryDur = (int)(duration * avgRate / rate);
					/**重置峰值池到0，表示无可用峰值配额*/
					peakPool = 0;
					/**即刻清零可用峰值配额*/
					peakResudial = 0;
				}
			}
		}
		/**无可用峰值且有恢复就绪*/
		if (peakPool == 0 && peakRecoveryTime > 0) {
			/**检测当前时刻是否已过恢复时间*/
			if (now - peakRecoveryTime > recoveryDur) {
				// Once recoveryDur has passed with the pool empty, the full pool and per-second
				// peak allowance come back.
				availablePeak();
			}
		}
		
		// The normal per-second quota is always used up first, and the peak pool is touched only
		// when it reaches zero.
		if (this.quota > 0) {
			/**当前时刻配额有剩余，对当前请求进行放行同时将剩余配额减1*/
			this.quota--;
			return false;
		}
		else {
			/**配额不足情况下判断峰值池是否有足够的空间可以使用*/
			if (peakPool > 0) {
				/**开始峰值时间*/
				if (peakUseTime == 0) {
					// The first request that goes over the quota starts the duration clock.
					peakUseTime = now;
				}
				/**判断当前峰值配额是否已耗尽*/
				if (peakResudial == 0) {
					// The per-second peak allowance is spent, so the request is refused even if
					// the pool still holds quota. This caps each second at peak requests.
					return true;
				}
				/**对峰值配额和峰值池进行减少和总峰值使用计算1*/
				peakCount++;
				peakResudial--;
				peakPool--;
				return false;
			}
			return true;
		}
	}
	
	/**
	 * 初始化可用峰值
	 */
	protected void availablePeak() {
		/**峰值时间置空*/
		peakUseTime = 0;
		/**峰值恢复时间置空*/
		peakRecoveryTime = 0;
		/**峰值可用配额重置*/
		peakResudial = peak - rate;
		/**峰值使用计数器归零*/
		peakCount = 0;
		/**计算峰值池大小*/
		peakPool = calcPeakPool();
	}
	
	/**
	 * 根据持续时间与峰值大小计算峰值池
	 * 
	 * @return
	 */
	protected long calcPeakPool() {
		// This uses long arithmetic and truncates. For example, peak - rate = 1 with duration 500
		// gives a pool of 0, so no burst is ever allowed.
		return ((peak - rate) * duration / 1000L);
	}
	
	/**
	 * The window is ignored because this limiter always works in one-second slots.
	 */
	@Override
	public void setWindow(int window) {
	}
}
