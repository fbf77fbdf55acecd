/*
 * Stand-in for the host's kd.bos.encrypt.impl.KAESEncrypter: the AES-256 data encrypter that KmsHelper
 * loads by name for a master key of type "aes256" (JCE).
 */
package kd.bos.encrypt.impl;

public class KAESEncrypter extends AbstractKmsEncrypter {

    public KAESEncrypter() {
        super("AES", null, 256);
    }
}
