/*
 * Stand-in for the host's kd.bos.encrypt.Encrypters: reversible encoding of stored secrets. Here a tagged
 * Base64 text ("{mcenc}..."), so isEncrypted tells its own output apart and decode leaves plain text as is.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String TAG = "{mcenc}";

    private Encrypters() {
    }

    public static String encode(String text) {
        if (text == null || isEncrypted(text)) {
            return text;
        }
        return TAG + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(TAG.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(TAG);
    }
}
