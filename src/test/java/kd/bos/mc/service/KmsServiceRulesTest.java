/*
 * Covers two KmsService lookups on saved rows: choosing and decrypting a data key for each data
 * centre, and listing the other tenants of enabled master keys. masterKey() saves a master key
 * with status 1, linked to one tenant, with the given enable flag. dataKey() saves an enabled data
 * key for a master key id, a data centre id and schema s.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.TestData;
import kd.bos.mc.kms.KmsHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class KmsServiceRulesTest {

    @Test
    void dataKeyOfTheDataCentreIsPreferredAndDecryptedWithItsPublicKey() throws Exception {
        DynamicObject dc = save("mc_datacenter_entity");
        long dcId = dc.getLong("id");
        // The pair is stored Base64-encoded in an enabled encryption-key row for this data centre,
        // which getDataKey later uses to decrypt.
        KeyPair pair = KmsHelper.generateEncryptKey(dcId);
        save("mc_kms_encrypt_key", "dc", dc, "enable", true,
                "publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                "privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        long cmk = System.nanoTime();
        String realKey = KmsHelper.generateDataKey(cmk, dcId, "s", "SM4", 0);
        // Two keys sit under one master key. dcid 0 holds a plain default; the data centre's own
        // row holds realKey encrypted with the private key.
        dataKey(cmk, 0L, "default-key");
        dataKey(cmk, dcId, RSAEncrypterUtil.encrypt(realKey, pair.getPrivate()));

        // The first call picks the row by master key, data centre and schema. The second decrypts
        // that value with the centre's public key.
        assertEquals(realKey, KmsService.getDataKey(KmsService.getDataKey(cmk, dcId, "s"), dcId));
        // 其他数据中心：使用默认数据密钥，无加密密钥时原样返回
        assertEquals("default-key", KmsService.getDataKey(KmsService.getDataKey(cmk, dcId + 1, "s"), dcId + 1));
    }

    @Test
    void otherEnabledKeysOfTheTenantsAreFoundButNotTheKeyItselfNorDisabledOnes() {
        String n = "kms" + System.nanoTime();
        long tenant = TestData.tenant(n, 0L).getLong("id");
        long key = masterKey(tenant, "1").getLong("id");
        DynamicObject other = masterKey(tenant, "1");
        masterKey(tenant, "0");

        // The tenant list is given with spaces and a trailing comma and still matches. The hit
        // comes from the second enabled key: key itself and the disabled key do not count.
        assertEquals(Collections.singletonList(n), KmsService.getExistsKmsTenants(key, " " + tenant + ", "));
        other.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[]{other});
        // Once the other key is disabled too, no enabled key is left besides key itself.
        assertEquals(Collections.emptyList(), KmsService.getExistsKmsTenants(key, String.valueOf(tenant)));
    }

    private static DynamicObject masterKey(long tenant, String enable) {
        DynamicObject kms = BusinessDataServiceHelper.newDynamicObject("mc_kms_entity");
        kms.set("enable", enable);
        kms.set("keystatus", "1");
        kms.getDynamicObjectCollection("tenant").addNew().set("fbasedataid", tenant);
        SaveServiceHelper.save(new DynamicObject[]{kms});
        return kms;
    }

    private static void dataKey(long cmk, long dcId, String dataKey) {
        save("mc_kms_data_key", "cmk", cmk, "dcid", dcId, "schema", "s", "enable", true, "datakey", dataKey);
    }
}
