/*
 * Stand-in for the host's kd.bos.encrypt.impl.KSM4Encrypter: the SM4 (128-bit) data encrypter that
 * KmsHelper loads by name for a master key of type "sm4" (BouncyCastle).
 */
package kd.bos.encrypt.impl;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KSM4Encrypter extends AbstractKmsEncrypter {

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public KSM4Encrypter() {
        super("SM4", BouncyCastleProvider.PROVIDER_NAME, 128);
    }
}
