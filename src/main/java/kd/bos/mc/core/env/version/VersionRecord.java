/*
 * Describes one upgrade record for an environment: the cluster, its tenants, the environment
 * address, export and creation times, and the upgraded products grouped by key into lists of
 * VersionDetail. The format version comes from the Version enum passed to the constructor. Every
 * other field except the identifier is filled through setters after construction. The identifier
 * is a random UUID created with each new object and, because the class is Serializable, it is
 * carried through serialization rather than being generated again.
 */
package kd.bos.mc.core.env.version;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class VersionRecord implements Serializable {

    /**
     * Fixed so that records written by one build can be read back by another as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 9183174200356623093L;

    /**
     * 升级记录主键
     */
    private final String uuid = UUID.randomUUID().toString();

    /**
     * 环境导出日期
     */
    private long exportTime;

    /**
     * 升级记录version
     */
    private final String ver;
    /**
     * 集群编号
     */
    private String clusterNumber;

    /**
     * 集群名
     */
    private String clusterName;
    /**
     * 租户列表
     */
    private List<TenantInfo> tenantList;
    /**
     * 数据记录创建时间
     */
    private long createTime;
    /**
     * 环境地址
     */
    private String domainUrl;

    /**
     * 升级的产品列表
     */
    private Map<String, List<VersionDetail>> versionDetails;

    /**
     * The only constructor, so a format version is required; the time fields start at 0 and the
     * object fields start as null until their setters are called.
     */
    public VersionRecord(Version version) {

        // The code is copied now, so a later Version.setCode call leaves this record's ver
        // unchanged.
        ver = version.getCode();
    }

    public String getUuid() {
        return uuid;
    }

    public long getExportTime() {
        return exportTime;
    }

    public void setExportTime(long exportTime) {
        this.exportTime = exportTime;
    }

    public String getVer() {
        return ver;
    }

    public String getClusterNumber() {
        return clusterNumber;
    }

    public void setClusterNumber(String clusterNumber) {
        this.clusterNumber = clusterNumber;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<TenantInfo> getTenantList() {
        return tenantList;
    }

    public void setTenantList(List<TenantInfo> tenantList) {
        this.tenantList = tenantList;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getDomainUrl() {
        return domainUrl;
    }

    public void setDomainUrl(String domainUrl) {
        this.domainUrl = domainUrl;
    }

    public Map<String, List<VersionDetail>> getVersionDetails() {
        return versionDetails;
    }

    public void setVersionDetails(Map<String, List<VersionDetail>> versionDetails) {
        this.versionDetails = versionDetails;
    }

    /**
     * Gives the format version written into each record; JSON carries the code "1.0".
     */
    public enum Version {

        JSON("1.0");

        private String code;

        Version(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        /**
         * An enum constant is a single shared instance, so this changes the code for every record
         * built afterwards, while records already built keep the value they copied.
         */
        public void setCode(String code) {
            this.code = code;
        }
    }
}
