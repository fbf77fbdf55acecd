/*
 * Runs a Retryable repeatedly until a call returns or the attempt budget is used up. Each public
 * execute overload builds a RetryPolicy and hands it to a fresh InnerImpl. The policy is
 * exponential by default and can take a custom attempt count and interval. InnerImpl.doExecute
 * loops, logs each failure, sleeps for the interval the policy computes and rethrows the last
 * failure.
 */
package kd.bos.mc.core.support;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * description: 重试模板类
 */
public class RetryTemplate {

	/**
	 * 默认使用 {@link RetryPolicy#defaultPolicy()}
	 */
	public static <T> T execute(Retryable<T> target) {
		InnerImpl<T> template = new InnerImpl<>();
		return template.doExecute(target);
	}

	/**
	 * @param retryTime 重试次数
	 */
	public static <T> T execute(int retryTime, Retryable<T> target) {
		InnerImpl<T> template = new InnerImpl<>(defaultPolicy(retryTime));
		return template.doExecute(target);
	}

	/**
	 * @param retryTime     重试次数
	 * @param retryInterval 重试间隔
	 */
	public static <T> T execute(int retryTime, int retryInterval, Retryable<T> target) {
		InnerImpl<T> template = new InnerImpl<>(defaultPolicy(retryTime, retryInterval));
		return template.doExecute(target);
	}

	/**
	 * 执行指定重试策略
	 */
	public static <T> T execute(RetryPolicy policy, Retryable<T> target) {
		InnerImpl<T> template = new InnerImpl<>(policy);
		return template.doExecute(target);
	}

	public static RetryPolicy defaultPolicy(int retryTime) {
		RetryPolicy retryPolicy = RetryPolicy.defaultPolicy();
		retryPolicy.setRetryTimes(retryTime);
		return retryPolicy;
	}

	public static RetryPolicy defaultPolicy(int retryTime, int retryInterval) {
		RetryPolicy retryPolicy = RetryPolicy.defaultPolicy();
		retryPolicy.setRetryTimes(retryTime);
		retryPolicy.setRetryInterval(retryInterval);
		return retryPolicy;
	}


	private static class InnerImpl<R> {

		private static final Logger logger = LoggerBuilder.getLogger(RetryTemplate.class);

		private final RetryPolicy retryPolicy;

		public InnerImpl() {
			this.retryPolicy = RetryPolicy.defaultPolicy();
		}


		public InnerImpl(RetryPolicy retryPolicy) {
			this.retryPolicy = retryPolicy;
		}

		public R doExecute(Retryable<R> target) {
			// The retry count is the total number of calls, not the number of extra calls: a count
			// of 5 means at most 5 calls.
			for (int i = 0; i < this.retryPolicy.getRetryTimes(); i++) {
				try {
					return target.execute();
				} catch (Throwable throwable) {
					logger.error("try execute target {} failure, current execute time {}", target.getClass(), i + 1);
					// On the final attempt the caught Throwable is rethrown unchanged and there is
					// no sleep; earlier failures are only logged.
					if (i == this.retryPolicy.getRetryTimes() - 1) {
						throw throwable;
					}
				}
				try {
					// Reached only after a failure that is not the last one. With the default
					// policy the waits between the five attempts are 5, 10, 20 and 40 ms. An
					// interrupt ends the sleep early and the loop goes on to the next attempt.
					Thread.sleep(retryPolicy.calculateCurrentInterval(i));
				} catch (InterruptedException ignore) {
				}
			}
			// Reached only when the retry count is zero or negative, because the target is then
			// never called.
			return null;
		}

	}


}
