/*
 * Key helpers for the key management module. Static methods build a 2048-bit RSA key pair and
 * produce a Base64 AES or SM4 data key. Others RSA-decrypt a schema id or RSA-encrypt a data key
 * id; each logs any exception and returns null, so callers must check for null. The constructor
 * loads the encrypter class chosen by a key record's encrypt value and finds its encode and decode
 * methods.
 */
package kd.bos.mc.kms;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;

public class KmsHelper {
    private Encrypter encrypter;
    private Method encodeMethod;
    private Method decodeMethod;

    private static final String RANDOM_ALGORITHM = "NativePRNGNonBlocking";
    private static final String RSA_ALGORITHM = "RSA";
    private static final String AES_ALGORITHM = "AES";
    private static final String SM4_ALGORITHM = "SM4";

    private static final int ENCRYPT_KEY_SIZE = 2048;
    //AES默认密钥长度
    private static final int AES_DEFAULT_KEY_SIZE = 256;
    //国密SM4默认密钥长度
    private static final int SM4_DEFAULT_KEY_SIZE = 128;

    private static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

    /**
     * Maps a record's encrypt value to an encrypter class name; only aes256 and sm4 are mapped.
     */
    private static final Map<String, String> ENCRYPT_MAP = new HashMap<>();
    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsHelper.class);

    static {
        // 方法入口类
        ENCRYPT_MAP.put("aes256", "kd.bos.encrypt.impl.KAESEncrypter");
        ENCRYPT_MAP.put("sm4", "kd.bos.encrypt.impl.KSM4Encrypter");
    }

    /**
     * An empty encrypt value returns early, leaving encrypter and both methods null.
     */
    public KmsHelper(DynamicObject kms) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException {
        String encrypt = kms.getString("encrypt");
        if (StringUtils.isEmpty(encrypt)) {
            return;
        }
        String kmsImpl = ENCRYPT_MAP.get(encrypt);
        // An unmapped encrypt value passes null to Class.forName, which throws
        // NullPointerException.
        Class<?> cz = Class.forName(kmsImpl);
        this.encrypter = (Encrypter) cz.newInstance();
        Class<?> superclass = cz.getSuperclass();
        // Looked up on the direct superclass only, so encode and decode must be declared there.
        this.encodeMethod = superclass.getDeclaredMethod("encode", new Class[]{String.class});
        this.decodeMethod = superclass.getDeclaredMethod("decode", new Class[]{String.class});
    }

    /**
     * 生成加密密钥
     *
     * @return 密钥对
     */
    public static KeyPair generateEncryptKey(long dcId) {
        try {
            SecureRandom secureRandom = getSecureRandom();
            secureRandom.nextBytes(new byte[16]);
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            keyPairGenerator.initialize(ENCRYPT_KEY_SIZE, secureRandom);
            return keyPairGenerator.generateKeyPair();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * 生成数据密钥
     *
     * @param cmkId     主密钥
     * @param dcId      数据中心
     * @param schemaId  主密钥方案
     * @param algorithm 密钥算法
     * @param keySize   密钥长度
     * @return 数据密钥
     */
    public static String generateDataKey(long cmkId, long dcId, String schemaId, String algorithm, int keySize) {
        try {

			if (SM4_ALGORITHM.equals(algorithm)) {
				// KeyGenerator.getInstance needs a provider that supplies SM4, so BouncyCastle is
				// registered first. addProvider ignores a provider that is already installed.
				Security.addProvider(new BouncyCastleProvider());
			}

            SecureRandom secureRandom = getSecureRandom();
            // Supplements the generator's seed with the text cmkId_dcId_schemaId; for example, 5,
            // 7 and "s1" give "5_7_s1".
            secureRandom.setSeed((cmkId + "_" + dcId + "_" + schemaId).getBytes(Charset.defaultCharset()));
            KeyGenerator keyGenerator = KeyGenerator.getInstance(algorithm);
            // 未指定长度时使用默认密钥长度
            if (keySize == 0) {
                keySize = AES_DEFAULT_KEY_SIZE;
                if (SM4_ALGORITHM.equals(algorithm)) {
                    keySize = SM4_DEFAULT_KEY_SIZE;
                }
            }
            keyGenerator.init(keySize, secureRandom);
            byte[] encoded = keyGenerator.generateKey().getEncoded();
            return BASE64_ENCODER.encodeToString(encoded);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * 安全随机数对象
     *
     * @return 安全随机数对象，首选算法不可用时改用强随机数实现
     */
    private static SecureRandom getSecureRandom() throws Exception {
        try {
            // When NativePRNGNonBlocking is unavailable, the JVM's configured strong instance is
            // used instead.
            return SecureRandom.getInstance(RANDOM_ALGORITHM);
        } catch (Exception e) {
            LOGGER.error(String.format(ResManager.loadKDString("无法初始化随机数对象，已切换模式。error：%s", "KmsHelper_0", "bos-mc-core", new Object[0]), e.getMessage()));
            return SecureRandom.getInstanceStrong();
        }
    }

    public static String getDecryptedSchemaId(PrivateKey prk, String encryptedSchemaId) {
        // 解密
        try {
            // Yields the plaintext schema id, or null when decryption fails.
            return RSAEncrypterUtil.decrypt(encryptedSchemaId, prk);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }

    /**
     * 加密数据库中的数据密钥id
     *
     * @param privateKey 私钥
     * @param dataKeyId  数据密钥id
     * @return 密文
     */
    public static String getEncryptedDataKeyId(String privateKey, long dataKeyId) {
        // 加密
        try {
            // Encrypts the id as its decimal text, so 1024 becomes "1024", using a private key
            // parsed from the given string; any failure gives null.
            return RSAEncrypterUtil.encrypt(String.valueOf(dataKeyId), RSAEncrypterUtil.getPrivateKey(privateKey));
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return null;
    }
}
