package kd.bos.mc.version;

/**
 * starry 显示名称包装
 * 使用 starrydisplayname 标识
 */
@FunctionalInterface
public interface StarryDisplayNameWrapper<T> {

    String getStarryDisplayName(T t);

}
