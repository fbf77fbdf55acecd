/*
 * Stand-in for the host's kd.bos.login.utils.ShaSignUtils: HMAC-SHA256 of data with a key (JCE), as lower-case hex.
 */
package kd.bos.login.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ShaSignUtils {

    public static String hmacSHA256(byte[] data, byte[] key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
