/*
 * Packs an AppstoreDigest for transport as an encrypted string plus a public key. DigestBuilder
 * fetches a key map from KmsService, serializes the digest to JSON with fastjson and encrypts it
 * through RSAEncrypterUtil with the "prk" entry. It keeps the "puk" entry from the same map.
 * Digest copies these two strings, and toJSONString renders them as JSON. Encryption failures are
 * logged and rethrown as KDException with code 101.
 */
package kd.bos.mc.pojo.digest;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.security.PrivateKey;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;

import org.slf4j.Logger;

public class Digest implements Serializable {

    private static final long serialVersionUID = -7681656297700683264L;

    /**
     * 密文
     */
    private String content;

    /**
     * 公钥
     */
    private String puk;

    public Digest (DigestBuilder builder){
        this.content = builder.content;
        this.puk = builder.puk;
    }

    /**
     * Builds and encrypts in one step, so every Digest made this way calls
     * KmsService.getGeneralPk.
     */
    public Digest(AppstoreDigest appstoreDigest){
       this(new DigestBuilder(appstoreDigest));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPuk() {
        return puk;
    }

    public void setPuk(String puk) {
        this.puk = puk;
    }

    public String toJSONString(){
       return JSON.toJSONString(this);
    }


    public final static class DigestBuilder {

        private final static Logger LOG = LoggerBuilder.getLogger(DigestBuilder.class);

        String content;

        String puk;

        /**
         * Both keys come from one getGeneralPk call, so puk and the encryption key are read from
         * the same map.
         */
        public DigestBuilder(AppstoreDigest content) {
            Map<String,String> pk = KmsService.getGeneralPk();
            this.puk = pk.get("puk");
            String prk = pk.get("prk");
            this.content = encryptDigest(content,prk);
        }

        /**
         * Re-encrypts with a freshly fetched "prk" but leaves puk unchanged. puk keeps the value
         * from the constructor or from puk(String).
         */
        public DigestBuilder digest(AppstoreDigest digest) {
            Map<String,String> pk = KmsService.getGeneralPk();
            String prk = pk.get("prk");
            this.content = encryptDigest(digest,prk);
            return this;
        }

        public DigestBuilder puk(String puk) {
            this.puk = puk;
            return this;
        }

        public Digest build() {
            Digest digest = new Digest(this);
            digest.setContent(this.content);
            digest.setPuk(this.puk);
            return digest;
        }

        /**
         * Errors from key parsing and from encryption both land in the catch. The cause is only
         * logged; the thrown KDException carries just the localized message that encrypting the
         * appstoreDigest data failed.
         */
        private String encryptDigest(AppstoreDigest appstoreDigest,String prk){
            String digestJson = JSON.toJSONString(appstoreDigest);
            try{
                PrivateKey privateKey = RSAEncrypterUtil.getPrivateKey(prk);
                return RSAEncrypterUtil.encrypt(digestJson,privateKey);
            }catch (Exception ex){
                LOG.error("encrypt appstoreDigest error",ex);
                ErrorCode errorCode = new ErrorCode(String.valueOf(101), ResManager.loadKDString("appstoreDigest数据加密失败。","DigestPojo_0","bos-mc-core"));
                throw new KDException(errorCode, new Object[0]);
            }
        }

    }
}
