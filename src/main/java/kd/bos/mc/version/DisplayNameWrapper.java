package kd.bos.mc.version;

/**
 * 对传入字符串包装 原型显示名称
 * 使用 displayname 标识
 */
@FunctionalInterface
public interface DisplayNameWrapper<T> {

    String getDisplayName(T t);

}
