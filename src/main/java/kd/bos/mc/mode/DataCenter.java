/*
 * Serializable snapshot of a data center: identity, contact details, login and database settings,
 * feature flags, timestamps, its database list, and per-product version and display-name maps. The
 * object is a plain holder filled through setters. DbSourceService reads the database list to find
 * the sys, sys.meta and wfs entries. The two product maps start empty and have only getters, so
 * they are filled by writing into the map that getVersions or getDisplayName returns.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据中心信息
 */
public class DataCenter implements Serializable {

    /**
     * Serializing a DataCenter also writes yzjCompany and every DataBase in dataBaseList, so a
     * non-null value of a non-serializable type there makes writeObject throw
     * NotSerializableException. Keep this id in step with incompatible field changes.
     */
    private static final long serialVersionUID = 3459182047610377231L;

    /**
     * The boxed Long fields (centerId, tenantId, esCluster, olapBudget and dataWarehouse) are null
     * until set, and unboxing an unset one throws NullPointerException.
     */
    private Long centerId;
    private Long tenantId;
    private String dcName;
    private String code;
    private String adminPhone;
    private String adminEmail;
    private String userPhone;
    private String outSystemFlag;
    private String version;
    private String loginType;
    private String ssoPlugin;
    private String dbRule;
    private String dcDomain;
    /**
     * Held as raw strings; this class neither parses nor validates them.
     */
    private String esLogIds;
    private String olapIds;
    private String esLogArchiveInfo;
    /**
     * Primitive flags default to false, so a DataCenter built without setting them reads as not
     * enabled, not read-only and so on.
     */
    private boolean enable;
    private boolean synchronize;
    private boolean hasSynchronize;
    private boolean dbReadOnly;
    private boolean dtsEnable;
    private boolean esLogEnable;
    private Long esCluster;
    private Long olapBudget;
    private Long dataWarehouse;
    /**
     * Timestamps are stored by reference, so changing the passed Date later also changes the value
     * here.
     */
    private Date createTime;
    private Date modifyTime;
    private YzjCompany yzjCompany;
    /**
     * Stays null until set. DbSourceService returns null for a null list instead of failing, and
     * the list is kept by reference, not copied.
     */
    private List<DataBase> dataBaseList;
    /**
     * Exposed as isDefault and setDefault, so bean-style tools see a property named default.
     */
    private boolean isDefault;
    //<产品编码，版本号>
    private Map<String, String> versions = new HashMap<>();
    //<产品编码，显示名称>
    private Map<String, String> displayName = new HashMap<>();

    public Long getCenterId() {
        return centerId;
    }

    public void setCenterId(Long centerId) {
        this.centerId = centerId;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public String getDcName() {
        return dcName;
    }

    public void setDcName(String dcName) {
        this.dcName = dcName;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAdminPhone() {
        return adminPhone;
    }

    public void setAdminPhone(String adminPhone) {
        this.adminPhone = adminPhone;
    }

    public String getAdminEmail() {
        return adminEmail;
    }

    public void setAdminEmail(String adminEmail) {
        this.adminEmail = adminEmail;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public String getOutSystemFlag() {
        return outSystemFlag;
    }

    public void setOutSystemFlag(String outSystemFlag) {
        this.outSystemFlag = outSystemFlag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getSsoPlugin() {
        return ssoPlugin;
    }

    public void setSsoPlugin(String ssoPlugin) {
        this.ssoPlugin = ssoPlugin;
    }

    public String getDbRule() {
        return dbRule;
    }

    public void setDbRule(String dbRule) {
        this.dbRule = dbRule;
    }

    public String getDcDomain() {
        return dcDomain;
    }

    public void setDcDomain(String dcDomain) {
        this.dcDomain = dcDomain;
    }

    public String getEsLogIds() {
        return esLogIds;
    }

    public void setEsLogIds(String esLogIds) {
        this.esLogIds = esLogIds;
    }

    public String getOlapIds() {
        return olapIds;
    }

    public void setOlapIds(String olapIds) {
        this.olapIds = olapIds;
    }

    public String getEsLogArchiveInfo() {
        return esLogArchiveInfo;
    }

    public void setEsLogArchiveInfo(String esLogArchiveInfo) {
        this.esLogArchiveInfo = esLogArchiveInfo;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isSynchronize() {
        return synchronize;
    }

    public void setSynchronize(boolean synchronize) {
        this.synchronize = synchronize;
    }

    public boolean isHasSynchronize() {
        return hasSynchronize;
    }

    public void setHasSynchronize(boolean hasSynchronize) {
        this.hasSynchronize = hasSynchronize;
    }

    public boolean isDbReadOnly() {
        return dbReadOnly;
    }

    public void setDbReadOnly(boolean dbReadOnly) {
        this.dbReadOnly = dbReadOnly;
    }

    public boolean isDtsEnable() {
        return dtsEnable;
    }

    public void setDtsEnable(boolean dtsEnable) {
        this.dtsEnable = dtsEnable;
    }

    public boolean isEsLogEnable() {
        return esLogEnable;
    }

    public void setEsLogEnable(boolean esLogEnable) {
        this.esLogEnable = esLogEnable;
    }

    public Long getEsCluster() {
        return esCluster;
    }

    public void setEsCluster(Long esCluster) {
        this.esCluster = esCluster;
    }

    public Long getOlapBudget() {
        return olapBudget;
    }

    public void setOlapBudget(Long olapBudget) {
        this.olapBudget = olapBudget;
    }

    public Long getDataWarehouse() {
        return dataWarehouse;
    }

    public void setDataWarehouse(Long dataWarehouse) {
        this.dataWarehouse = dataWarehouse;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public YzjCompany getYzjCompany() {
        return yzjCompany;
    }

    public void setYzjCompany(YzjCompany yzjCompany) {
        this.yzjCompany = yzjCompany;
    }

    public List<DataBase> getDataBaseList() {
        return dataBaseList;
    }

    public void setDataBaseList(List<DataBase> dataBaseList) {
        this.dataBaseList = dataBaseList;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Returns the live map, not a copy, so entries a caller puts, for example product code to
     * version, change this data center's map.
     */
    public Map<String, String> getVersions() {
        return versions;
    }

    /**
     * The same live-map rule applies as for versions; both maps are HashMaps, so iteration order
     * is unspecified.
     */
    public Map<String, String> getDisplayName() {
        return displayName;
    }
}
