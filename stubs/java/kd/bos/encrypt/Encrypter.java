/*
 * Stand-in for the host's kd.bos.encrypt.Encrypter: the type of the pluggable data-key encrypters
 * (KmsHelper loads an implementation by class name).
 */
package kd.bos.encrypt;

public interface Encrypter {
}
