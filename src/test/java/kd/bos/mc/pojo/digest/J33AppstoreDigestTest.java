/*
 * Digest takes an AppstoreDigest and produces JSON with a content field and a puk field. The
 * content is the appstore JSON encrypted with the general private key, which is read from row 1 of
 * mc_kms_encrypt_key, and puk is the matching public key. The first test decrypts the content with
 * that public key and reads back the file lists. The second test stores a key that cannot be read
 * and expects error code 101.
 */
package kd.bos.mc.pojo.digest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.KDException;
import kd.bos.mc.TestData;
import kd.bos.mc.kms.KmsHelper;

import org.junit.jupiter.api.Test;

class J33AppstoreDigestTest {

    @Test
    void digestOfAppstoreFilesSignedWithTheGeneralKeyVerifiesWithItsPublicKey() throws Exception {
        KeyPair pair = KmsHelper.generateEncryptKey(0L);
        // The key pair is stored Base64-encoded, which is the form the stored row is read in.
        generalKey(encode(pair.getPublic().getEncoded()), encode(pair.getPrivate().getEncoded()));
        AppstoreDigest appstore = new AppstoreDigest();
        List<AppstoreFile> bos = new ArrayList<>();
        bos.add(file("bos-a.jar", "d1"));
        appstore.setAppstoreFiles("bos", bos);
        // Modifying bos-a.jar replaces its digest in place, and modifying under trd starts that
        // list with one entry.
        appstore.modifyAppstoreFile("bos", file("bos-a.jar", "d2"));
        appstore.modifyAppstoreFile("trd", file("trd-b.jar", "d3"));

        JSONObject digest = JSON.parseObject(new Digest(appstore).toJSONString());

        // Decrypting with the public key from the digest itself shows that the content was
        // encrypted with the matching private key.
        String content = RSAEncrypterUtil.decrypt(digest.getString("content"),
                RSAEncrypterUtil.getPublicKey(digest.getString("puk")));
        AppstoreDigest signed = JSON.parseObject(content, AppstoreDigest.class);
        assertEquals(1, signed.getBos().size());
        assertEquals("d2", signed.getBos().get(0).getDigest());
        assertEquals("trd-b.jar", signed.getTrd().get(0).getName());
        // The unused biz list comes back empty, not null.
        assertEquals(0, signed.getBiz().size());
    }

    @Test
    void unreadableGeneralKeyFailsWithCode101() {
        generalKey("puk", "not-a-key");
        // The constructor itself reads the key, so a bad key fails before any JSON is produced.
        KDException e = assertThrows(KDException.class, () -> new Digest(new AppstoreDigest()));
        assertEquals("101", e.getErrorCode().getCode());
    }

    /** 通用公私钥：加密密钥中 id 为 1 的一行 */
    private static void generalKey(String puk, String prk) {
        TestData.save("mc_kms_encrypt_key", "id", 1L, "publicKey", puk, "privateKey", prk);
    }

    private static String encode(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }

    private static AppstoreFile file(String name, String digest) {
        AppstoreFile file = new AppstoreFile();
        file.setName(name);
        file.setDigest(digest);
        // Size is set to the digest string's length only so that the field has a value.
        file.setSize(digest.length());
        file.setLastModified(System.currentTimeMillis());
        return file;
    }
}
