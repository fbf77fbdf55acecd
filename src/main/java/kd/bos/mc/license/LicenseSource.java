/*
 * Enumerates the license sources and resolves each one's server settings. Each constant carries a
 * stored value, a localized label and two flags. get maps a stored value back to a constant, and
 * the getters build configuration keys of the form license.<value>.<key> from that value. Only the
 * public source consults the tenant URL set through setCkdUrl before falling back to
 * configuration.
 */
package kd.bos.mc.license;

import kd.bos.mc.MCProperties;
import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

/**
 * 许可来源：私有云许可服务器、ISV/OEM 许可服务器、平台认证（公有云，按租户的许可地址下载）
 * 地址与凭据取自 mc.properties（license.&lt;来源&gt;.api / isvApi / clientId / clientSecret）
 */
public enum LicenseSource {

    /**
     * 私有云许可服务器
     */
    PRIVATE("private", new MultiLangEnumBridge("私有云许可服务", "LicenseSource_0", "bos-mc-core"), false, false),

    /**
     * ISV/OEM 许可服务器
     */
    ISV("isv", new MultiLangEnumBridge("ISV许可服务", "LicenseSource_1", "bos-mc-core"), false, true),

    /**
     * 平台认证（公有云），地址模板含 ${tenantId}、${softwareCode}、${productInstanceCode}
     */
    CLOUD_SZ_KD("cloud_sz_kd", new MultiLangEnumBridge("平台认证", "LicenseSource_2", "bos-mc-core"), true, false);

    private final String value;
    private final MultiLangEnumBridge description;
    private final boolean fromPublic;
    private final boolean fromIsv;
    /**
     * Set at runtime and read by getApi. Because it sits on an enum constant, it is one value per
     * JVM shared by every caller, and volatile makes a write visible to other threads.
     */
    private volatile String ckdUrl;

    LicenseSource(String value, MultiLangEnumBridge description, boolean fromPublic, boolean fromIsv) {
        this.value = value;
        this.description = description;
        this.fromPublic = fromPublic;
        this.fromIsv = fromIsv;
    }

    /**
     * 按存储值取来源，未知或为空时为私有云
     */
    public static LicenseSource get(String value) {
        // The match is exact and case-sensitive; a null or unknown value matches nothing and falls
        // through to PRIVATE.
        for (LicenseSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        return PRIVATE;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    public boolean isFromPublic() {
        return fromPublic;
    }

    public boolean isFromIsv() {
        return fromIsv;
    }

    /**
     * 租户的许可地址（平台认证时优先使用）
     */
    public void setCkdUrl(String ckdUrl) {
        this.ckdUrl = ckdUrl;
    }

    public String getApi() {
        // Only CLOUD_SZ_KD has fromPublic set, so PRIVATE and ISV always read license.private.api
        // or license.isv.api; an empty ckdUrl also falls back to configuration.
        if (fromPublic && StringUtils.isNotEmpty(ckdUrl)) {
            return ckdUrl;
        }
        return property("api");
    }

    public String getIsvApi() {
        return property("isvApi");
    }

    public String getClientId() {
        return property("clientId");
    }

    public String getClientSecret() {
        return property("clientSecret");
    }

    private String property(String key) {
        // For example, ISV with key isvApi reads license.isv.isvApi; a missing entry becomes an
        // empty string, so these getters never return null.
        String property = MCProperties.get("license." + value + "." + key);
        return property == null ? "" : property;
    }
}
