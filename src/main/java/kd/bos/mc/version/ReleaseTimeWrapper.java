/*
 * Maps an object of any type to its release time string.
 */
package kd.bos.mc.version;

/**
 * 发布时间包装器
 * 使用releasetime标识
 */
@FunctionalInterface
public interface ReleaseTimeWrapper<T> {

    String getReleaseTime(T t);

}
