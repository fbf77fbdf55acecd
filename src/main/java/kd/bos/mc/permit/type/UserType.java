/*
 * Fixed set of three user categories, declared as enum constants.
 */
package kd.bos.mc.permit.type;

/**
 * Reordering constants changes their ordinal() values and compareTo order.
 */
public enum UserType {
    /*
     * 管理员
     */
    ADMIN,

    /*
     * 来宾
     */
    GUEST,

    /*
     * 普通用户
     */
    NORMAL
}
