/*
 * Validates JSON responses from the monitor service and turns their service list into InstanceInfo
 * objects, through a single lazily created instance. checkStatus throws MonitorInvocationException
 * when MonitorStatus does not report success. deserialize requires a non-empty
 * data.serviceInfoList and builds one InstanceInfo per entry, in list order.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public class MonitorResponseDeserializer {

    private MonitorResponseDeserializer() {

    }

    public static MonitorResponseDeserializer getInstance() {
        return Holder.instance;
    }

    public void checkStatus(JSONObject response) {
        // When MonitorStatus parses the failing status as ERROR, the whole response goes into the
        // message; any other failing status reports only its description.
        if (!MonitorStatus.success(response)) {
            MonitorStatus status = MonitorStatus.parse(response);
            if (status == MonitorStatus.ERROR) {
                throw new MonitorInvocationException(
                        String.format(ResManager.loadKDString("解析返回值状态异常，返回值%s", "MonitorResponseDeserializer_0",
                                        "bos-mc-core"),
                                response));
            } else {
                throw new MonitorInvocationException(
                        String.format(ResManager.loadKDString("接口调用失败，%s", "MonitorResponseDeserializer_1",
                                "bos-mc-core"), status.getDesc()));
            }
        }
    }

    /**
     * deserialize does not call checkStatus itself, so callers that care about the status must run
     * checkStatus first.
     */
    public List<InstanceInfo> deserialize(JSONObject response) {
        JSONArray serviceList = checkAndGetServiceList(response);
        // Each list entry is cast to JSONObject and passed to the InstanceInfo constructor, which
        // reads its serviceInfo and properties.
        return serviceList.stream()
                .map(o -> new InstanceInfo((JSONObject) o))
                .collect(Collectors.toList());
    }

    private JSONArray checkAndGetServiceList(JSONObject response) {
        JSONObject data = response.getJSONObject("data");
        // A missing data object and an empty one are both treated as failures, and the same holds
        // for the list, so a response with no instances throws instead of returning an empty list.
        if (data == null || data.isEmpty()) {
            throw new MonitorInvocationException(
                    ResManager.loadKDString("返回信息data为空", "MonitorResponseDeserializer_2",
                            "bos-mc-core"));
        }
        JSONArray serviceInfoList = data.getJSONArray("serviceInfoList");
        if (serviceInfoList == null || serviceInfoList.isEmpty()) {
            throw new MonitorInvocationException(
                    ResManager.loadKDString("返回信息serviceInfoList为空", "MonitorResponseDeserializer_3",
                            "bos-mc-core"));
        }
        return serviceInfoList;
    }

    private static final class Holder {

        private static final MonitorResponseDeserializer instance = new MonitorResponseDeserializer();
    }
}
