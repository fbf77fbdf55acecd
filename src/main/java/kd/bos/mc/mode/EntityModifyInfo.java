/*
 * Serializable entry-row change marker whose flag is written to and read from JSON under the short
 * key f.
 */
package kd.bos.mc.mode;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * 实体（分录行）修改信息
 */
public class EntityModifyInfo implements Serializable {

    private static final long serialVersionUID = 6051925723174861302L;

    /**
     * Shared with the annotation below so the JSON name is defined in one place.
     */
    public final static String key_flag = "f";

    // "+" 新增分录行，"-" 删除分录行
    @JsonProperty(key_flag)
    private String flag;

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
