/*
 * Stand-in for the licence library's com.kd.tenant.license.LicenseCacheImpl: a licence downloaded
 * from the licence server (encrypted cache content). Neither readLicense() nor decrypting the
 * content succeeds here: no licence key exists in this stand-in.
 */
package com.kd.tenant.license;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

public class LicenseCacheImpl extends License {

    public LicenseCacheImpl(String content) {
        super(content);
    }

    /**
     * 解密许可缓存内容：无法解密，总是拒绝
     */
    public List<JSONObject> getDecryptedData() throws Exception {
        throw new Exception(REFUSED);
    }
}
