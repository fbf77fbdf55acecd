/*
 * Groups two enums whose string codes, "1" and "2", are the values a service degradation rule
 * stores for its entry method and form type.
 */
package kd.bos.mc.entity;

/**
 * 服务降级规则
 */
public class ServiceForbiddenEntity {

    /**
     * 录入方式
     */
    public enum EntryMethodEnum {
        // 选择表单功能
        SELECT("1"),
        // 手工录入功能参数
        INPUT("2");

        private final String value;

        EntryMethodEnum(String value) {
            this.value = value;
        }

        /**
         * Returns the stored code; persist and compare this value, not name() or ordinal().
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * 功能所在的表单类型
     */
    public enum FormTypeEnum {
        // 列表
        LIST("1"),
        // 表单
        FORM("2");

        private final String value;

        FormTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
