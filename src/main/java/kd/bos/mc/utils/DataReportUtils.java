/*
 * Builds JSON strings that describe tenants, data centers and license activations as event
 * records. Each report queries the platform's entity store and wraps each row in an object
 * carrying the event name, a timestamp and ids. The row's details are nested under "var", and the
 * objects are collected in a JSON array. Any exception in a report method is logged and makes the
 * result null, so callers must handle null as well as an empty array. isReport decides from the
 * tenants' joinimprovement flag whether reporting applies.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.data.LicenseType;
import kd.bos.mc.data.TenantType;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.slf4j.Logger;

public class DataReportUtils {

    private static final Logger LOGGER;

    // 字段key
    private static final String TENANT_ID;
    private static final String TENANT_NUM;
    private static final String TENANT_NAME;
    private static final String TENANT_TYPE;
    private static final String DCID;
    private static final String TIME;
    private static final String CTIME;
    private static final String EVENT_NAME;
    private static final String INSTANCE_CODE;
    private static final String ENV_ID;
    private static final String COST;
    private static final String UPGRADE_ID;
    private static final String STAT;
    private static final String PROCESS_CODE;
    private static final String DC_CODE;
    private static final String DC_NAME;
    private static final String LICENSE_START_DATE;
    private static final String LICENSE_EXPIRE_DATE;
    private static final String SOFTWARE_NUMBER;
    private static final String LICENSE_TYPE;

    static {
        LOGGER = LoggerBuilder.getLogger(DataReportUtils.class);
        TENANT_ID = "tenant_id";
        TENANT_NUM = "tenant_code";
        TENANT_NAME = "tenant_name";
        TENANT_TYPE = "tenant_type";
        DCID = "dc_id";
        TIME = "time";
        CTIME = "ctime";
        EVENT_NAME = "event_name";
        INSTANCE_CODE = "instance_code";
        ENV_ID = "env_id";
        COST = "cost";
        UPGRADE_ID = "upgrade_id";
        STAT = "stat";
        PROCESS_CODE = "process_code";
        DC_CODE = "dc_code";
        DC_NAME = "dc_name";
        LICENSE_START_DATE = "start_date";
        LICENSE_EXPIRE_DATE = "expire_date";
        SOFTWARE_NUMBER = "software_number";
        LICENSE_TYPE = "license_type";
    }

    public static String tenantSetReport(long envId, Long[] dcIds) {
        // Resolves the data centers first so that the overload below can work from tenant ids.
        DynamicObjectCollection dcs = DataCenterService.get(Arrays.asList(dcIds));
        // distinct keeps one entry per tenant when several data centers share it; for example,
        // data centers of tenants 7, 7 and 9 give [7, 9].
        List<Long> tenantIds = dcs.stream().map(dc -> dc.getLong("tenantid")).distinct().collect(Collectors.toList());
        return tenantSetReport(envId, tenantIds);
    }

    public static String tenantSetReport(long envId, List<Long> tenantIds) {
        JSONArray tenantSets = new JSONArray();
        // Taken once so that every record in this report shares the same ctime in epoch
        // milliseconds.
        long ctime = (new Date()).getTime();
        try {
            String envNumber = EnvironmentService.getEnvNumber(envId);
            // The environment type is looked up by environment number and is combined with each
            // tenant type below.
            String envType = EnvironmentService.getEnvType(envNumber);
            // Ids with no matching mc_tenants row produce no record.
            DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,name,billno,licensesource,prodinstcode", new QFilter[]{
                    new QFilter("id", "in", tenantIds)
            });
            for (DynamicObject tenant : tenants) {
                JSONObject tenantSet = new JSONObject();
                tenantSet.put(ENV_ID, String.valueOf(envId));
                tenantSet.put(EVENT_NAME, "tenant_set");
                tenantSet.put(CTIME, ctime);
                tenantSet.put(TENANT_ID, tenant.getString("id"));
                tenantSet.put(INSTANCE_CODE, tenant.getString("prodinstcode"));
                JSONObject data = new JSONObject();
                data.put(TENANT_NAME, tenant.getString("name"));
                data.put(TENANT_NUM, tenant.getString("billno"));
                LicenseSource licenseSource = LicenseSource.get(tenant.getString("licensesource"));
                String tenantType = TenantType.getValue(licenseSource);
                // The tenant type is reported as "<envType>-<tenantType>", with the second part
                // derived from the tenant's license source.
                data.put(TENANT_TYPE, envType + "-" + tenantType);
                tenantSet.put("var", data);
                tenantSets.add(tenantSet);
            }
        } catch (Exception e) {
            LOGGER.error("tenant_set data report failed", e);
            return null;
        }
        return tenantSets.toJSONString();
    }

    public static String dcSetReport(Long[] dcIds) {
        JSONArray dcSets = new JSONArray();
        long ctime = (new Date()).getTime();
        try {
            DynamicObjectCollection datacenters = QueryServiceHelper.query("mc_datacenter_entity", "name,id,number,tenantid", new QFilter[]{
                    new QFilter("id", "in", dcIds)
            });
            for (DynamicObject datacenter : datacenters) {
                JSONObject dcSet = new JSONObject();
                dcSet.put(EVENT_NAME, "dc_set");
                dcSet.put(CTIME, ctime);
                // dc_id is written as a number here, while tenant_id is written as a string.
                dcSet.put(DCID, datacenter.getLong("id"));
                dcSet.put(TENANT_ID, datacenter.getString("tenantid"));
                JSONObject data = new JSONObject();
                data.put(DC_NAME, datacenter.getString("name"));
                data.put(DC_CODE, datacenter.getString("number"));
                dcSet.put("var", data);
                dcSets.add(dcSet);
            }
        } catch (Exception e) {
            LOGGER.error("dc_set data report failed", e);
            return null;
        }
        return dcSets.toJSONString();
    }

    /**
     * Builds a single license_active record for one tenant, holding one var entry per license.
     */
    public static String licenseActiceReport(List<Long> tenantIds, List<License> licenses) {
        JSONArray licenseActice = new JSONArray();
        JSONObject object = new JSONObject();
        object.put(EVENT_NAME, "license_active");
        // Dates in this report are day-only "yyyy-MM-dd" strings, unlike the millisecond ctime
        // used by the other reports.
        String time = DateUtils.formatDate(new Date(), "yyyy-MM-dd");
        object.put(TIME, time);
        JSONArray vars = new JSONArray();
        try {
            // TenantService.get returns one tenant for the whole id list, and that tenant's id and
            // signature go into every entry.
            DynamicObject tenant = TenantService.get(new QFilter("id", "in", tenantIds));
            object.put(TENANT_ID, tenant.getString("id"));
            for (License license : licenses) {
                JSONObject data = new JSONObject();
                data.put(LICENSE_START_DATE, DateUtils.formatDate(license.getCreateDate(), "yyyy-MM-dd"));
                data.put(LICENSE_EXPIRE_DATE, DateUtils.formatDate(license.getExpireDate(), "yyyy-MM-dd"));
                // software_number takes the tenant's signature field, so it is the same for each
                // license.
                data.put(SOFTWARE_NUMBER, tenant.getString("signature"));
                data.put(LICENSE_TYPE, LicenseType.getValue4DataOne(license.getType()));
                vars.add(data);
            }
            // With an empty license list, the record is still emitted with an empty var array.
            object.put("var", vars);
            licenseActice.add(object);
        } catch (Exception e) {
            LOGGER.error("license_active data report failed:", e);
            return null;
        }
        return licenseActice.toJSONString();
    }

    /**
     * Returns true only when the list is non-empty and none of the listed tenants has
     * joinimprovement equal to '0'; an empty list returns false without a query.
     */
    public static boolean isReport(List<Long> tenantIds) {
        if (tenantIds.isEmpty()) {
            return false;
        }
        return !QueryServiceHelper.exists("mc_tenants", new QFilter[]{
                new QFilter("id", "in", tenantIds),
                new QFilter("joinimprovement", "=", '0')
        });
    }
}
