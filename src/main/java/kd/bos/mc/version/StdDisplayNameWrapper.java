package kd.bos.mc.version;

/**
 * 标准显示名称包装
 */
@FunctionalInterface
public interface StdDisplayNameWrapper<T> {

    /**
     * 标准显示名称
     */
    String getStdDisplayName(T t);

}
