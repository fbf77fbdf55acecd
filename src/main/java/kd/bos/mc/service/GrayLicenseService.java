/*
 * Stores gray licenses in the mc_gray_license entity per software code and reads them back.
 * saveLicenses first disables every enabled record of a software code, then saves each child
 * license with enable set to "1", so after a successful call only the children of the latest batch
 * stay enabled. Records are matched by software code plus a hash of the content, so resaving the
 * same content updates the record instead of adding one. The readers return only enabled records,
 * and verify checks raw content for a fixed secretKey value.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseGrayImpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class GrayLicenseService {

    public static License getLicenseByContent(String content) throws Exception {

        // readLicense must run before the License is returned, since callers read its fields next.
        LicenseGrayImpl grayLicense = new LicenseGrayImpl(content);

        grayLicense.readLicense();

        return grayLicense;
    }


    public static void saveLicenses(List<License> licenses, String softwareCode) throws Exception {

        // A new transaction keeps the disable step and all the saves together, so a failure on any
        // child rolls back the disabling too.
        try (TXHandle txHandle = TX.requiresNew()) {

            try {

                disableAll(softwareCode);

                // Only the children of each top-level license are persisted, not the top-level
                // license itself.
                for (License licenseFile : licenses) {

                    for (License lic : licenseFile.getChildren()) {

                        saveMcLicense(lic, softwareCode);
                    }
                }
            } catch (Exception e) {
                txHandle.markRollback();
                // The cause is wrapped after marking rollback, so callers see an Exception whose
                // cause is the original error.
                throw new Exception(e);
            }
        }
    }

    public static void saveMcLicense(License license, String softwareCode) {

        String content = license.getContent();

        // The content's String hash serves as the lookup key, e.g. content "a" gives hashCode 97
        // and key "97", and is also stored as prodinstcode.
        String fileHash = String.valueOf(content.hashCode());

        DynamicObject data = get4Save(softwareCode, fileHash);

        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_gray_license");
        }

        data.set("type", license.getType());
        data.set("activedate", license.getCreateDate());
        data.set("expdate", DateUtils.getDateWithoutMs(license.getExpireDate()));
        data.set("product", license.getSoftwareName());
        data.set("productno", license.getId());
        data.set("softwarecode", softwareCode);
        data.set("producttag", license.getProductTag());
        data.set("enable","1");
        // Requires the license to have a parent with a customer, or this line throws.
        data.set("tid",license.getParent().getCustomer().getTid());

        DynamicObjectCollection featureDetails = data.getDynamicObjectCollection("mc_gray_featuredetail");

        // Clearing first means a reused record ends up with exactly the current license's
        // features, not a mix with old ones.
        featureDetails.clear();

        for (JSONObject info : license.getFeatures()) {
            DynamicObject col = featureDetails.addNew();

            col.set("featurenumber", info.get("number"));
            col.set("featurename", info.get("name"));
            col.set("featurestatus", info.get("status"));
            col.set("featureapplydate", info.getDate("applyDate"));
            col.set("featurestartdate", info.getDate("startDate"));
            col.set("featureenddate", info.getDate("endDate"));
        }

        data.set("prodinstcode", fileHash);

        data.set("content", content);

        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    private static DynamicObject get4Save(String softwareCode, String fileHash) {

        // Only the id is queried, then the full object is loaded so it can be changed and saved
        // back with its feature entries.
        DynamicObject data = QueryServiceHelper.queryOne("mc_gray_license"
                , "id"
                , new QFilter[]{new QFilter("softwarecode", "=", softwareCode)
                        , new QFilter("prodinstcode", "=", fileHash)});

        if (Objects.isNull(data)) {
            return null;
        }

        return BusinessDataServiceHelper.loadSingle(data.get("id"),"mc_gray_license");
    }

    public static DynamicObject[] get4Api(String softwareCode) {

        DynamicObjectCollection pks = QueryServiceHelper.query("mc_gray_license"
                , "id"
                , new QFilter[]{new QFilter("softwarecode", "=", softwareCode),new QFilter("enable", "=", "1")});

        // An empty result returns an empty array and skips the load call.
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }

        Object[] pkIds = pks.stream().map(pk -> pk.getLong("id")).toArray();

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("mc_gray_license");

        return BusinessDataServiceHelper.load(pkIds, type);
    }

    public static boolean exitLicenseBySoftwareCode(String softwareCode) {
        return QueryServiceHelper.exists("mc_gray_license", new QFilter[]{new QFilter("softwarecode", "=", softwareCode),new QFilter("enable", "=", "1")});
    }

    public static void disableAll(String softwareCode) {

        // Only the id and enable fields are loaded, which is enough to flip enable and save. Save
        // is called even when nothing matched.
        DynamicObject[] enabledList = BusinessDataServiceHelper.load("mc_gray_license", "id,enable", new QFilter[]{new QFilter("softwarecode", "=", softwareCode), new QFilter("enable", "=", "1")});

        for(DynamicObject enabled : enabledList){
            enabled.set("enable","0");
        }

        SaveServiceHelper.save(enabledList);

    }

    // false as soon as any entry's content passes the single-content check
    public static boolean verify(List<Map<String, Object>> contents) {

        // An empty list reaches the end and returns true.
        for(Map<String, Object> map : contents) {

            String content = (String) map.get("content");

            if (verify(content)) {
                return false;
            }

        }

        return true;

    }


    public static boolean verify(String content) {

        // Null or empty content returns false.
        if (StringUtils.isEmpty(content)) {
            return false;
        }

        try {
            JSONObject jsonObject = JSON.parseObject(content);

            String secretKey = jsonObject.getString("secretKey");

            // Compares with a fixed literal. A missing key gives null, which makes this false.
            return "SK-POA-G".equals(secretKey);

        } catch (Exception e) {
            // Any parse or read error counts as not verified rather than being passed on.
            return false;
        }

    }
}
