/*
 * Holds one service instance taken from a monitor response. The constructor reads identity and
 * start data from the serviceInfo object and turns the properties array of key/value objects into
 * a map. MonitorResponseDeserializer.deserialize builds one per entry of serviceInfoList, and no
 * setters exist afterwards.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

public class InstanceInfo {

    private String clusterName;
    // 应用名称
    private String appName;
    // 实例标识
    private String instanceId;
    // 启动时间
    private long startTimestamp;
    // 是否可用来启动web
    private boolean webNode;
    // 该实例的部分属性值,
    private Map<String, String> properties;

    /**
     * The argument must carry a serviceInfo object, and startTimestamp and webNode are stored in
     * primitive fields, so both keys are needed there.
     */
    public InstanceInfo(JSONObject serviceObject) {
        parseServiceInfo(serviceObject.getJSONObject("serviceInfo"));
        parseProperties(serviceObject.getJSONArray("properties"));
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public boolean isWebNode() {
        return webNode;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    private void parseServiceInfo(JSONObject serviceInfo) {
        clusterName = serviceInfo.getString("clusterName");
        appName = serviceInfo.getString("appName");
        instanceId = serviceInfo.getString("instanceId");
        startTimestamp = serviceInfo.getLong("startTimestamp");
        webNode = serviceInfo.getBoolean("webNode");
    }

    /**
     * A null or empty array gives an immutable empty map; otherwise each element is cast to
     * JSONObject, and two entries with the same key make Collectors.toMap throw
     * IllegalStateException.
     */
    private void parseProperties(JSONArray properties) {
        if (properties == null || properties.isEmpty()) {
            this.properties = Collections.EMPTY_MAP;
        } else {
            this.properties = properties.stream()
                    .collect(Collectors.toMap(o -> ((JSONObject) o).getString("key"),
                            o -> ((JSONObject) o).getString("value")));
        }
    }
}
