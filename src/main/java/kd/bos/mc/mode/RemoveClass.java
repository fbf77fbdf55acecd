package kd.bos.mc.mode;

/**
 * 待移除的类（RemoveItem 中按 jar 分组的元素）
 */
public class RemoveClass {
}
