/*
 * Static helpers that read, write and delete tenant records of the mc_tenants entity through the
 * platform ORM and service helpers; two methods query the tenant table with SQL instead. Lookups
 * by id or by billno return a raw DynamicObject, a single value, or a Tenant built by getTenant,
 * which also fills in its languages through LanguageService. Writes go through updateTenant, which
 * inserts or overwrites, and update, which copies only the fields that are set; both rebuild the
 * languageentry rows through setLanguageEntry. The only shared state is the static field list used
 * for the audit log. deleteTenantById removes a tenant's data center rows and then the tenant, all
 * inside one new transaction.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.env.version.TenantInfo;
import kd.bos.mc.data.DataApiService;
import kd.bos.mc.entity.TenantEntity;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class TenantService {
    private static final Logger LOGGER = LoggerBuilder.getLogger(TenantService.class);

    /**
     * Fields the audit log records when a tenant is deleted; child-entry fields of languageentry
     * and entryentity1 are given as dotted paths.
     */
    private static final String[] monitorFields = {"billno", "name", "domainname", "timezone", "language",
            "licensesource", "joinimprovement", "synchronized", "signature", "prodinstcode", "cluster", "licensenum",
            "datacenternum", "languageentry.langnumber", "languageentry.langname", "languageentry.langid", "languageentry.isdefault",
            "entryentity1.key", "entryentity1.value_tag"};

    /**
     * Checks whether another tenant already uses this billno. An existId of 0 marks a new record,
     * so no row is excluded; otherwise that record is ignored, so an existing tenant saved under
     * its own number is not a clash. Example: number "T1" with existId 5 is true only if a tenant
     * other than id 5 has billno "T1". existId must not be null, because it is unboxed for the
     * comparison.
     */
    public static boolean isExistNumber(String number, Long existId) {
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billno", "=", number));
        if (existId != 0L)
            qFilters.add(new QFilter("id", "!=", existId));
        return ORM.create().exists("mc_tenants", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Returns the billno, or the empty string when no tenant has this id.
     */
    public static String getNumber(long tenantId) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id,billno", new QFilter[]{new QFilter("id", "=", Long.valueOf(tenantId))});
        if (Objects.isNull(data))
            return StringUtils.getEmpty();
        return data.getString("billno");
    }

    /**
     * Returns null when no tenant has this id; the same holds for getTenantByTenantNumber with the
     * billno.
     */
    public static Tenant getTenantByTenantID(Long tenantId) {
        return getTenant(new QFilter("id", "=", tenantId));
    }

    public static Tenant getTenantByTenantNumber(String tenantNumber) {
        return getTenant(new QFilter("billno", "=", tenantNumber));
    }

    /**
     * Loads the full record through get and copies it field by field into a Tenant, or returns
     * null when nothing matches. The time zone becomes its id, or 0 when unset, and languages are
     * completed by getLanguageList. licenseexpire and modifytime are not copied here.
     */
    private static Tenant getTenant(QFilter qFilter) {
        DynamicObject data = get(qFilter);
        if (Objects.isNull(data))
            return null;
        Tenant tenant = new Tenant();
        tenant.setId(data.getLong("id"));
        tenant.setBillNo(data.getString("billno"));
        tenant.setCluster(data.getDynamicObject("cluster"));
        tenant.setName(data.getString("name"));
        tenant.setDomainName(data.getString("domainname"));
        tenant.setLanguage(getLanguageList(data.getDynamicObjectCollection("languageentry")));
        tenant.setProdnstCode(data.getString("prodinstcode"));
        tenant.setSignature(data.getString("signature"));
        tenant.setTimeZone(getTimeZoneId(data.getDynamicObject("timezone")));
        tenant.setLicenseNum(data.getInt("licensenum"));
        tenant.setDatacenterNum(data.getInt("datacenternum"));
        tenant.setCreateDate(data.getDate("createtime"));
        tenant.setSynchronized(data.getBoolean("synchronized"));
        tenant.setJoinImprovement(data.getBoolean("joinimprovement"));
        tenant.setNewLicense(data.getBoolean("newlicense"));
        tenant.setLicenseSource(LicenseSource.get(data.getString("licensesource")));
        tenant.setLicenseUrl(data.getString("licenseurl"));
        tenant.setLicenseServer(data.getString("licenseserver"));
        return tenant;
    }

    /**
     * Selects every field listed for TenantEntity, unlike the id-only queries below, and loads it
     * as an entity, so child rows such as languageentry and entryentity1 come back too.
     */
    public static DynamicObject get(QFilter qFilter) {
        return BusinessDataServiceHelper.loadSingle("mc_tenants", EntityUtils.getAllFieldStr(TenantEntity.class), new QFilter[]{qFilter});
    }

    /**
     * Returns 0 when no tenant matches the filter, so callers test for 0 rather than for null.
     */
    public static long getId(QFilter qFilter) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[]{qFilter});
        if (Objects.isNull(data))
            return 0L;
        return data.getLong("id");
    }

    /**
     * Same as getId with a billno filter; returns 0 when the number is unknown.
     */
    public static long getTenantIdByNumber(String number) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[]{new QFilter("billno", "=", number)});
        if (Objects.isNull(data))
            return 0L;
        return data.getLong("id");
    }

    /**
     * A tenant without a time zone reference maps to 0, the value update treats as "not set".
     */
    private static long getTimeZoneId(DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject))
            return 0L;
        return dynamicObject.getLong("id");
    }

    /**
     * Builds the language list in two passes: first it takes id and default flag from each entry
     * row, then it runs one batch lookup by all ids to fill description, name and number. A row
     * whose id the lookup does not return keeps only its id and default flag. A null collection
     * gives an empty list.
     */
    private static List<Language> getLanguageList(DynamicObjectCollection list) {
        if (Objects.isNull(list))
            return new ArrayList<Language>();
        List<Language> returnList = new ArrayList<Language>(list.size());
        List<Long> idList = new ArrayList<Long>(list.size());
        for (DynamicObject languageObject : list) {
            Language language = new Language();
            language.setId(languageObject.getLong("langid"));
            language.setDefault(languageObject.getBoolean("isdefault"));
            idList.add(Long.valueOf(languageObject.getLong("langid")));
            returnList.add(language);
        }
        // One query for all ids instead of one per row; the nested loop below then matches results
        // back by id.
        List<Language> tempLangList = LanguageService.getLangageListByIds(idList);
        for (Language returnLang : returnList) {
            for (Language tempLang : tempLangList) {
                if (returnLang.getId() == tempLang.getId()) {
                    returnLang.setDescription(tempLang.getDescription());
                    returnLang.setName(tempLang.getName());
                    returnLang.setNumber(tempLang.getNumber());
                }
            }
        }
        return returnList;
    }

    /**
     * Writes every field of the tenant onto the record with the same billno, and creates a new
     * record when none exists, so it works as insert-or-overwrite. Unlike update, null or empty
     * values are written as they are. Language rows are only replaced when the list is non-empty,
     * because setLanguageEntry checks for that.
     */
    public static void updateTenant(Tenant tenant) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants", EntityUtils.getAllFieldStr(TenantEntity.class), new QFilter[]{new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        }
        data.set("billno", tenant.getBillNo());
        data.set("name", tenant.getName());
        data.set("domainname", tenant.getDomainName());
        data.set("cluster", tenant.getCluster());
        data.set("prodinstcode", tenant.getProdnstCode());
        data.set("signature", tenant.getSignature());
        // The stored time zone is a reference, so the id is turned into its object by
        // TimeZoneService.
        data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));
        data.set("datacenternum", Integer.valueOf(tenant.getDatacenterNum()));
        data.set("licensenum", Integer.valueOf(tenant.getLicenseNum()));
        data.set("licenseexpire", tenant.getExpireDate());
        data.set("newlicense", Boolean.valueOf(tenant.isNewLicense()));
        data.set("modifytime", tenant.getModifyDate());
        data.set("createtime", tenant.getCreateDate());
        // The "language" field is set from getLanguageID, separately from the languageentry rows
        // written next.
        data.set("language", tenant.getLanguageID());
        setLanguageEntry(data, tenant.getLanguage());
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * Partial update keyed by billno. A field is copied only when the tenant has it set: a
     * non-empty string, a non-null cluster, a time zone other than 0, or a non-empty language
     * list. modifytime is always overwritten. It returns false, without saving, when the tenant is
     * null or no record has its billno, and it never creates a record. Example: a Tenant with only
     * billno "T1" and name "A" changes just name and modifytime.
     */
    public static boolean update(Tenant tenant) {
        if (Objects.isNull(tenant))
            return false;
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants", EntityUtils.getAllFieldStr(TenantEntity.class), new QFilter[]{new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data))
            return false;
        if (StringUtils.isNotEmpty(tenant.getName()))
            data.set("name", tenant.getName());
        if (StringUtils.isNotEmpty(tenant.getDomainName()))
            data.set("domainname", tenant.getDomainName());
        if (tenant.getCluster() != null)
            data.set("cluster", tenant.getCluster());
        if (StringUtils.isNotEmpty(tenant.getProdnstCode())) {
            data.set("prodinstcode", tenant.getProdnstCode());
        }
        if (0 != tenant.getTimeZone()) {
            data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));
        }
        if (null != tenant.getLanguage() && tenant.getLanguage().size() > 0) {
            setLanguageEntry(data, tenant.getLanguage());
        }
        data.set("modifytime", tenant.getModifyDate());
        SaveServiceHelper.update(data);
        return true;
    }

    /**
     * Replaces all languageentry rows with one row per language, with seq starting at 0 in list
     * order; [zh, en] gives seq 0 and 1. A null or empty list leaves the existing rows untouched.
     */
    private static void setLanguageEntry(DynamicObject data, List<Language> languages) {
        if (languages != null && languages.size() > 0) {
            DynamicObjectCollection coll = data.getDynamicObjectCollection("languageentry");
            // Clearing first keeps the old rows from staying next to the new ones.
            coll.clear();
            long seq = 0L;
            for (Language language : languages) {
                DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
                entryObj.set("langnumber", language.getNumber());
                entryObj.set("langname", language.getName());
                entryObj.set("langid", Long.valueOf(language.getId()));
                entryObj.set("isdefault", Boolean.valueOf(language.isDefault()));
                entryObj.set("seq", Long.valueOf(seq));
                coll.add(entryObj);
                seq++;
            }
        }
    }

    /**
     * Sends the tenant to DataApiService only when it joined the improvement plan and is not yet
     * synchronized. It then marks and saves synchronized=true so later calls skip it. Both flags
     * are read from the passed object, not reloaded from the database. If sendTenant throws, the
     * flag is neither set nor saved.
     */
    public static void send2DataOne(Tenant tenant) {
        boolean joinImprovement = tenant.isJoinImprovement();
        boolean isSynchronized = tenant.isSynchronized();
        LOGGER.info(String.format(ResManager.loadKDString("参与产品改进计划：joinimprovement=%1$s,synchronized=%2$s", "TenantService_6", "bos-mc-core", new Object[0]), new Object[]{Boolean.valueOf(joinImprovement), Boolean.valueOf(isSynchronized)}));
        if (joinImprovement && !isSynchronized) {
            DataApiService.sendTenant(tenant);
            tenant.setSynchronized(true);
            updateSynchronized(tenant);
        }
    }

    /**
     * Loads only the synchronized field by billno and stores it as "1" or "0"; returns quietly
     * when no record has that billno.
     */
    public static void updateSynchronized(Tenant tenant) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants", "synchronized", new QFilter[]{new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data))
            return;
        data.set("synchronized", tenant.isSynchronized() ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    /**
     * Deletes a tenant with its data center data; a null id does nothing. Rows keyed by
     * datacenterid go first, then the data center rows, then the audit log of the tenant, then the
     * tenant row. On any exception the transaction is marked for rollback, the stack trace is
     * logged, a failure log entry is written, and the exception is rethrown.
     */
    public static void deleteTenantById(Long tenantId) {
        if (Objects.isNull(tenantId))
            return;
        // requiresNew runs the deletes in their own transaction, so they commit or roll back apart
        // from any transaction the caller has open.
        TXHandle h = TX.requiresNew();
        // e and the outer try/finally work like try-with-resources: the handle is always closed,
        // and a failure while closing after an error is attached to that error as suppressed.
        Throwable e = null;
        try {
            try {
                List<Long> dcIds = DataCenterService.getDataCenterIds(tenantId);
                if (!dcIds.isEmpty()) {
                    DeleteServiceHelper.delete("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_yzjcompany_entity", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_datacenter_versions", new QFilter[]{new QFilter("datacenterid", "in", dcIds)});
                    DeleteServiceHelper.delete("mc_datacenter_entity", new QFilter[]{new QFilter("id", "in", dcIds)});
                }
                // Loaded before the delete so the audit log can still record its field values.
                DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
                MCAduitLog.delOp(new DynamicObject[]{tenant}, monitorFields);
                DeleteServiceHelper.delete("mc_tenants", new QFilter[]{new QFilter("id", "=", tenantId)});

                Tools.addLog("mc_tenants", ResManager.loadKDString("删除租户", "TenantService_0", "bos-mc-core", new Object[0]), String.format(ResManager.loadKDString("删除租户%s成功", "TenantService_1", "bos-mc-core", new Object[0]), new Object[]{tenantId}));
            } catch (Exception e1) {
                // Rollback is marked before the handle is closed in finally, so closing undoes the
                // deletes already run.
                h.markRollback();
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e1));
                Tools.addLog("mc_tenants", ResManager.loadKDString("删除租户", "TenantService_0", "bos-mc-core", new Object[0]), String.format(ResManager.loadKDString("删除租户%s失败", "TenantService_2", "bos-mc-core", new Object[0]), new Object[]{tenantId}));
                throw e1;
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (h != null)
                if (e != null) {
                    try {
                        h.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    h.close();
                }
        }
    }

    /**
     * Convenience overload for a single cluster.
     */
    public static List<Long> getTenantIds(Long clusterId) {
        return getTenantIds(new Long[]{clusterId});
    }

    /**
     * Ids of tenants whose cluster is any of the given ones; empty list when none match.
     */
    public static List<Long> getTenantIds(Long[] clusterIds) {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id", new QFilter[]{new QFilter("cluster", "in", clusterIds)});
        return col.stream().map(o -> Long.valueOf(o.getLong("id"))).collect(Collectors.toList());
    }

    /**
     * Maps tenant id to billno for one cluster; an empty result gives an empty map.
     */
    public static Map<Long, String> getTenantNum(Long clusterId) {
        Map<Long, String> res = new HashMap<Long, String>();
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id,billno", new QFilter[]{new QFilter("cluster", "=", clusterId)});
        if (!col.isEmpty()) {
            col.forEach(obj -> {
                String s = res.put(Long.valueOf(obj.getLong("id")), obj.getString("billno"));
            });
        }
        return res;
    }

    /**
     * Reads billno through the cache-backed loader and picks the entry stored under tenantId
     * itself.
     */
    public static String getTenantNumByTenantId(Long tenantId) {
        Map<Object, DynamicObject> obj = BusinessDataServiceHelper.loadFromCache("mc_tenants", "billno", new QFilter[]{new QFilter("id", "=", tenantId)});
        return obj.get(tenantId).getString("billno");
    }

    /**
     * Returns id, billno, name and cluster for the given ids from the cache-backed loader, ordered
     * by cluster descending.
     */
    public static Map<Object, DynamicObject> getTenantName(List<Long> tenantIds) {
        String selectFields = "id,billno,name,cluster";
        String orderByExpr = "cluster desc ";

        return BusinessDataServiceHelper.loadFromCache("mc_tenants", selectFields, new QFilter[]{new QFilter("id", "in", tenantIds)}, orderByExpr);
    }

    /**
     * Only the names, in query order, with no link back to the ids.
     */
    public static List<String> _getTenantName(List<Long> tenantIds) {
        String selectFields = "name";

        return QueryServiceHelper.query("mc_tenants", selectFields, new QFilter[]{new QFilter("id", "in", tenantIds)}).stream().map(o -> o.getString("name")).collect(Collectors.toList());
    }

    /**
     * The row comes straight from queryOne, which the other methods here treat as possibly null
     * when the billno is unknown.
     */
    public static DynamicObject getIdAndClusterId(String number) {
        return QueryServiceHelper.queryOne("mc_tenants", "id,cluster", new QFilter[]{new QFilter("billno", "=", number)});
    }

    /**
     * Returns the cluster id, or null when no tenant has this id.
     */
    public static Long getClusterId(long tenantId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_tenants", "id,cluster", new QFilter[]{new QFilter("id", "=", Long.valueOf(tenantId))});
        if (Objects.isNull(obj))
            return null;
        return Long.valueOf(obj.getLong("cluster"));
    }

    /**
     * The argument is matched against billno, not id; returns null when no tenant has that number.
     */
    public static Long getClusterId(String tenantId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_tenants", "id,cluster", new QFilter[]{new QFilter("billno", "=", tenantId)});
        if (Objects.isNull(obj))
            return null;
        return Long.valueOf(obj.getLong("cluster"));
    }

    /**
     * Distinct cluster ids in first-seen order; empty when no tenant matches. Example: tenants in
     * clusters 10, 10 and 20 give [10, 20]. The list's capacity is the tenant count, the most
     * clusters there can be.
     */
    public static List<Long> getClusterIds(List<Long> tenantIds) {
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,cluster", new QFilter[]{new QFilter("id", "in", tenantIds)});
        if (tenants.isEmpty())
            return Collections.emptyList();
        List<Long> clusterIds = new ArrayList<Long>(tenantIds.size());
        for (DynamicObject tenant : tenants) {
            long id = tenant.getLong("cluster");
            if (!clusterIds.contains(Long.valueOf(id)))
                clusterIds.add(Long.valueOf(id));
        }
        return clusterIds;
    }

    /**
     * Returns the key/value rows of entryentity1 for a billno. A missing tenant or collection
     * gives a new empty collection, so callers can iterate without a null check.
     */
    public static DynamicObjectCollection loadTenantConfig(String tenantNum) {
        String selectedFields = "entryentity1.key,entryentity1.value";
        String tenantConfig = "entryentity1";
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_tenants", selectedFields, new QFilter[]{new QFilter("billno", "=", tenantNum)});
        if (Objects.isNull(object) || Objects.isNull(object.getDynamicObjectCollection(tenantConfig)))
            return new DynamicObjectCollection();
        return object.getDynamicObjectCollection(tenantConfig);
    }

    /**
     * Appends the languages whose numbers are not already on the tenant and saves only if
     * something was added. Example: existing [zh_CN] and request [zh_CN, en_US] adds only en_US.
     * The tenant must exist, since the collection is read right after get.
     */
    public static void addLanguage(long tenantId, List<String> langNumbs) {
        DynamicObject tenant = get(new QFilter("id", "=", Long.valueOf(tenantId)));
        DynamicObjectCollection langCollection = tenant.getDynamicObjectCollection("languageentry");
        DynamicObjectType dt = langCollection.getDynamicObjectType();
        List<String> currentLang = langCollection.stream().map(o -> o.getString("langnumber")).collect(Collectors.toList());
        List<String> addLang = langNumbs.stream().filter(l -> !currentLang.contains(l)).collect(Collectors.toList());
        if (!addLang.isEmpty()) {
            DynamicObject[] langData = LanguageService.getIntLanguageByNumbers(addLang);
            // New rows are numbered from the current row count plus one, after the existing
            // entries.
            int seq = currentLang.size() + 1;
            for (DynamicObject langDatum : langData) {
                DynamicObject langEntity = new DynamicObject(dt);
                langEntity.set("langnumber", langDatum.getString("number"));
                langEntity.set("langname", langDatum.getString("name"));
                langEntity.set("langid", langDatum.getString("id"));
                langEntity.set("seq", Integer.valueOf(seq));
                langCollection.add(langEntity);
                seq++;
            }
            tenant.set("languageentry", langCollection);
            SaveServiceHelper.save(new DynamicObject[]{tenant});
        }
    }

    /**
     * Plain SQL on the base route, mapping FNUMBER to FNAME for one cluster. If two rows share a
     * number, the later row wins, and no rows gives an empty map.
     */
    public static Map<String, String> listTenantName(long envId) {
        String sql = "SELECT FNUMBER, FNAME FROM T_MC_TENANTS WHERE FCLUSTERID = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{Long.valueOf(envId)}, resultSet -> {
            Map<String, String> map = new HashMap<String, String>(16);
            while (resultSet.next())
                map.put(resultSet.getString("FNUMBER"), resultSet.getString("FNAME"));
            return map;
        });
    }

    /**
     * Loads only id and openapi for all ids, sets the same flag on each and saves them in one
     * call.
     */
    public static void updateOpenApi(List<Long> ids, boolean openApi) {
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", "id,openapi", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject tenant : tenants) {
            tenant.set("openapi", Boolean.valueOf(openApi));
        }
        SaveServiceHelper.save(tenants);
    }

    /**
     * Reads billno, companyname and creditcode of each tenant in the cluster into a TenantInfo; id
     * is selected but not copied. A null or empty DataSet gives a new empty list. The finally
     * block closes the DataSet on every path, and a failure while closing after an error is added
     * to that error as suppressed.
     */
    public static List<TenantInfo> getTenantEnterpriseInfo(Long clusterId) {
        QFilter filter = new QFilter("cluster", "=", clusterId);
        String selectFields = String.join(",", new CharSequence[]{"id", "billno", "companyname", "creditcode"});
        DataSet data = QueryServiceHelper.queryDataSet("getTenantEnterpriseInfo", "mc_tenants", selectFields, filter
                .toArray(), null);
        Throwable e = null;
        try {
            if (data == null || data.isEmpty())
                return new ArrayList<TenantInfo>();
            List<TenantInfo> info = new ArrayList<TenantInfo>();
            for (Row datum : data) {
                TenantInfo item = new TenantInfo();
                item.setTenantNumber(datum.getString("billno"));
                item.setCustomerName(datum.getString("companyname"));
                item.setIdentificationNumber(datum.getString("creditcode"));
                info.add(item);
            }

            return info;
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (data != null)
                if (e != null) {
                    try {
                        data.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    data.close();
                }
        }
    }

    /**
     * Same result as the cluster variant, but the tenants are found by joining through the given
     * data center ids. distinct keeps a tenant that owns several of the listed data centers to one
     * row; two data center ids of one tenant give a single TenantInfo.
     */
    public static List<TenantInfo> getTenantEnterpriseInfo(List<Long> dcIds) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select distinct t1.fid, t1.fnumber, t1.fcompanyname, t1.fcreditcode from t_mc_tenants t1 ", new Object[0]);
        sql.append("inner join t_mc_datacenter t2 on t2.ftenantid = t1.fid where ", new Object[0]);
        // Builds the IN condition on t2.fid from the data center ids.
        sql.appendIn("t2.fid ", dcIds.toArray());
        DataSet data = DB.queryDataSet("getTenantEnterpriseInfoByDcIds", DBRoute.base, sql);
        Throwable e = null;
        try {
            // Empty result returns early; the finally block below still closes the DataSet.
            if (data == null || data.isEmpty())
                return new ArrayList<TenantInfo>();
            List<TenantInfo> info = new ArrayList<TenantInfo>();
            for (Row datum : data) {
                TenantInfo item = new TenantInfo();
                item.setTenantNumber(datum.getString("fnumber"));
                item.setCustomerName(datum.getString("fcompanyname"));
                item.setIdentificationNumber(datum.getString("fcreditcode"));
                info.add(item);
            }

            return info;
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (data != null)
                if (e != null) {
                    try {
                        data.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    data.close();
                }
        }
    }
}
