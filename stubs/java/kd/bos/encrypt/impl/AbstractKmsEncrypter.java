/*
 * Stand-in for the common superclass of the host's KMS data encrypters (KAESEncrypter, KSM4Encrypter):
 * it declares encode/decode(String), which KmsHelper looks up on the superclass. Text is encrypted with the
 * encrypter's data key, a random one of the algorithm's size (CBC, PKCS#5 padding, a random IV put in
 * front), and given back as Base64.
 */
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.encrypt.Encrypter;

public abstract class AbstractKmsEncrypter implements Encrypter {

    private static final int IV_SIZE = 16;
    private final String algorithm;
    private final String provider;
    private final byte[] key;

    protected AbstractKmsEncrypter(String algorithm, String provider, int keySize) {
        this.algorithm = algorithm;
        this.provider = provider;
        this.key = new byte[keySize / 8];
        new SecureRandom().nextBytes(this.key);
    }

    public String encode(String text) {
        try {
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, IV_SIZE + data.length);
            System.arraycopy(data, 0, out, IV_SIZE, data.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decode(String text) {
        try {
            byte[] in = Base64.getDecoder().decode(text);
            byte[] data = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_SIZE)).doFinal(in, IV_SIZE, in.length - IV_SIZE);
            return new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        String transformation = algorithm + "/CBC/PKCS5Padding";
        Cipher cipher = provider == null ? Cipher.getInstance(transformation) : Cipher.getInstance(transformation, provider);
        cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        return cipher;
    }
}
