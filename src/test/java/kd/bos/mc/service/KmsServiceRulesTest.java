package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.kms.KmsHelper;

import org.junit.jupiter.api.Test;

class KmsServiceRulesTest {

    @Test
    void dataKeyOfTheDataCentreIsPreferredAndDecryptedWithItsPublicKey() throws Exception {
        DynamicObject dc = save("mc_datacenter_entity");
        long dcId = dc.getLong("id");
        KeyPair pair = KmsHelper.generateEncryptKey(dcId);
        save("mc_kms_encrypt_key", "dc", dc, "enable", true,
                "publicKey", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                "privateKey", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
        long cmk = System.nanoTime();
        String realKey = KmsHelper.generateDataKey(cmk, dcId, "s", "SM4", 0);
        dataKey(cmk, 0L, "default-key");
        dataKey(cmk, dcId, RSAEncrypterUtil.encrypt(realKey, pair.getPrivate()));

        assertEquals(realKey, KmsService.getDataKey(KmsService.getDataKey(cmk, dcId, "s"), dcId));
        // 其他数据中心：使用默认数据密钥，无加密密钥时原样返回
        assertEquals("default-key", KmsService.getDataKey(KmsService.getDataKey(cmk, dcId + 1, "s"), dcId + 1));
    }

    @Test
    void otherEnabledKeysOfTheTenantsAreFoundButNotTheKeyItselfNorDisabledOnes() {
        long base = System.nanoTime();
        long tenant = base, key = base + 1, other = base + 2, disabled = base + 3;
        DB.execute(DBRoute.base, "INSERT INTO T_MC_TENANTS (FID, FNUMBER) VALUES (?, ?)", tenant, "t" + base);
        DB.execute(DBRoute.base, "INSERT INTO T_MC_KMS (FID, FENABLE, FKEYSTATUS) VALUES (?, '1', '1'), (?, '1', '1'), (?, '0', '1')",
                key, other, disabled);
        DB.execute(DBRoute.base, "INSERT INTO T_MC_KMS_TENANT (FID, FBASEDATAID) VALUES (?, ?), (?, ?), (?, ?)",
                key, tenant, other, tenant, disabled, tenant);

        assertEquals(Collections.singletonList("t" + base), KmsService.getExistsKmsTenants(key, " " + tenant + ", "));
        DB.execute(DBRoute.base, "UPDATE T_MC_KMS SET FENABLE = '0' WHERE FID = ?", other);
        assertEquals(Collections.emptyList(), KmsService.getExistsKmsTenants(key, String.valueOf(tenant)));
    }

    private static void dataKey(long cmk, long dcId, String dataKey) {
        save("mc_kms_data_key", "cmk", cmk, "dcid", dcId, "schema", "s", "enable", true, "datakey", dataKey);
    }
}
