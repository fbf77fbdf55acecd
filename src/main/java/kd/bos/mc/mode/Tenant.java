/*
 * Mutable holder for one tenant's attributes, filled through setters and read elsewhere;
 * ServiceForbiddenInfo.transform uses its id, billNo and the primary key of its cluster object.
 */
package kd.bos.mc.mode;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.license.LicenseSource;

public class Tenant {
	private long id;
	private String name;
	/**
	 * Passed as the tenant number to ForBiddenService.getFormFunctions when display names are
	 * resolved.
	 */
	private String billNo;
	private String domainName;
	private long timeZone;
	private List<Language> language;
	private String signature;
	private String prodnstCode;
	/**
	 * The cluster is kept as a raw DynamicObject; callers read its primary key and cast it to
	 * Long, so that key must be a Long.
	 */
	private DynamicObject cluster;
	//租户许可数
	private int licenseNum;
	//租户数据中心数
	private int datacenterNum;
	private Date expireDate;
	private Date createDate;
	private Date modifyDate;
	private boolean isSynchronized;
	private boolean joinImprovement;
	private boolean newLicense;
	private LicenseSource licenseSource;
	/**
	 * A boxed Long that can be null, unlike the primitive id, which defaults to 0.
	 */
	private Long languageID;
	private String licenseUrl;
	private String licenseServer;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public long getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(long timeZone) {
		this.timeZone = timeZone;
	}

	public List<Language> getLanguage() {
		return language;
	}

	public void setLanguage(List<Language> language) {
		this.language = language;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getProdnstCode() {
		return prodnstCode;
	}

	public void setProdnstCode(String prodnstCode) {
		this.prodnstCode = prodnstCode;
	}

	public DynamicObject getCluster() {
		return cluster;
	}

	public void setCluster(DynamicObject cluster) {
		this.cluster = cluster;
	}

	public int getLicenseNum() {
		return licenseNum;
	}

	public void setLicenseNum(int licenseNum) {
		this.licenseNum = licenseNum;
	}

	public int getDatacenterNum() {
		return datacenterNum;
	}

	public void setDatacenterNum(int datacenterNum) {
		this.datacenterNum = datacenterNum;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public boolean isSynchronized() {
		return isSynchronized;
	}

	/**
	 * Writes the isSynchronized field that isSynchronized() returns.
	 */
	public void setSynchronized(boolean aSynchronized) {
		isSynchronized = aSynchronized;
	}

	public boolean isJoinImprovement() {
		return joinImprovement;
	}

	public void setJoinImprovement(boolean joinImprovement) {
		this.joinImprovement = joinImprovement;
	}

	public boolean isNewLicense() {
		return newLicense;
	}

	public void setNewLicense(boolean newLicense) {
		this.newLicense = newLicense;
	}

	/**
	 * Each read copies the current licenseUrl into the license source as its ckd URL, so a later
	 * setLicenseUrl still shows up here; a tenant with no license source set throws
	 * NullPointerException on this call.
	 */
	public LicenseSource getLicenseSource() {
		licenseSource.setCkdUrl(licenseUrl);
		return licenseSource;
	}

	public void setLicenseSource(LicenseSource licenseSource) {
		this.licenseSource = licenseSource;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}

	public Long getLanguageID() {
		return languageID;
	}

	public void setLanguageID(Long languageID) {
		this.languageID = languageID;
	}

	public String getLicenseUrl() {
		return licenseUrl;
	}

	public void setLicenseUrl(String licenseUrl) {
		this.licenseUrl = licenseUrl;
	}

	public String getLicenseServer() {
		return licenseServer;
	}

	public void setLicenseServer(String licenseServer) {
		this.licenseServer = licenseServer;
	}
}
