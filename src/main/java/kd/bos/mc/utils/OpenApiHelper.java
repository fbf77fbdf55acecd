/*
 * Gives every tenant of an environment third-party app credentials and then pushes them out with
 * OpenApiDeployer. For each tenant, getOrCreateApp reuses the app recorded in mc_third_app when
 * that record, its third_app row and its stored secret all exist. Otherwise it generates a random
 * AES-based secret and saves a third_app record under a distributed lock. It then records the
 * tenant-to-app link with the secret encoded by Encrypters in t_mc_3rdapps. createContentSign
 * later turns that secret into an HMAC-SHA256 signature over tenant, account and timestamp values.
 */
package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.encrypt.Encrypters;
import kd.bos.login.model.KeyValuePair;
import kd.bos.login.utils.KeyValueUtils;
import kd.bos.login.utils.ShaSignUtils;
import kd.bos.mc.deploy.OpenApiDeployer;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

public class OpenApiHelper {

    public static final String NUMBER_PREFIX = "mc_api";
    public static final String API_USER_DEFAULT = "cosmic";
    public static final SecureRandom RANDOM_DEFAULT = new SecureRandom();
    public static KeyGenerator KG = null;

    /**
     * setThirdApps commits its own transaction before returning, so the deployer only runs after
     * the credentials it sends have been persisted.
     */
    public static void authorize(long envId) throws Exception {
        setThirdApps(envId);
        McDeploySender sender = new McDeploySender(envId);
        OpenApiDeployer deployer = new OpenApiDeployer(sender);
        deployer.doDeploy();
        sender.shutdown();
    }

    public static void setThirdApps(long envId) throws Exception {
        // The requiresNew transaction covers app creation for all tenants plus the openapi update,
        // so an exception from any tenant rolls all of them back before being rethrown.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DynamicObjectCollection tenants = getTenants(new QFilter("cluster", "=", envId));
                // Every tenant of the cluster is collected, including those whose app already
                // existed.
                List<Long> tenantIds = new ArrayList<>(tenants.size());
                for (DynamicObject tenant : tenants) {
                    // if not set mc_third_app, add mc_third_app data
                    getOrCreateApp(tenant);

                    tenantIds.add(tenant.getLong("id"));
                }

                // update third app
                TenantService.updateOpenApi(tenantIds, true);

            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns a two-element array: the app number and the plain (decoded or freshly generated)
     * secret.
     */
    public static String[] getTenantApp(DynamicObject tenant) throws Exception {
        ThirdAppDtoProxy dto = getOrCreateApp(tenant);
        return new String[]{dto.getNumber(), dto.getThirdAppVal()};
    }

    private static ThirdAppDtoProxy getOrCreateApp(DynamicObject tenant) throws Exception {
        long tenantId = tenant.getLong("id");
        // getAppDto returns null when there is no link record, when the linked third_app row is
        // gone, or when the stored secret is empty; any of these leads to a new app and a new
        // secret.
        DynamicObject mcThirdApp = getMcThirdApp(tenantId);
        ThirdAppDtoProxy dto = getAppDto(mcThirdApp);
        if (Objects.isNull(dto)) {
            // not has third app
            String appVal = createCosmicAppSecret();
            // create third app
            dto = new ThirdAppDtoProxy(getAppNumber(), getAppName(tenant.getString("billno")), appVal);
            createApp(dto);
            dto.setThirdAppVal(appVal);
            // link tenant to third app
            link(tenantId, dto.getThirdAppId(), dto.getThirdAppVal());
        }

        return dto;
    }

    private static void createApp(ThirdAppDtoProxy dto) throws Exception {
        // The lock is keyed by the app number and released by try-with-resources; the record is
        // saved only when tryLock succeeds.
        try (DLock lock = DLock.create(dto.getNumber())) {
            if (lock.tryLock()) {
                saveOrUpdateThirdApp(dto);
            }
        }
    }

    /**
     * The delete runs first so this method leaves one t_mc_3rdapps row per tenant. The secret is
     * stored encoded with Encrypters, and getAppDto decodes it again.
     */
    private static void link(long tenantId, long thirdAppId, String thirdAppVal) {
        String sql = "delete from t_mc_3rdapps where ftenantid = ?";
        DB.execute(DBRoute.basedata, sql, tenantId);
        long dataId = DB.genLongId("t_mc_3rdapps");
        sql = "insert into t_mc_3rdapps(FId, ftenantid, fthirdappid, fcreatetime, fthirdappval) values(?, ?, ?, ?, ?)";
        DB.execute(DBRoute.basedata, sql, dataId, tenantId, thirdAppId, new Date(), Encrypters.encode(thirdAppVal));
    }

    private static ThirdAppDtoProxy getAppDto(DynamicObject mcThirdApp) {
        if (Objects.isNull(mcThirdApp)) {
            // not has third app
            return null;
        }
        long thirdAppId = mcThirdApp.getLong(McThirdAppEntity.THIRD_APP_ID);
        DynamicObject thirdApp = getThirdApp(thirdAppId);
        if (Objects.isNull(thirdApp)) {
            return null;
        }
        String appVal = mcThirdApp.getString(McThirdAppEntity.THIRD_APP_VAL);
        if (StringUtils.isEmpty(appVal)) {
            return null;
        }
        String appNumber = thirdApp.getString(ThirdAppEntity.NUMBER);
        // This constructor sets no name, so reused apps carry only their number, id and decoded
        // secret.
        return new ThirdAppDtoProxy(appNumber, thirdAppId, Encrypters.decode(appVal));
    }

    private static String getAppNumber() {
        String uniqueId = DB.genStringId("t_open_3rdapps");
        // Ids from DB.genStringId are cut to their first 20 characters.
        return uniqueId.length() <= 20 ? uniqueId : uniqueId.substring(0, 20);
    }

    private static String getAppName(String tenantNumber) {
        // For example, billno "T001" gives "mc_api_T001" (11 characters). Billno
        // "ABCDEFGHIJKLMNOPQR" gives 25 characters, which is cut to "mc_api_ABCDEFGHIJKLM".
        String name = String.format("%s_%s", NUMBER_PREFIX, tenantNumber);
        return name.length() <= 20 ? name : name.substring(0, 20);
    }

    public static DynamicObjectCollection getTenants(QFilter filter) {
        return QueryServiceHelper.query("mc_tenants", "id,billno,signature,openapi", new QFilter[]{filter});
    }

    public static DynamicObject getMcThirdApp(long tenantId) {
        return QueryServiceHelper.queryOne(McThirdAppEntity.ENTITY_NAME, McThirdAppEntity.ID + "," + McThirdAppEntity.THIRD_APP_ID + "," + McThirdAppEntity.THIRD_APP_VAL, new QFilter[]{new QFilter(McThirdAppEntity.TENANT_ID, "=", tenantId)});
    }

    public static DynamicObject getThirdApp(long thirdAppId) {
        return QueryServiceHelper.queryOne(ThirdAppEntity.ENTITY_NAME, ThirdAppEntity.ID + "," + ThirdAppEntity.NUMBER, new QFilter[]{new QFilter(ThirdAppEntity.ID, "=", thirdAppId)});
    }

    @SuppressWarnings("unused")
    public static long getApiUserId() {
        DynamicObject user = QueryServiceHelper.queryOne("mc_new_user", "id", new QFilter[]{new QFilter("number", "=", API_USER_DEFAULT)});
        // Returns 0 when no mc_new_user has the number "cosmic".
        if (Objects.isNull(user)) {
            return 0L;
        }
        return user.getLong("id");
    }


    // set third app
    public static void saveOrUpdateThirdApp(ThirdAppDtoProxy dto) throws Exception {
        // An existing third_app with the same number is updated in place; otherwise a new object
        // is created, so a repeated call never adds a second record for one number.
        DynamicObject data = findThirdApp(dto.getNumber());
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject(ThirdAppEntity.ENTITY_NAME);
        }

        data.set(ThirdAppEntity.NUMBER, dto.getNumber());
        data.set(ThirdAppEntity.NAME, dto.getName());
        // Each save resets these switches to the same fixed values, so edits made to an existing
        // record are overwritten.
        data.set(ThirdAppEntity.STATUS, "C");
        data.set(ThirdAppEntity.SRC_TYPE, "1");
        data.set(ThirdAppEntity.ENABLE, "1");
        data.set(ThirdAppEntity.IS_BASIC_AUTH, "0");

        // syspwd receives the value that PasswordEncryptUtil returns for the secret, while the
        // decodable copy lives in t_mc_3rdapps.
        String pw = PasswordEncryptUtil.getEncryptePasswordWithSalt(dto.getThirdAppVal());
        data.set(ThirdAppEntity.SYS_PWD, pw);

        data.set(ThirdAppEntity.IS_DIGEST, "0");
        data.set(ThirdAppEntity.JWTASYMMETIC, "0");
        data.set(ThirdAppEntity.IS_SIGNATURE, "0");
        data.set(ThirdAppEntity.ALLOW_ALL_API, "1");
        data.set(ThirdAppEntity.ALLOW_IP, "1");
        data.set(ThirdAppEntity.API_ENCRYPTION, 0L);
        data.set(ThirdAppEntity.ENCRYPT_ALL_API, "0");
        data.set(ThirdAppEntity.AUTH_PLUGIN_ENABLE, "0");
        data.set(ThirdAppEntity.IS_AGENCY_USER, "0");
        data.set(ThirdAppEntity.IS_ENHANCE_TOKEN, "0");

        SaveServiceHelper.save(new DynamicObject[]{data});
        long id = data.getLong(ThirdAppEntity.ID);
        // An id still 0 after saving is treated as a failed save and reported with the app name.
        if (0L == id) {
            throw new Exception(ResManager.loadKDString("租户[%s]第三方应用数据生成失败。", "OpenApiHelper_0", "bos-mc-core", new Object[]{dto.getName()}));
        }
        // The id is copied back into the dto so that link can store it for the tenant.
        dto.setThirdAppId(data.getLong(ThirdAppEntity.ID));
    }

    private static DynamicObject findThirdApp(String appNumber) {
        return BusinessDataServiceHelper.loadSingle(ThirdAppEntity.ENTITY_NAME, new QFilter[]{new QFilter(ThirdAppEntity.NUMBER, "=", appNumber)});
    }

    private static String createCosmicAppSecret() throws Exception {
        // The generator is created once, for 256-bit AES keys seeded by the shared SecureRandom.
        // Each call then encodes 32 fresh random bytes as a 44-character Base64 string.
        if (Objects.isNull(KG)) {
            KG = KeyGenerator.getInstance("AES");
            KG.init(256, RANDOM_DEFAULT);
        }
        SecretKey sk = KG.generateKey();
        return Base64.getEncoder().encodeToString(sk.getEncoded());
    }

    /**
     * @param appVal     第三方应用秘钥
     * @param tenantId   数据中心租户ID
     * @param accountId  数据中心account id
     * @param timestamp  获取签名的时间
     * @return 签名
     */
    public static String createContentSign(String appVal, String tenantId, String accountId, String timestamp) {
        KeyValuePair ac = new KeyValuePair("accountId", accountId);
        KeyValuePair te = new KeyValuePair("tenantid", tenantId);
        KeyValuePair t = new KeyValuePair("timeStamp", timestamp);
        List<KeyValuePair> list = Arrays.asList(t, ac, te);
        // Accepting the encoded form too lets callers pass either the value from t_mc_3rdapps or
        // the plain secret and get the same signing key.
        if (Encrypters.isEncrypted(appVal)) {
            appVal = Encrypters.decode(appVal);
        }
        // The key-value pairs are joined by KeyValueUtils.arrayAscToString, and that string's
        // UTF-8 bytes are signed with the secret's UTF-8 bytes as the HMAC-SHA256 key.
        return ShaSignUtils.hmacSHA256(KeyValueUtils.arrayAscToString(list).getBytes(StandardCharsets.UTF_8),
                appVal.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Holds one app's number, name, id and secret while it moves between lookup, save and link.
     * The name constructor is used for new apps, whose id stays 0 until saveOrUpdateThirdApp sets
     * it.
     */
    private static class ThirdAppDtoProxy {

        private long thirdAppId;

        private String thirdAppVal;

        public ThirdAppDtoProxy(String number, long thirdAppId, String thirdAppVal) {
            this.number = number;
            this.thirdAppId = thirdAppId;
            this.thirdAppVal = thirdAppVal;
        }

        private String number;
        private String name;

        public ThirdAppDtoProxy(String number, String name, String thirdAppVal) {
            this.number = number;
            this.name = name;
            this.thirdAppVal = thirdAppVal;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public long getThirdAppId() {
            return thirdAppId;
        }

        public void setThirdAppId(long thirdAppId) {
            this.thirdAppId = thirdAppId;
        }

        public String getThirdAppVal() {
            return thirdAppVal;
        }

        public void setThirdAppVal(String thirdAppVal) {
            this.thirdAppVal = thirdAppVal;
        }
    }

    /**
     * Field keys of the tenant-to-app link entity, read by getMcThirdApp and getAppDto.
     */
    private static class McThirdAppEntity {
        private static final String ENTITY_NAME = "mc_third_app";
        private static final String ID = "id";
        private static final String TENANT_ID = "tenantid";
        private static final String THIRD_APP_ID = "thirdappid";
        private static final String THIRD_APP_VAL = "thirdappval";
    }

    @SuppressWarnings("unused")
    public static class ThirdAppEntity {

        private static final String ENTITY_NAME = "third_app";
        private static final String ID = "id";
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        public static final String SRC_TYPE = "srctype";
        public static final String ENABLE = "enable";
        public static final String IS_BASIC_AUTH = "isbasicauth";
        public static final String SYS_PWD = "syspwd";
        public static final String IS_DIGEST = "is_digest";
        public static final String JWTASYMMETIC = "jwtasymmetic";
        public static final String IS_SIGNATURE = "is_signature";
        public static final String ALLOW_ALL_API = "allowallapi";
        public static final String ALLOW_IP = "allowip";
        public static final String API_ENCRYPTION = "apiencryption";
        public static final String ENCRYPT_ALL_API = "encryptallapi";
        public static final String AUTH_PLUGIN_ENABLE = "authpluginenable";
        public static final String IS_AGENCY_USER = "isagencyuser";
        public static final String IS_ENHANCE_TOKEN = "isenhancetoken";

    }
}
