/*
 * Builds Invocation objects that carry an environment's service URL plus tenant and data center
 * identity, by querying the environment, tenant and data center tables under one algo key. Each
 * public factory runs a query, turns rows into Invocations through build, and closes the DataSet
 * with try-with-resources. When blue-green deployment is requested and enabled on a data center's
 * environment, the URL and the environment number and name come from the linked green environment
 * via compose, while tenant and data center fields still come from the data center query.
 * Otherwise, or when the green lookup yields nothing, the plain data center query is used.
 */
package kd.bos.mc.core.api;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.core.api.model.Invocation;

/**
 * MService接口调用 invocation 工厂
 */
public class InvocationFactory {

    // 通过环境 id 创建集合
    public static List<Invocation> createByEnvironmentId(long envId) {
        // One Invocation per enabled data center under the environment, in query order; an unknown
        // environment or one with no matching data centers gives an empty list.
        List<Invocation> res = new LinkedList<>();
        try (DataSet dataSet = queryByEnvironmentId(envId)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                res.add(build(next));
            }
        }
        return res;
    }

    // 根据数据中心 ID 创建实例
    public static Invocation createByDataCenterId(long dataCenterId) {
        return createByDataCenterId(dataCenterId, false);
    }

    // 根据数据中心 ID 创建实例，根据开关及是否蓝绿选择源
    public static Invocation createByDataCenterId(long dataCenterId, boolean withBlueGreenDeploy) {
        // Blue-green is considered only when the caller asks and the environment's flag is set; if
        // either is false, control goes straight to the plain query below.
        if (withBlueGreenDeploy && isEnableBlueGreenDeploy(dataCenterId)) {
            // queryGreenEnvironment can return null; try-with-resources skips closing a null
            // resource, and the nonNull check below guards its use.
            try (DataSet green = queryGreenEnvironment(dataCenterId);
                 DataSet source = queryByDataCenterId(dataCenterId)) {
                // 蓝绿部署时从绿环境获取服务地址，取不到时走默认查询
                if (Objects.nonNull(green) && green.hasNext()) {
                    Row env = green.next();
                    // If the green environment row exists but the data center row does not,
                    // control falls through to the plain query, which then returns null.
                    if (source.hasNext()) return compose(env, source.next());
                }
            }
        }

        try (DataSet source = queryByDataCenterId(dataCenterId)) {
            // Null when the data center is missing, disabled, or lacks zh_CN name rows, since the
            // WHERE clause filters on fenable and both locale ids.
            if (!source.hasNext()) return null;
            Row next = source.next();
            return build(next);
        }
    }

    // 判断是否开启蓝绿部署
    private static boolean isEnableBlueGreenDeploy(long dataCenterId) {
        String sql = "select env.fbgcluster as is_blue_green from t_mc_environment env join t_mc_tenants tenant on tenant.fclusterid = env.fid join t_mc_datacenter center on center.ftenantid = tenant.fid where center.fid = ?;";
        try (DataSet dataSet = DB.queryDataSet(algoKey(), DBRoute.base, sql, new Object[]{dataCenterId})) {
            // 集合为空不需要判断了
            if (!dataSet.hasNext()) return false;
            Row next = dataSet.next();
            if (next == null) return false;
            // Reads the environment's fbgcluster column as a boolean; a data center with no
            // matching row gives false above.
            return next.getBoolean("is_blue_green");
        }
    }

    private static Invocation compose(Row env, Row row) {
        // Environment fields come from env, the green environment row, while the tenant alias,
        // names and center id come from row, the data center row.
        String mserviceUrl = ServiceURLFormatter.format(env.getString("mservice_url"));

        return Invocation.newBuilder(mserviceUrl, row.getString("tenantAlias"), row.getLong("center_id"))
                .clusterName(env.getString("env_name"))
                .clusterNumber(env.getString("env_number"))
                .tenantName(row.getString("tenant_name"))
                .dataCenterName(row.getString("center_name"))
                .dataCenterNumber(row.getString("center_number"))
                .build();
    }

    private static Invocation build(Row row) {
        String mserviceUrl = ServiceURLFormatter.format(row.getString("mservice_url"));

        return Invocation.newBuilder(mserviceUrl, row.getString("tenantAlias"), row.getLong("center_id"))
                .clusterName(row.getString("env_name"))
                .clusterNumber(row.getString("env_number"))
                .tenantName(row.getString("tenant_name"))
                .dataCenterName(row.getString("center_name"))
                .dataCenterNumber(row.getString("center_number"))
                .build();
    }

    private static DataSet queryGreenEnvironment(long dataCenterId) {
        String sql = "select env.fid as env_id, env.fbgcluster as is_blue_green, env.fgreencluster as green_id from t_mc_environment env join t_mc_tenants tenant on tenant.fclusterid = env.fid join t_mc_datacenter center on center.ftenantid = tenant.fid where center.fid = ?;";

        Long greenId = null;
        try (DataSet ds = DB.queryDataSet(algoKey(), DBRoute.base, sql, new Object[]{dataCenterId})) {
            if (ds.hasNext()) {
                Row next = ds.next();
                // A null green_id leaves greenId null and the method returns null, which makes the
                // caller fall back to the plain query.
                greenId = next.getLong("green_id");
            }
        }
        if (Objects.nonNull(greenId)) {
            return getEnv(greenId);
        }
        return null;
    }

    private static DataSet getEnv(long envId) {
        // The locale condition in WHERE also drops environments without a zh_CN name row, despite
        // the left join.
        String sql = "select env.fserviceurl as mservice_url, env.fnumber as env_number, env_l.fname as env_name from t_mc_environment env left join t_mc_environment_l env_l on env.fid = env_l.FID where env.fid = ? and env_l.FLocaleID = 'zh_CN';";

        return DB.queryDataSet(algoKey(), DBRoute.base, sql, new Object[]{envId});
    }

    private static DataSet queryByEnvironmentId(long envId) {
        String sql = "select env.fserviceurl as mservice_url, env.fnumber as env_number, env_l.fname as env_name, tenant.fnumber as tenantAlias, tenant.fname as tenant_name, center.fnumber as center_number, center_l.fname as center_name, center.fid as center_id from t_mc_environment env join t_mc_tenants tenant on env.fid = tenant.fclusterid join t_mc_datacenter center on tenant.fid = center.ftenantid left join t_mc_environment_l env_l on env.fid = env_l.fid left join t_mc_datacenter_l center_l on center.fid = center_l.fid where center.fenable = '1' and center_l.FLocaleID = 'zh_CN' and env_l.FLocaleID = 'zh_CN' and env.fid = ?;";

        return DB.queryDataSet(algoKey(), DBRoute.base, sql, new Object[]{envId});
    }

    private static DataSet queryByDataCenterId(long dateCenterId) {
        String sql = "select env.fserviceurl as mservice_url, env.fnumber as env_number, env_l.fname as env_name, tenant.fnumber as tenantAlias, tenant.fname as tenant_name, center.fnumber as center_number, center_l.fname as center_name, center.fid as center_id from t_mc_environment env join t_mc_tenants tenant on env.fid = tenant.fclusterid join t_mc_datacenter center on tenant.fid = center.ftenantid left join t_mc_environment_l env_l on env.fid = env_l.fid left join t_mc_datacenter_l center_l on center.fid = center_l.fid where center.fenable = '1' and center_l.FLocaleID = 'zh_CN' and env_l.FLocaleID = 'zh_CN' and center.fid = ?;";
        return DB.queryDataSet(algoKey(), DBRoute.base, sql, new Object[]{dateCenterId});
    }

    /**
     * 获取 algoKey
     * @return algoKey
     */
    private static String algoKey() {
        // Every query in this class shares the fully qualified class name as its algo key.
        return InvocationFactory.class.getName();
    }
}
