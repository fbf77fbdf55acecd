/*
 * Serializable container for two lists of functions, list functions and form functions, each entry
 * a Params with a display name and call parameters. Both lists start empty rather than null,
 * though a setter can replace them with any list, including null. Params defines identity by its
 * call parameters alone, so entries compare and hash by what they invoke.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 表单功能列表（业务集群 getFormFunctions 接口返回）
 */
public class FormFunctionInfo implements Serializable {

    private static final long serialVersionUID = 2405146839146720359L;

    // 列表功能
    private List<Params> functionLists = new ArrayList<>();
    // 表单功能
    private List<Params> functionForms = new ArrayList<>();

    public List<Params> getFunctionLists() {
        return functionLists;
    }

    public void setFunctionLists(List<Params> functionLists) {
        this.functionLists = functionLists;
    }

    public List<Params> getFunctionForms() {
        return functionForms;
    }

    public void setFunctionForms(List<Params> functionForms) {
        this.functionForms = functionForms;
    }

    /**
     * 功能参数：名称及调用参数；hashCode 由调用参数决定，作为降级规则的功能标识保存
     */
    public static class Params implements Serializable {

        private static final long serialVersionUID = -3160457123977104417L;

        private String name;
        private String key;
        private String methodName;
        private List<String> args;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getMethodName() {
            return methodName;
        }

        public void setMethodName(String methodName) {
            this.methodName = methodName;
        }

        public List<String> getArgs() {
            return args;
        }

        public void setArgs(List<String> args) {
            this.args = args;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Params params = (Params) o;
            // name is left out, so two entries with the same key, methodName and args are equal
            // even when their labels differ.
            return Objects.equals(key, params.key) && Objects.equals(methodName, params.methodName)
                    && Objects.equals(args, params.args);
        }

        @Override
        public int hashCode() {
            // Consistent with equals. args contributes through List.hashCode, so element order
            // changes the hash; for example, [a, b] and [b, a] differ.
            return Objects.hash(key, methodName, args);
        }
    }
}
