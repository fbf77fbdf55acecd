/*
 * Serializable carrier of the data center ids named when packaging; the id list is passed in at
 * construction and may be replaced through the setter.
 */
package kd.bos.mc.configuration.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * 打包参数携带实体
 */
public class ConfigurationCarryInfo implements Serializable {

    /**
     * 打包时指定的数据中心id
     */
    private List<String> dbkeys;

    public ConfigurationCarryInfo(List<String> dbkeys) {
        this.dbkeys = dbkeys;
    }

    public List<String> getDbkeys() {
        return dbkeys;
    }

    public void setDbkeys(List<String> dbkeys) {
        this.dbkeys = dbkeys;
    }
}
