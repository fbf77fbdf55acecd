/*
 * Stand-in for the host's kd.bos.util.PasswordEncryptUtil: salted password hashes
 * (random salt + SHA-256, kept as "salt$hash" in Base64) and their check.
 */
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

public class PasswordEncryptUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordEncryptUtil() {
    }

    public static String getEncryptePasswordWithSalt(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt) + "$" + hash(salt, password);
    }

    /** Whether the plain password is the one the stored salted hash was made from. */
    public static boolean authenticate(String encryptedPassword, String password) {
        if (encryptedPassword == null || password == null) {
            return false;
        }
        int split = encryptedPassword.indexOf('$');
        if (split < 0) {
            return false;
        }
        byte[] salt;
        try {
            salt = Base64.getDecoder().decode(encryptedPassword.substring(0, split));
        } catch (IllegalArgumentException e) {
            return false;
        }
        return MessageDigest.isEqual(encryptedPassword.substring(split + 1).getBytes(StandardCharsets.UTF_8),
                hash(salt, password).getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(byte[] salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
