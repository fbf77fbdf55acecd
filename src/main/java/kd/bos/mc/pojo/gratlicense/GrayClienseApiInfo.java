/*
 * Reads the gray license API settings from MCProperties.get4GrayLic once, in the constructor, and
 * exposes them through getters only. The license source chooses the account and endpoint:
 * CLOUD_SZ_KD reads the "dev." accountId and api, and every other source, null included, reads the
 * "prod." ones. getTokenParams packs seven of the values into a map for a token request and leaves
 * api out.
 */
package kd.bos.mc.pojo.gratlicense;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mc.MCProperties;
import kd.bos.mc.license.LicenseSource;

public class GrayClienseApiInfo {
    private String appId;
    private String appSecuret;
    private String user;
    private String usertype;
    private String accountId;
    private String tenantid;
    private String language;
    private String api;

    public GrayClienseApiInfo(LicenseSource licenseSource){
        this.appId = MCProperties.get4GrayLic("appId");
        this.appSecuret = MCProperties.get4GrayLic("appSecuret");
        this.user = MCProperties.get4GrayLic("user");
        this.tenantid = MCProperties.get4GrayLic("tenantid");
        this.usertype = MCProperties.get4GrayLic("usertype");
        this.language = MCProperties.get4GrayLic("language");
        // An identity check on the enum constant, so a null source takes the else branch instead
        // of throwing.
        if (licenseSource == LicenseSource.CLOUD_SZ_KD){
            this.accountId = MCProperties.get4GrayLic("dev.accountId");
            this.api = MCProperties.get4GrayLic("dev.api");
        } else {
            this.accountId = MCProperties.get4GrayLic("prod.accountId");
            this.api = MCProperties.get4GrayLic("prod.api");
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecuret() {
        return appSecuret;
    }

    public String getUser() {
        return user;
    }

    public String getUsertype() {
        return usertype;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantid() {
        return tenantid;
    }

    public String getLanguage() {
        return language;
    }

    public String getApi() {
        return api;
    }

    /**
     * Builds a new map on each call, so callers may change it without affecting this object. Each
     * key equals the property name it was read from.
     */
    public Map<String,String> getTokenParams() {
        Map<String,String> params = new HashMap<>(8);
        params.put("appId",appId);
        params.put("appSecuret",appSecuret);
        params.put("user",user);
        params.put("accountId",accountId);
        params.put("tenantid",tenantid);
        params.put("usertype",usertype);
        params.put("language",language);
        return params;
    }
}
