/*
 * Stand-in for the licence library's com.kd.tenant.license.ModuleLicenseInfo: one licensed group of a
 * licence (group number, name, period, count, the rent ranges and the apps in it).
 */
package com.kd.tenant.license;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ModuleLicenseInfo {

    private final String moduleName;
    private String groupName;
    private long groupId;
    private final Date beginDate;
    private final Date endDate;
    private final int licenseNum;
    private final List<Map<String, Object>> rentRange = new ArrayList<>();
    private final List<Object> subModules = new ArrayList<>();

    public ModuleLicenseInfo(String moduleName, String groupName, Date beginDate, Date endDate, int licenseNum) {
        this.moduleName = moduleName;
        this.groupName = groupName;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.licenseNum = licenseNum;
    }

    public String getModuleName() { return moduleName; }
    public String getGroupName() { return groupName; }
    public void setGroupName(String groupName) { this.groupName = groupName; }
    public long getGroupId() { return groupId; }
    public Date getBeginDate() { return beginDate; }
    public Date getEndDate() { return endDate; }
    public int getLicenseNum() { return licenseNum; }
    public List<Map<String, Object>> getRentRange() { return rentRange; }
    public List getSubModules() { return subModules; }
}
