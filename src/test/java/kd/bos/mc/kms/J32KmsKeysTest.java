/*
 * Tests KMS key handling under account 3232 with an H2 database extension. The first test checks
 * key sizes (a 2048-bit RSA pair, 32-byte AES and 16-byte SM4 data keys), RSA round trips for a
 * data-key id and a schema id, and that KmsHelper accepts aes256 and sm4 master keys. The second
 * test saves a data key through a split plan over three H2 schemas. It then recovers the key from
 * every pair of schemas and expects a failure from a single schema.
 */
package kd.bos.mc.kms;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestData;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.service.KmsService;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

class J32KmsKeysTest {

    @RegisterExtension
    static final TestData.H2 H2 = new TestData.H2();

    @BeforeEach
    void account() {
        // The account id becomes the share table's suffix, which is why the query below reads
        // T_MC_KMS_DK_3232.
        RequestContext.get().setAccountId("3232");
    }

    @Test
    void encryptKeyPairAndAes256AndSm4DataKeysAreGenerated() throws Exception {
        KeyPair pair = KmsHelper.generateEncryptKey(1L);
        assertEquals(2048, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        // The Base64-decoded length gives the key size in bytes: 32 for AES and 16 for SM4.
        assertEquals(32, Base64.getDecoder().decode(KmsHelper.generateDataKey(1L, 2L, "s", "AES", 0)).length);
        assertEquals(16, Base64.getDecoder().decode(KmsHelper.generateDataKey(1L, 2L, "s", "SM4", 0)).length);

        String prk = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        // getEncryptedDataKeyId encrypts with the private key, so decrypting with the public key
        // gives back 77.
        assertEquals("77", RSAEncrypterUtil.decrypt(KmsHelper.getEncryptedDataKeyId(prk, 77L), pair.getPublic()));
        String schema = RSAEncrypterUtil.encrypt("schema-1", pair.getPublic());
        assertEquals("schema-1", KmsHelper.getDecryptedSchemaId(pair.getPrivate(), schema));
        new KmsHelper(masterKey("aes256"));
        new KmsHelper(masterKey("sm4"));
    }

    @Test
    void dataKeySplitOverThreeDatabasesIsRecoveredFromAnyTwoNotFromOne() throws Exception {
        String run = String.valueOf(System.nanoTime());
        JSONArray dbInfo = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            // Each entry pairs the same H2 connection id with its own schema name, giving three
            // separate share stores.
            dbInfo.add(new JSONObject().fluentPut("id", h2Connection()).fluentPut("ins", "kmsdk" + run + i));
        }
        // door 2 matches the any-two-of-three rule this test checks, and dbinfo lists the three
        // connection and schema pairs.
        DynamicObject plan = save("mc_kms_save", "number", "J32-" + run, "enable", "1", "door", 2, "dbinfo", dbInfo.toJSONString());
        try {
            long cmk = masterKey("aes256").getLong("id");
            String realKey = KmsHelper.generateDataKey(cmk, 0L, "schema", "AES", 256);
            DynamicObject dk = save("mc_kms_data_key", "cmk", cmk, "dcid", 0L, "schema", "schema", "enable", true,
                    "datakey", "to-split");
            // setEncrypted spreads the real key over the plan's databases instead of keeping it in
            // the datakey field, which is why the stored row's datakey reads blank.
            KmsDataKeySaveService.setEncrypted(dk, realKey);
            SaveServiceHelper.save(new DynamicObject[]{dk});

            DynamicObject stored = KmsService.getDataKey(cmk, 9L, "schema");
            assertEquals("", stored.getString("datakey").trim());
            assertEquals(realKey, KmsService.getDataKey(stored, 9L));
            // 直接查库读出的当前方案
            assertEquals(realKey, KmsDataKeySaveService.getDistribute(dk.getLong("id")));
            List<Map<String, Object>> share = SqlHelper.query(dbInfo.getJSONObject(0).getLongValue("id"),
                    dbInfo.getJSONObject(0).getString("ins"), "", "SELECT FSUBDK FROM T_MC_KMS_DK_3232 WHERE FDKID = " + dk.getLong("id"));
            // The share in the first database must differ from the Base64 of the whole key, so no
            // single database holds the key as-is.
            assertNotEquals(Base64.getEncoder().encodeToString(realKey.getBytes()), share.get(0).get("fsubdk"));

            // Each database is dropped in turn, and the remaining two must still rebuild the key.
            for (int lost = 0; lost < 3; lost++) {
                JSONArray two = (JSONArray) dbInfo.clone();
                two.remove(lost);
                usePlan(plan, two);
                assertEquals(realKey, KmsService.getDataKey(stored, 9L));
            }
            // With only the third database left, fewer than two shares remain, so recovery fails
            // with a message containing (<2).
            usePlan(plan, new JSONArray().fluentAdd(dbInfo.get(2)));
            Exception e = assertThrows(Exception.class, () -> KmsService.getDataKey(stored, 9L));
            assertTrue(e.getMessage().contains("(<2)"), e.getMessage());
        } finally {
            // Runs in finally, so the plan is disabled even when an assertion fails.
            plan.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[]{plan});
        }
    }

    /**
     * Rewrites the plan's database list and saves it, so the next recovery reads shares only from
     * these databases.
     */
    private static void usePlan(DynamicObject plan, JSONArray dbInfo) {
        plan.set("dbinfo", dbInfo.toJSONString());
        SaveServiceHelper.save(new DynamicObject[]{plan});
    }

    /**
     * Registers a non-cluster H2 connection on the extension's port and returns its id.
     */
    private static long h2Connection() {
        return id("mc_dbconnection_entity", "dbtype", "h2", "ip", "127.0.0.1", "port", H2.port(), "iscluster", false,
                "username", "sa", "password", Encrypters.encode("sa"));
    }

    /**
     * Saves an enabled master key with the given cipher name and a unique name.
     */
    private static DynamicObject masterKey(String encrypt) {
        return save("mc_kms_entity", "name", "J32-" + System.nanoTime(), "enable", "1", "keystatus", "1", "encrypt", encrypt);
    }
}
