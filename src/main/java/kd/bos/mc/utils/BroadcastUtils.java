/*
 * Sends, records, lists and withdraws broadcast messages for the data centers of a cluster.
 * Sending checks the HTML message first and then saves a broadcast_history record with a
 * timestamp-based message code. It then calls the cluster's mservice once for each data center id,
 * getting a fresh access token each time. Deleting reads the code and data center ids back from
 * that history and calls the delete API for each id. Both return true only if every remote call
 * succeeded. The history record is saved before any remote call, so it exists even when sending
 * fails.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class BroadcastUtils {

    private BroadcastUtils() {
    }

    /**
     * accountIds is a comma-separated list of data center ids, each parsed as a long, and
     * duringTime is in minutes; for example, 30 puts the end time 1,800,000 ms after the send
     * time.
     */
    public static boolean messageBroadcast(Long clusterId, String accountIds,
                                           String title, String message, int duringTime) throws IOException {
        boolean hasFailed = false;
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
        // 发送时间，时间戳
        long sendFastTime = new Date().getTime();
        String sendTime = DateUtils.getDate(sendFastTime, "yyyy-MM-dd HH:mm:ss");
        // 结束时间
        long endFastTime = sendFastTime + duringTime * 60000L;
        String endTime = DateUtils.getDate(endFastTime, "yyyy-MM-dd HH:mm:ss");
        // 编码
        String msgCode = DateUtils.getDate("yyyyMMddHHmmssSSS");

        // Rejected content throws before anything is saved or sent.
        if (!HtmlUtil.validHtmlContent(message)) {
            throw new KDException(ResManager.loadKDString("消息内容非法，请检查。", "BroadcastUtils_0", "bos-mc-core", new Object[0]));
        }

        // 保存发送日志
        saveBroadcastMessage(msgCode, clusterId, accountIds, title, message, sendFastTime, endFastTime);
        // A failed call only sets the flag, and the loop goes on to the remaining ids.
        for (String accountId : accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // The title is HTML-escaped and wrapped in a centered h1 heading, while the message is
            // passed exactly as it was validated.
            boolean result = MserviceApiUtil.messageBroadcast(mserviceUrl, accessToken, tenantAlias,
                    accountIds, "<h1 style=\"text-align: center;\">" + StringEscapeUtils.escapeHtml4(title) + "</h1>",
                    message, sendTime, endTime, msgCode);
            if (!result) {
                hasFailed = true;
            }
        }

        return !hasFailed;
    }

    private static void saveBroadcastMessage(String msgCode, Long clusterId, String accountIds, String title,
                                             String message, Long sendTime, Long endTime) {
        // Builds one history entity with one datacenters entry row per id, and stores the send and
        // end epoch milliseconds as Date values.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("broadcast_history");
        data.set("msgcode", msgCode);
        DynamicObjectCollection col2 = data.getDynamicObjectCollection("datacenters");
        for (String accountId : accountIds.split(",")) {
            DynamicObject entryObj = new DynamicObject(col2.getDynamicObjectType());
            entryObj.set("fbaseDataId", accountId);
            col2.add(entryObj);
            data.set("datacenters", col2);
        }
        data.set("title", title);
        data.set("message", message);
        data.set("sendtime", new Date(sendTime));
        data.set("endtime", new Date(endTime));
        data.set("clusterid", clusterId);

        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * 删除某条广播
     */
    public static boolean deleteBroadcast(Long msgId) throws IOException {
        // Returns false without any remote call when the record is missing or when the cluster id,
        // message code or data center ids are empty. Otherwise it hands off to the cluster-level
        // delete.
        DynamicObject object = QueryServiceHelper.queryOne("broadcast_history",
                "clusterid,msgcode,datacenters", new QFilter[]{new QFilter("id", "=", msgId)});
        if (Objects.isNull(object)) {
            return false;
        }

        String clusterId = object.getString("clusterid");
        String msgCode = object.getString("msgcode");
        // The queried datacenters value is used as the FID list for the entry-table lookup.
        String accountIds = queryDCIDsFromHistory(object.getString("datacenters"));

        if (StringUtils.isAnyEmpty(clusterId, msgCode, accountIds)) {
            return false;
        }

        return deleteBroadcast(Long.parseLong(clusterId), msgCode, accountIds);
    }

    public static String getMessageCode(long messageId) {
        DynamicObject object = QueryServiceHelper.queryOne("broadcast_history",
                "msgcode", new QFilter[]{new QFilter("id", "=", messageId)});
        if (Objects.isNull(object)) {
            // A missing record gives an empty string rather than null.
            return "";
        }

        return object.getString("msgcode");
    }

    /**
     * Joins the FBASEDATAID values of matching entry rows into a comma list and removes the
     * trailing comma; with no rows the result is an empty string.
     */
    private static String queryDCIDsFromHistory(String msgFid) {
        StringBuilder sb = new StringBuilder();
        try (DataSet rows = DB.queryDataSet("query broadcast history dc", DBRoute.base,
                "Select FBASEDATAID FROM T_MC_BROADCAST_DC_H WHERE FID IN (" + msgFid + ")")) {
            while (rows.hasNext()) {
                sb.append(rows.next().get("FBASEDATAID")).append(',');
            }
        }

        return StringUtils.removeEnd(sb.toString(), ",");
    }

    /**
     * Unlike sending, this neither validates nor records anything. Each id gets its own token and
     * delete call, and the result is true only if all calls succeeded.
     */
    public static boolean deleteBroadcast(Long clusterId, String msgCode, String accountIds) throws IOException {
        boolean hasFailed = false;
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);

        for (String accountId : accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            boolean deleteResult = MserviceApiUtil.messageDelete(mserviceUrl, accessToken, tenantAlias, accountId, msgCode);
            if (!deleteResult) {
                hasFailed = true;
            }
        }

        return !hasFailed;
    }

    public static DynamicObjectCollection getHistoryBroadcastMessage(String envIds,
                                                                     List<QFilter> qFilters, String oderBy, int start, int limit) {
        // Blank entries from the split are skipped, e.g. "1,,2" gives [1, 2]. An empty envIds adds
        // no cluster filter, and the filter list passed in is changed in place.
        List<Long> ids = Arrays.stream(envIds.split(","))
                .filter(StringUtils::isNotEmpty)
                .map(Long::parseLong)
                .collect(Collectors.toList());
        if (!StringUtils.isEmpty(envIds)) {
            qFilters.add(new QFilter("clusterid", "in", ids));
        }
        // Without an order argument, results are sorted by message code descending, and codes are
        // built from the send time.
        String oder = StringUtils.isEmpty(oderBy) ? "msgcode desc " : oderBy;
        ORM orm = ORM.create();
        try (DataSet historyBroadcast = orm.queryDataSet("query broadcast history", "broadcast_history",
                getAllParams(), qFilters.toArray(new QFilter[0]),
                oder, start, limit)) {

            // The rows are converted to plain objects inside the try, so the DataSet can be closed
            // afterwards.
            return orm.toPlainDynamicObjectCollection(historyBroadcast);
        }
    }

    private static String getAllParams() {
        // Adds four constant columns, v_delete, v_cluster, v_datacenters and v_message, with fixed
        // literal values; for example, v_delete is always '1'.
        String virtualColumns = String.format(" '1' as %s, '2' as %s, '3' as %s, '4' as %s",
                "v_delete", "v_cluster", "v_datacenters", "v_message");
        return "msgcode,message,sendtime,endtime,id,clusterid," + virtualColumns + ", " + "title" + ","
                + "datacenters";
    }
}
