/*
 * Reads and writes tenant-scoped license-file rows in t_mc_license_file_entity. save takes a
 * License and picks the row key: this is the first child's id when there are children, otherwise
 * the license's own id. It reuses the row that get finds by tenant, key and content tag, fills the
 * fields and saves, returning the row id. The query helpers serve paged listing, counting, loading
 * by product codes or ids, and recovery. getSoftwareNameByProductCode parses the stored content
 * through LicenseService to reach a product id, then looks up a name in the request language,
 * falling back to the stored software name.
 */
package kd.bos.mc.service;

import com.kd.tenant.license.License;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.LicenseFileEntity;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 许可文件服务
 */
public class LicenseFileService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseFileService.class);

    /**
     * Loads every row matching the tenant and number, then returns the first whose content_tag
     * equals source, or null if none does; source must be non-null because equals is called on it.
     */
    public static DynamicObject get(long tenantId, String sn, String source) {
        DynamicObject[] files = BusinessDataServiceHelper.load("t_mc_license_file_entity",
                EntityUtils.getAllFieldStr(LicenseFileEntity.class),
                new QFilter[] {
                        new QFilter("tenantid", "=", tenantId),
                        new QFilter("number", "=", sn)
                }
        );
        for (DynamicObject file : files) {
            String contentTag = file.getString("content_tag");
            if (source.equals(contentTag)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Without a product code the filter is by tenant only, so queryOne may return any row of that
     * tenant. Returns an empty string when no row matches, and the stored software name when
     * parsing or lookup throws.
     */
    static String getSoftwareNameByProductCode(String productCode, long tenantId) {

        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("tenantid", "=", tenantId));
        if(StringUtils.isNotEmpty(productCode)) {
            qFilters.add(new QFilter("productinstanceid", "=", productCode));
        }

        DynamicObject data = QueryServiceHelper.queryOne("t_mc_license_file_entity",
                "number,softwarename,content", qFilters.toArray(new QFilter[0]));
        if(Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }

        Map<String, Object> content = new HashMap<>();
        content.put("sn", data.getString("number"));
        content.put("content", data.getString("content"));
        String softwareName = data.getString("softwarename");

        try {
            // LicenseService.getLicenseFile receives the row's number under key sn and its content
            // under key content; any exception here or in the name lookup is logged as a warning
            // and the stored name is returned.
            License license = LicenseService.getLicenseFile(content);
            String productid = license.getProductID();
            return getLangSoftwateNameByProductId(productid, softwareName);
        } catch (Exception e) {
            LOGGER.warn("getLangSoftwateNameByProductId failed.", e);
        }

        return softwareName;
    }

    /**
     * Joins t_lic_prod to its t_lic_prod_l rows whose locale id equals the current request
     * language's enum name, and takes the first row's name. defaultValue is returned when
     * productId is null, when no product row exists, or when the left join found no localized row
     * and name is null.
     */
    private static String getLangSoftwateNameByProductId(final String productId, String defaultValue) {
        if (Objects.isNull(productId)) {
            return defaultValue;
        }

        final String query = "select tlpl.fname as name from t_lic_prod tlp left join t_lic_prod_l tlpl on tlp.FID = tlpl.FID and tlpl.FLOCALEID = ? " +
                "where tlp.fproductid = ?;";

        final String langName = RequestContext.get().getLang().name();
        try (DataSet ds = DB.queryDataSet("getLangSoftwateNameByProductId", DBRoute.base, query, new Object[]{langName, productId})) {
            if (ds.hasNext()) {
                Row next = ds.next();
                return Optional.ofNullable(next.getString("name")).orElse(defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * productCodes feeds an "in" filter; rows come newest import first.
     */
    public static DynamicObjectCollection getByProductCodes(long tenantId, Set<String> productCodes) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("tenantid", "=", tenantId));
        filters.add(new QFilter("productinstanceid", "in", productCodes));
        return QueryServiceHelper.query("t_mc_license_file_entity",
                EntityUtils.getAllFieldStr(LicenseFileEntity.class), filters.toArray(new QFilter[0]),
                "importdate desc");
    }

    /**
     * Paged list query where status is exposed as licensesource and the constant '1' as
     * billingtype. The DataSet is closed by try-with-resources after it has been copied into a
     * plain collection.
     */
    public static DynamicObjectCollection get4Display(List<QFilter> qFilters, String orderByExpr, int start, int limit) {

        ORM orm = ORM.create();
        String fields = "id,softwarename,number,productversion,importdate,createtime,modifytime,status as licensesource,groups, '1' as billingtype";
        try (DataSet rows = orm.queryDataSet("QueryServiceHelper." + "t_mc_license_file_entity",
                "t_mc_license_file_entity",
                fields,
                qFilters.toArray(new QFilter[0]),
                orderByExpr,
                start,
                limit)
        ) {
            return orm.toPlainDynamicObjectCollection(rows);
        }
    }

    /**
     * Counts by loading the id of every matching row and taking the size, so the cost grows with
     * the number of matches.
     */
    public static int get4Count(List<QFilter> qFilters) {
        DynamicObjectCollection data = QueryServiceHelper.query("t_mc_license_file_entity",
                "id",
                qFilters.toArray(new QFilter[0]));
        return data.size();
    }

    /**
     * Returns all fields for the given ids, newest import first.
     */
    public static DynamicObjectCollection get4Cosmic(Collection<String> fileIds) {
        return QueryServiceHelper.query("t_mc_license_file_entity", EntityUtils.getAllFieldStr(LicenseFileEntity.class),
                new QFilter[] { new QFilter("id", "in", fileIds)},
                "importdate desc");
    }

    /**
     * Returns status, content, content_tag and number for one id, or null when no row matches.
     */
    public static DynamicObject get4Recover(String licenseFileId) {
        return QueryServiceHelper.queryOne("t_mc_license_file_entity",
                "status,content,content_tag,number",
                new QFilter[] { new QFilter("id", "=", licenseFileId)});
    }

    /**
     * Example: a parent with id P and children C1, C2 is stored under number C1. Because the row
     * is matched by tenant, number and source, re-importing the same license updates its row
     * instead of inserting a new one.
     */
    public static String save(License file, Tenant tenant) {
        long tenantId = tenant.getId();
        long now = System.currentTimeMillis();

        String id = file.getId();
        List<License> children = file.getChildren();
        if (!children.isEmpty()) {
            id = children.get(0).getId();
        }
        String source = file.getSource();
        DynamicObject data = get(tenantId, id, source);
        if (null == data) {
            data = BusinessDataServiceHelper.newDynamicObject("t_mc_license_file_entity");
        }

        data.set("number", id);
        data.set("name", StringUtils.getEmpty());
        data.set("tenantid", tenantId);
        data.set("productinstanceid", file.getProductInstanceID());
        data.set("productversion", file.getProductVersion());
        data.set("softwarename", file.getSoftwareName());
        // importdate is reset to the current time on every save, updates included, so it marks the
        // latest import. createtime comes from the license's create date.
        data.set("importdate", now);
        data.set("createtime", file.getCreateDate());
        // 授权的服务期限
        Date expireDate = DateUtils.getDateWithoutMs(file.getExpireDate());
        // modifytime holds the expiry returned by DateUtils.getDateWithoutMs; when that is null
        // the field keeps its prior or default value.
        if(Objects.nonNull(expireDate)) {
            data.set("modifytime", expireDate.getTime());
        }
        data.set("enable", "1");
        // The tenant's license source value is stored as status, which get4Display returns as
        // licensesource.
        data.set("status", tenant.getLicenseSource().getValue());
        data.set("content_tag", source);
        data.set("content", file.getContent());
        data.set("groups", getGroups(file));
        SaveServiceHelper.save(new DynamicObject[] { data });
        // The id is read after saving, so a newly created row's id is returned.
        return data.getString("id");
    }

    /**
     * Builds one localized line per child that has module details, holding the product name and
     * the detail count, and joins the lines with newlines. Example: children A with 3 details and
     * B with none yield a single line for A with count 3; no qualifying child yields an empty
     * string.
     */
    private static String getGroups(License file) {
        List<String> products = new LinkedList<>();
        for (License lic : file.getChildren()) {
            List details = lic.getModuleDetails();
            if (details.isEmpty()) {
                continue;
            }
            String productName = LicenseService.getProductName(lic.getSoftwareName());
            products.add(String.format(ResManager.loadKDString("%1$s（分组数：%2$s）", "LicenseFileService_0",
                    "bos-mc-core", new Object[0]), productName, details.size()));
        }
        return String.join("\n", products);
    }
}
