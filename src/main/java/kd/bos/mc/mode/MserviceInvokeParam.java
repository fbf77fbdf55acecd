/*
 * Serializable carrier of four strings, fixed at construction and exposed only through getters;
 * the fields are protected, so subclasses can read or change them directly.
 */
package kd.bos.mc.mode;

import java.io.Serializable;

public class MserviceInvokeParam implements Serializable {
    /**
     * Fixed so that the serialized form stays compatible as long as this value does not change.
     */
    private static final long serialVersionUID = 6920971948497196056L;
    protected String mserviceUrl;
    protected String tenantAlias;
    protected String dcId;
    protected String accessToken;

    public MserviceInvokeParam(String mserviceUrl, String tenantAlias, String dcId, String accessToken) {
        this.mserviceUrl = mserviceUrl;
        this.tenantAlias = tenantAlias;
        this.dcId = dcId;
        this.accessToken = accessToken;
    }

    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public String getDcId() {
        return dcId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
