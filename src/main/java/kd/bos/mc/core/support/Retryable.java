/*
 * Work that RetryTemplate calls repeatedly until one call returns without throwing.
 */
package kd.bos.mc.core.support;

/**
 * description: 可重试的任务定义
 */
public interface Retryable<R> {

	R execute();

}
