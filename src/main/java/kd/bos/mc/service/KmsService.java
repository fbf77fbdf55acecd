/*
 * Looks up key-management records stored as platform entities: master keys (mc_kms_entity) with
 * their tenant links, per-data-center RSA key pairs (mc_kms_encrypt_key), and data keys
 * (mc_kms_data_key) tied to a master key and schema. Enabled data-center key pairs are loaded by
 * getEncryptKeys and parsed through RSAEncrypterUtil into public and private keys keyed by
 * data-center id. getDataKey(DynamicObject, long) uses the data center's public key to decrypt a
 * stored data key, and hands blank values to KmsDataKeySaveService instead. Existence checks
 * report other enabled master keys that share a name or a tenant. Every method is static and
 * shares no state beyond the logger.
 */
package kd.bos.mc.service;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.KmsDataKeyEntity;
import kd.bos.mc.entity.KmsEncryptKeyEntity;
import kd.bos.mc.entity.KmsEntity;
import kd.bos.mc.kms.KmsCmkStatus;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.slf4j.Logger;

/**
 * 密钥服务管理服务
 *
 */
public class KmsService {

    private static final Logger LOG = LoggerBuilder.getLogger(KmsService.class);

    /**
     * Returns the id of the enabled mode with this number, or 0 when none matches, so callers must
     * read 0 as not found.
     */
    public static long getModeId(String number) {
        DynamicObject data = QueryServiceHelper.queryOne("mc_kms_mode",
                "id",
                new QFilter[]{
                        new QFilter("number", "=", number),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
        if(Objects.isNull(data)){
            return 0L;
        }
        return data.getLong("id");
    }

    /**
     * Loads one master key with every field listed on KmsEntity as a full entity; the overload
     * below returns flat query rows instead.
     */
    public static DynamicObject getKms(Long id) {
        return BusinessDataServiceHelper.loadSingle("mc_kms_entity",
                EntityUtils.getAllFieldStr(KmsEntity.class),
                new QFilter[]{new QFilter("id", "=", id)});
    }

    public static DynamicObjectCollection getKms(Set<Long> ids){
        return QueryServiceHelper.query("mc_kms_entity",
                EntityUtils.getAllFieldStr(KmsEntity.class),
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Loads by primary key with the entity's full field set, giving an object that can be changed
     * and saved.
     */
    public static DynamicObject getKms4Save(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, "mc_kms_entity");
    }

    /**
     * Enabled master keys whose multi-value tenant field links the given tenant through its
     * fbasedataid column.
     */
    public static DynamicObject[] getAllKms4Api(Long tenantId) {
        return BusinessDataServiceHelper.load("mc_kms_entity", EntityUtils.getAllFieldStr(KmsEntity.class),
                new QFilter[]{new QFilter("enable", "=", "1"),
                        new QFilter("tenant.fbasedataid", "=", tenantId)
                });
    }

    /**
     * Master keys linked to any of the tenants, enabled or not; getDataKeys builds on this.
     */
    public static DynamicObject[] getKms4Zk(Set<Long> tenantIds) {
        return BusinessDataServiceHelper.load("mc_kms_entity", EntityUtils.getAllFieldStr(KmsEntity.class),
                new QFilter[]{new QFilter("tenant.fbasedataid", "in", tenantIds)
                });
    }


    /**
     * Loads only tenant.number for each master key.
     */
    public static DynamicObject[] getKmsTenants(Set<Long> ids){
        return BusinessDataServiceHelper.load("mc_kms_entity",
                "tenant.number",
                new QFilter[]{new QFilter("id","in", ids)});
    }

    /**
     * 获取加密密钥
     */
    public static DynamicObject getEncryptKey(Long dcId) {
        // Returns the first enabled key pair found for the data center, or null when there is
        // none.
        DynamicObject[] encryptKeys = getEncryptKeys(Collections.singleton(dcId));
        if(encryptKeys.length == 0) {
            return null;
        }
        return encryptKeys[0];
    }


    /**
     * 获取加密密钥
     */
    public static DynamicObject[] getEncryptKeys(Set<Long> dcIds) {
            // Enabled key pairs whose dc reference is one of dcIds.
            return BusinessDataServiceHelper.load("mc_kms_encrypt_key",
                    EntityUtils.getAllFieldStr(KmsEncryptKeyEntity.class),
                    new QFilter[]{new QFilter("dc", "in", dcIds),
                            new QFilter("enable", "=", Boolean.TRUE)
                    });
    }

    /**
     * 获取解密密钥
     */
    public static Map<Long, PrivateKey> getPrivateKey(Set<Long> dcIds) throws Exception {
        // Returns null rather than an empty map when no enabled key pair exists.
        DynamicObject[] encryptKeys = getEncryptKeys(dcIds);
        if(encryptKeys.length == 0) {
            return null;
        }

        Map<Long, PrivateKey> map = new HashMap<>(encryptKeys.length);
        for (DynamicObject encryptKey : encryptKeys) {
            String prk = encryptKey.getString("privateKey");
            // Rows without a dc reference are skipped; if two enabled rows share a data center,
            // the later row overwrites the earlier. Parse errors from RSAEncrypterUtil propagate.
            if(!Objects.isNull(encryptKey.get("dc"))){
                map.put(encryptKey.getDynamicObject("dc").getLong("id"), RSAEncrypterUtil.getPrivateKey(prk));
            }
        }

        return map;
    }

    public static PrivateKey getPrivateKey(long dcId) throws Exception {
        // Null both when no key pair exists and when the found rows carry no dc reference, since
        // map get then yields null.
        Map<Long, PrivateKey> pk = getPrivateKey(Collections.singleton(dcId));
        if(Objects.isNull(pk)){
            return null;
        }
        return pk.get(dcId);
    }

    public static PrivateKey getGeneralPrivateKey() throws Exception {
        // Reads the fixed general pair; getGeneralPk throws KDException when that row is missing.
        Map<String, String> pk = getGeneralPk();
        return RSAEncrypterUtil.getPrivateKey(pk.get("prk"));
    }

    /**
     * 获取解密密钥
     */
    public static Map<Long, PublicKey> getPublicKey(Set<Long> dcIds) throws Exception {
        // Same walk as getPrivateKey(Set) but parses the publicKey column.
        DynamicObject[] encryptKeys = getEncryptKeys(dcIds);
        if(encryptKeys.length == 0) {
            return null;
        }

        Map<Long, PublicKey> map = new HashMap<>(encryptKeys.length);
        for (DynamicObject encryptKey : encryptKeys) {
            String prk = encryptKey.getString("publicKey");
            if(!Objects.isNull(encryptKey.get("dc"))){
                map.put(encryptKey.getDynamicObject("dc").getLong("id"), RSAEncrypterUtil.getPublicKey(prk));
            }
        }

        return map;
    }

    public static PublicKey getPublicKey(long dcId) throws Exception {
       Map<Long, PublicKey> pk = getPublicKey(Collections.singleton(dcId));
       if(Objects.isNull(pk)){
           return null;
       }
       return pk.get(dcId);
    }

    /**
     * Unlike the other key maps, this one is keyed by the data center's primary key as a string,
     * so data center 1001 becomes "1001", and each entry holds both parsed keys.
     */
    public static Map<String, Tuple<PublicKey, PrivateKey>> getPukAndPrk(Set<Long> dcIds) throws Exception{
        DynamicObject[] encryptKeys = getEncryptKeys(dcIds);
        if(encryptKeys == null || encryptKeys.length == 0){
            return null;
        }
        Map<String, Tuple<PublicKey, PrivateKey>> data = new HashMap<>(encryptKeys.length);

        for (DynamicObject encryptKey : encryptKeys) {
            DynamicObject dc = encryptKey.getDynamicObject("dc");
            if (Objects.isNull(dc)) {
                continue;
            }
            String publicKey = encryptKey.getString("publicKey");
            String privateKey = encryptKey.getString("privateKey");
            PublicKey puk = RSAEncrypterUtil.getPublicKey(publicKey);
            PrivateKey prk = RSAEncrypterUtil.getPrivateKey(privateKey);
            data.put(String.valueOf(dc.getPkValue()), new Tuple<>(puk, prk));
        }
        return data;
    }

    /**
     * 获取数据密钥
     */
    public static DynamicObject getDataKey(long cmkId, long dcId, String schemaId) {
        // Looks up a data key by master key, schema and enabled flag, preferring a row for the
        // exact data center over the default row.
        String selectProperties = EntityUtils.getAllFieldStr(KmsDataKeyEntity.class);
        QFilter filter = new QFilter("cmk", "=", cmkId);
        filter.and("schema", "=", schemaId);
        filter.and("enable", "=", Boolean.TRUE);
        // 优先使用特定的数据中心密钥
        QFilter qFilter = new QFilter("dcid", "=", dcId);
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_kms_data_key",
                selectProperties,
                new QFilter[]{filter, qFilter});

        // 没有配置，使用默认的数据密钥
        if (data == null) {
            // Default data keys are stored with dcid 0. For cmk 5, dc 7: a row with dcid 7 wins;
            // otherwise the dcid 0 row is used; null if neither exists.
            qFilter = new QFilter("dcid", "=", 0L);
            data = BusinessDataServiceHelper.loadSingle("mc_kms_data_key",
                    selectProperties,
                    new QFilter[]{filter, qFilter});
        }
        return data;
    }

    /**
     * 获取密钥信息
     *
     * @param dk   数据密钥信息
     * @param dcId 数据中心ID
     */
    public static String getDataKey(DynamicObject dk, long dcId) throws Exception{
        // 加密密钥
        String dataKey = dk.getString("datakey");

        // A blank stored value is not decrypted; the key comes from
        // KmsDataKeySaveService.getDistribute instead.
        if(StringUtils.isBlank(dataKey)){
            return KmsDataKeySaveService.getDistribute(dk);
        }

        try {
            // The stored value is decrypted with the data center's public key; if the data center
            // has no key pair, the stored string is returned unchanged. Failures are logged and
            // rethrown.
            PublicKey publicKey = getPublicKey(dcId);
            if (Objects.nonNull(publicKey)){
                dataKey = RSAEncrypterUtil.decrypt(dataKey, publicKey);
            }
        } catch (Exception ex) {
            LOG.error("getDataKey decrypt error", ex);
            throw ex;
        }

        return dataKey;
    }

    public static DynamicObjectCollection getDataKeys(Set<Long> tenantIds) {
        DynamicObject[] kmsList = getKms4Zk(tenantIds);
        // Master key ids for the tenants; when there are none, null is returned without querying
        // data keys.
        Set<Long> cmkIds = Arrays.stream(kmsList).map(kms -> kms.getLong("id")).collect(Collectors.toSet());
        if (cmkIds.isEmpty()) {
            return null;
        }
        // Returns every data key of those master keys, enabled or not, with only id, datakey and
        // dcid.
        DynamicObjectCollection query = QueryServiceHelper.query("mc_kms_data_key",
                "id,datakey,dcid",
                new QFilter[]{
                        new QFilter("cmk", "in", cmkIds)
                });
        return query;
    }

    /**
     * True when a different enabled master key already uses the name; passing the record's own id
     * keeps it from matching itself.
     */
    public static boolean exists(long id, String name) {
        return QueryServiceHelper.exists("mc_kms_entity",
                new QFilter[]{
                        new QFilter("enable", "=", "1"),
                        new QFilter("name", "=", name),
                        new QFilter("id", "!=", id)
                });
    }

    /**
     * Reports a tenant of this master key that is already bound to another enabled master key.
     */
    public static List<String> getExistsEnabledTenants(final DynamicObject kms) {
        List<String> tenantNumbers = new ArrayList<>();
        long id = kms.getLong("id");
        DynamicObjectCollection tenants = kms.getDynamicObjectCollection("tenant");
        for (DynamicObject relation : tenants) {
            // Index 1 of each relation row holds the tenant reference; rows without one are
            // skipped.
            if(Objects.isNull(relation.get(1))){
                continue;
            }
            DynamicObject tenant = relation.getDynamicObject(1);
            long tenantId = tenant.getLong("id");
            if(existsEnable(id, tenantId)) {
                tenantNumbers.add(tenant.getString("number"));
                // Stops at the first match, so the list holds at most one tenant number.
                break;
            }
        }
        return tenantNumbers;
    }

    /**
     * Parses a comma-separated id list; pieces are trimmed and blanks dropped, so " 3, ,5" gives
     * [3, 5], while a non-numeric piece throws NumberFormatException from Long.valueOf.
     */
    public static List<String> getExistsKmsTenants(long pkId, String tenantIds) {
        List<Object> paramList = new ArrayList<>();
        if (StringUtils.isNotBlank(tenantIds)) {
            for (String tenantId : tenantIds.split(",")) {
                String value = tenantId.trim();
                if (!value.isEmpty()) {
                    paramList.add(Long.valueOf(value));
                }
            }
        }
        if (paramList.isEmpty()) {
            return new ArrayList<>(0);
        }
        // One placeholder per tenant id, e.g. two ids give "?,?"; pkId is appended after them to
        // bind the trailing "T1.FID <> ?", so parameter order must match placeholder order.
        String placeholders = String.join(",", Collections.nCopies(paramList.size(), "?"));
        paramList.add(pkId);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT T1.FID, T3.FNUMBER FROM T_MC_KMS T1 ");
        sql.append(" INNER JOIN T_MC_KMS_TENANT T2 ON T2.FID = T1.FID ");
        sql.append(" INNER JOIN T_MC_TENANTS T3 ON T3.FID = T2.FBASEDATAID ");
        // Selects enabled master keys with key status '1', other than pkId, that are linked to any
        // listed tenant; a tenant linked to several such keys yields its number once per key.
        sql.append(String.format(" WHERE T1.FENABLE = '1' AND T1.FKEYSTATUS = '1' AND T3.FID IN (%s) AND T1.FID <> ?", placeholders));
        Object[] params = paramList.toArray();

        List<String> tenantNumbers = new ArrayList<>(10);
        // The try-with-resources block closes the DataSet on every path, including the early
        // return.
        try (DataSet data = DB.queryDataSet("kms", DBRoute.base, sql.toString(), params)) {
            if(data == null || data.isEmpty()){
                return new ArrayList<>(0);
            }
            for (Row datum : data) {
                String number =  datum.getString("FNUMBER");
                if(StringUtils.isNotBlank(number)){
                    tenantNumbers.add(number);
                }
            }
        }
        return tenantNumbers;
    }

    /**
     * True when a master key other than id is enabled, has ENABLED key status and is linked to the
     * tenant.
     */
    public static boolean existsEnable(long id, long tenantId) {
        return QueryServiceHelper.exists("mc_kms_entity",
                new QFilter[]{
                        new QFilter("id", "!=", id),
                        new QFilter("enable", "=", "1"),
                        new QFilter("keystatus", "=", String.valueOf(KmsCmkStatus.ENABLED.getStatus())),
                        new QFilter("tenant.fbasedataid", "=", tenantId)
                });
    }

    /**
     * True when the master key has at least one enabled data key.
     */
    public static boolean existsDataKey(long cmkId) {
        return QueryServiceHelper.exists("mc_kms_data_key",
                new QFilter[]{
                        new QFilter("cmk", "=", cmkId),
                        new QFilter("enable", "=", Boolean.TRUE)
                });
    }

    public static Map<String, String> getGeneralPk(){
        // The general key pair lives in the fixed row with fid 1 of the encrypt-key table.
        String sql = "select fpublickey, fprivatekey from t_mc_kms_encrypt_key where fid = 1";
        try (DataSet data = DB.queryDataSet("getGeneralPk", DBRoute.base, sql)) {
            if(data == null || data.isEmpty()){
                // A missing row fails with error code 626 and a localized message rather than
                // returning null.
                ErrorCode errorCode = new ErrorCode(String.valueOf(626), ResManager.loadKDString("查询appstoreDigest公私钥数据异常。", "KmsService_0", "bos-mc-core", new Object[0]));
                throw new KDException(errorCode, new Object[0]);
            }
            // Only the first row is read; the map holds the public key under "puk" and the private
            // key under "prk".
            Row datum = data.next();
            Map<String, String> pk = new HashMap<>(2);
            pk.put("puk", datum.getString("fpublickey"));
            pk.put("prk", datum.getString("fprivatekey"));
            return pk;
        }
    }
}
