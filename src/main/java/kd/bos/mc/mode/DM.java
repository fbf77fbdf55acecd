/*
 * Holds the string properties of one property object plus a force flag, which can be filled in two
 * ways: the no-argument constructor followed by setters, or DM.create() returning a DMBuilder
 * whose chained setters are copied into a new DM by build(). Instances are mutable, so code that
 * needs an independent snapshot uses copy() or the static list copy, both of which go through the
 * shallow clone(). Every field is a String or a boolean, so that shallow clone already gives an
 * object that later setter calls on the original cannot change.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mc.core.framework.Sortable;

/**
 * 属性对象
 */
public class DM implements Sortable, Cloneable, Serializable {

    /**
     * 密钥
     */
    private String secret;
    private String dmUrl;
    private String dmPath;
    /**
     * 日志ID
     */
    private String logId;
    private String ver;
    /**
     * 对应集群ID的json
     */
    private String appIds;

    private String appName;
    private String productNumber;
    private String productName;
    private String productVersion;
    private String isv;
    private String releaseTime;

    private String displayName;
    private String stdDisplayName;
    private String starryDisplayName;
    /**
     * 业务名称
     */
    private String name;
    private boolean isForce;
    /**
     * 说明属性对象所属的套件类型
     */
    private String regionType;
    /**
     * 对应的格式版本
     */
    private String formatVer;

    /**
     * Only the no-argument constructor keeps this empty-string default. The builder constructor
     * overwrites it with the builder's language, which stays null unless language(...) was called,
     * so getLanguage() can return null for built instances.
     */
    private String language = "";


    /**
     * Leaves every field null and isForce false, except language, which starts as an empty string.
     */
    public DM() {
    }

    /**
     * Copies each builder field one by one, so building again or changing the builder afterwards
     * leaves this instance untouched. A field added to both DM and DMBuilder must also be copied
     * here, or built instances will keep its default.
     */
    public DM(DMBuilder dmBuilder) {
        this.secret = dmBuilder.secret;
        this.dmUrl = dmBuilder.dmUrl;
        this.dmPath = dmBuilder.dmPath;
        this.ver = dmBuilder.ver;
        this.appIds = dmBuilder.appIds;
        this.appName = dmBuilder.appName;
        this.productNumber = dmBuilder.productNumber;
        this.productName = dmBuilder.productName;
        this.productVersion = dmBuilder.productVersion;
        this.isv = dmBuilder.isv;
        this.releaseTime = dmBuilder.releaseTime;
        this.logId = dmBuilder.logId;
        this.displayName = dmBuilder.displayName;
        this.stdDisplayName = dmBuilder.stdDisplayName;
        this.starryDisplayName = dmBuilder.starryDisplayName;
        this.name = dmBuilder.name;
        this.isForce = dmBuilder.isForce;
        this.regionType = dmBuilder.regionType;
        this.formatVer = dmBuilder.formatVer;
        this.language = dmBuilder.language;
    }

    /**
     * Entry point for the builder style, e.g. DM.create().name(n).ver(v).build(). Any field not
     * set on the builder ends up null, or false for isForce.
     */
    public static DMBuilder create() {
        return new DMBuilder();
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDmPath() {
        return dmPath;
    }

    public void setDmPath(String dmPath) {
        this.dmPath = dmPath;
    }

    /**
     * Returns the JSON text exactly as stored; nothing in this class parses or checks it.
     */
    public String getAppIds() {
        return appIds;
    }

    public void setAppIds(String appIds) {
        this.appIds = appIds;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getReleaseTime() {
        return releaseTime;
    }

    public void setReleaseTime(String releaseTime) {
        this.releaseTime = releaseTime;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getStdDisplayName() {
        return stdDisplayName;
    }

    public void setStdDisplayName(String stdDisplayName) {
        this.stdDisplayName = stdDisplayName;
    }

    public String getStarryDisplayName() {
        return starryDisplayName;
    }

    public void setStarryDisplayName(String starryDisplayName) {
        this.starryDisplayName = starryDisplayName;
    }

    /**
     * Implements the getName declared through Sortable, since Object, Cloneable and Serializable
     * declare none, and returns the business name field unchanged.
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isForce() {
        return isForce;
    }

    /**
     * Writes the isForce field. Because the getter is isForce() and the setter is setForce,
     * bean-style introspection sees this as a property named force.
     */
    public void setForce(boolean force) {
        isForce = force;
    }

    public String getRegionType() {
        return regionType;
    }

    public void setRegionType(String regionType) {
        this.regionType = regionType;
    }

    public String getLanguage() {
        return this.language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDmUrl() {
        return dmUrl;
    }

    public void setDmUrl(String dmUrl) {
        this.dmUrl = dmUrl;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getFormatVer() {
        return formatVer;
    }

    public void setFormatVer(String formatVer) {
        this.formatVer = formatVer;
    }


    /**
     * Fluent builder with one field per DM field, none of them with defaults. Each setter stores
     * its argument and returns the same builder so calls can be chained, and nothing is checked
     * before build().
     */
    public static final class DMBuilder {
        private String secret;
        private String dmUrl;
        private String dmPath;
        private String ver;
        private String appIds;
        private String appName;
        private String productNumber;
        private String productName;
        private String productVersion;
        private String isv;
        private String releaseTime;
        private String displayName;
        private String stdDisplayName;
        private String starryDisplayName;
        private String logId;
        private String name;
        private boolean isForce;
        private String formatVer;
        private String regionType;
        private String language;

        /**
         * Creates a new DM from the current values on each call, so one builder can produce
         * several instances that share no mutable state.
         */
        public DM build() {
            return new DM(this);
        }

        public DMBuilder stdDisplayName(String stdDisplayName) {
            this.stdDisplayName = stdDisplayName;
            return this;
        }

        public DMBuilder name(String name) {
            this.name = name;
            return this;
        }

        public DMBuilder appName(String appName) {
            this.appName = appName;
            return this;
        }

        public DMBuilder appIds(String appIds) {
            this.appIds = appIds;
            return this;
        }

        public DMBuilder productVersion(String productVersion) {
            this.productVersion = productVersion;
            return this;
        }

        public DMBuilder dmPath(String dmPath) {
            this.dmPath = dmPath;
            return this;
        }

        public DMBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public DMBuilder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public DMBuilder dmUrl(String dmUrl) {
            this.dmUrl = dmUrl;
            return this;
        }

        public DMBuilder ver(String ver) {
            this.ver = ver;
            return this;
        }

        public DMBuilder productNumber(String productNumber) {
            this.productNumber = productNumber;
            return this;
        }

        public DMBuilder productName(String productName) {
            this.productName = productName;
            return this;
        }

        public DMBuilder isv(String isv) {
            this.isv = isv;
            return this;
        }

        public DMBuilder releaseTime(String releaseTime) {
            this.releaseTime = releaseTime;
            return this;
        }

        public DMBuilder logId(String logId) {
            this.logId = logId;
            return this;
        }

        public DMBuilder isForce(boolean isForce) {
            this.isForce = isForce;
            return this;
        }

        public DMBuilder regionType(String regionType) {
            this.regionType = regionType;
            return this;
        }

        public DMBuilder formatVer(String formatVer) {
            this.formatVer = formatVer;
            return this;
        }

        public DMBuilder starryDisplayName(String starryDisplayName) {
            this.starryDisplayName = starryDisplayName;
            return this;
        }

        /**
         * Must be called for a built DM to have a non-null language, because this builder field
         * lacks the empty-string default of the DM field.
         */
        public DMBuilder language(String language) {
            this.language = language;
            return this;
        }
    }


    /**
     * Returns a field-by-field clone. The catch cannot trigger while DM implements Cloneable, but
     * it turns the checked exception into an unchecked one so callers need no throws clause.
     */
    public DM copy() {
        try {
            return clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("copy DM error.", e);
        }
    }

    /**
     * Maps each element through copy() into a new list. For example, a list of three DMs gives a
     * new list of three distinct DMs with equal field values. An empty list gives an empty list,
     * and a null list or a null element throws NullPointerException.
     */
    public static List<DM> copy(List<DM> original) {
        return original.stream().map(dm -> dm.copy()).collect(Collectors.toList());
    }


    /**
     * Narrows Object.clone to return DM so copy() needs no cast. Object.clone copies each field
     * reference, which is enough because all fields are immutable Strings or a primitive boolean.
     */
    @Override
    protected DM clone() throws CloneNotSupportedException {
        return (DM) super.clone();
    }
}
