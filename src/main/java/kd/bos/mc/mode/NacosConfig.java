/*
 * Models one Nacos configuration entry with its dataId, group, content and type, plus flags and a
 * list of child entries. Remote groups are read with the "alias_" prefix stripped, and
 * getGroup(alias) adds it back only when the shared-namespace setting is on. getParam renders the
 * entry as a "dataId=content" line, and getPath joins group, prop and dataId.
 */
package kd.bos.mc.mode;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.api.config.ConfigType;

import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.utils.NacosHelper;
import kd.bos.util.StringUtils;

public class NacosConfig {

    private String dataId;
    private String group;
    private String prop;//用来区分common，cloud
    private String content;
    private ConfigType type;
    private boolean exist = true;
    private boolean isolated = false;

    private List<NacosConfig> children = new ArrayList<>();

    private static final String VALUE_COMMENTED = "#"; //注释标记
    /**
     * Read once when the class is initialised, so a later change to the system parameter has no
     * effect on getGroup.
     */
    private static final boolean NAMESPACE_IN_ONE = SystemParam.isNacosNamespaceInone();

    /**
     * The remote JSON must carry a group, because getGroupFromRemote calls startsWith on it.
     */
    public NacosConfig(JSONObject remote, String alias) {
        this(remote.getString("dataId"), getGroupFromRemote(remote.getString("group"), alias), remote.getString("content"));
    }

    public NacosConfig(String dataId, String content) {
        this(dataId, StringUtils.getEmpty(), content);
    }

    public NacosConfig(String dataId, String group, String content) {
        this(dataId, group, content, ConfigType.getDefaultType());
    }

    /**
     * The remaining state starts as exist true, isolated false, prop null and an empty children
     * list.
     */
    public NacosConfig(String dataId, String group, String content, ConfigType type) {
        this.dataId = dataId;
        this.group = group;
        this.type = type;
        this.content = content;
    }

    public String getDataId() {
        return dataId;
    }

    public String getGroup() {
        return group;
    }

    /**
     * get Nacos group, if use namespace, get group with alias
     */
    public String getGroup(String alias) {
        // With the setting on, alias "t1" and group "base" give "t1_base", and a group already
        // equal to "t1_base" is returned unchanged. With the setting off, the stored group is
        // returned as is.
        String prefix = alias + "_";
        if (!NAMESPACE_IN_ONE) {
            return group;
        }
        if (group.startsWith(prefix)) {
            return group;
        }
        return prefix + group;
    }

    /**
     * get real group from remote, remove alias if use namespace
     */
    public static String getGroupFromRemote(String remote, String alias) {
        String prefix = alias + "_";
        if (!remote.startsWith(prefix)) {
            return remote;
        }
        // replace removes every occurrence, not just the leading one: remote "t1_a_t1_b" with
        // alias "t1" gives "a_b".
        return remote.replace(prefix, StringUtils.getEmpty());
    }

    public String getProp() {
        return prop;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public ConfigType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setType(ConfigType type) {
        this.type = type;
    }

    public boolean isExist() {
        return exist;
    }

    public void setExist(boolean exist) {
        this.exist = exist;
    }

    public boolean isIsolated() {
        return isolated;
    }

    public void setIsolated(boolean isolated) {
        this.isolated = isolated;
    }

    public List<NacosConfig> getChildren() {
        // Returns the live list, so callers add children straight into this entry.
        return children;
    }

    public String getParam() {
        // An empty content is replaced and written back to the field, so calling getParam changes
        // the object.
        if (StringUtils.isEmpty(content)) {
            content = NacosHelper.getValueEmpty();
        }
        // Content starting with "#" after trimming yields an empty string; otherwise dataId "a.b"
        // with content "1" gives "a.b=1".
        if (content.trim().startsWith(VALUE_COMMENTED)) {
            return StringUtils.getEmpty();
        } else {
            return String.format("%s=%s", dataId, content) ;
        }
    }

    public String getPath() {
        // String.join writes "null" for a null element, so with prop unset the path reads like
        // "base/null/id".
        return String.join("/", group, prop, dataId);
    }
}
