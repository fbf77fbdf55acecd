/*
 * Defines how many attempts a retry makes and how long to wait between them; both values start at
 * 5 and can be changed through the setters. Subclasses derive the wait for a zero-based attempt
 * number from the stored interval. Each call to the static factories returns a new exponential or
 * fixed policy, so changing one policy never affects another.
 */
package kd.bos.mc.core.support;

/**
 * description: 重试策略
 */

public abstract class RetryPolicy {

	public static final int defaultRetryTimes = 5;
	public static final int defaultRetryInterval = 5;

	/**
	 * 重试次数
	 */
	private int retryTimes = defaultRetryTimes;

	/**
	 * 默认重试间隔
	 */
	private int retryInterval = defaultRetryInterval;

	public int getRetryTimes() {
		return retryTimes;
	}

	public void setRetryTimes(int retryTimes) {
		this.retryTimes = retryTimes;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	/**
	 * 计算当前间隔时间 默认使用指数 根据参数interval 计算当前计算时间
	 *
	 * @param currentRetryTime 当前重试次数
	 */
	public abstract long calculateCurrentInterval(int currentRetryTime);

	public void setRetryInterval(int retryInterval) {
		this.retryInterval = retryInterval;
	}

	public static RetryPolicy defaultPolicy() {
		return new ExponentialGrowthPolicy();
	}

	public static RetryPolicy fixedRetryPolicy() {
		return new FixedRetryPolicy();
	}

	/**
	 * 间隔时间指数增长 1 -> 2 -> 4 -> 8
	 */
	static class ExponentialGrowthPolicy extends RetryPolicy {
		/**
		 * 根据参数interval 计算当前计算时间
		 *
		 * @param currentRetryTime 当前重试次数
		 */
		@Override
		public long calculateCurrentInterval(int currentRetryTime) {
			// Doubles with each attempt: with the default interval of 5, attempts 0, 1 and 2 give
			// 5, 10 and 20. RetryTemplate passes this value to Thread.sleep, so it is in
			// milliseconds.
			return (long) Math.pow(2, currentRetryTime) * getRetryInterval();
		}
	}

	/**
	 * 间隔时间固定 1 -> 1..
	 */
	static class FixedRetryPolicy extends RetryPolicy {
		/**
		 * 根据参数interval 计算当前计算时间
		 *
		 * @param currentRetryTime 当前重试次数
		 */
		@Override
		public long calculateCurrentInterval(int currentRetryTime) {
			// Ignores the attempt number, so every wait equals the configured interval.
			return getRetryInterval();
		}
	}
}
