/*
 * Derives tenant signature codes by hashing tenant text with MD5 and keeping the first 16
 * uppercase hex characters.
 */
package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.util.StringUtils;

/**
 * 租户软件特征码：由租户编码和创建时间生成的 16 位码（MS HA 环境下两个特征码拼成 32 位）
 */
public class LicenseUtil {

    private static final int SIGNATURE_LENGTH = 16;

    private LicenseUtil() {
    }

    /**
     * 按租户编码与创建时间生成特征码；缺少其一时沿用当前特征码
     */
    public static String generateSignature(String billNo, String createDate, String signature) {
        // Returns the incoming signature when either input is empty, so the caller keeps its
        // existing code.
        if (StringUtils.isEmpty(billNo) || StringUtils.isEmpty(createDate)) {
            return signature;
        }
        return digest(billNo + createDate);
    }

    /**
     * 旧版特征码：仅由租户编码生成
     */
    public static String generateOldSignature(String billNo) {
        return digest(billNo);
    }

    private static String digest(String text) {
        try {
            // MD5 yields 16 bytes, or 32 hex characters. "%02X" pads each byte to two digits and
            // prints negative bytes as their unsigned value. substring keeps the first 16
            // characters, which are the first 8 bytes.
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02X", b));
            }
            return sb.substring(0, SIGNATURE_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
