/*
 * Builds License objects in memory, with fields assigned directly instead of parsed from a file.
 * The constructor fills one product licence. file() wraps one or more children in a file licence
 * copied from the first child and links each child back to it as parent. group() and feature()
 * append module and feature entries and return this, so calls chain.
 */
package kd.bos.mc.service;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.License;
import com.kd.tenant.license.LicenseProductCustomer;
import com.kd.tenant.license.ModuleLicenseInfo;

/**
 * 测试自带的已读许可（许可库在此不能校验任何许可，测试从校验之后开始）
 */
public class SuppliedLicense extends License {

    public SuppliedLicense(String sn, String productTag, String softwareCode, Date begin, Date end) {
        // The JSON passed to the superclass carries only sn and tag; the fields the tests check
        // are assigned below.
        super("{\"sn\":\"" + sn + "\",\"tag\":\"" + productTag + "\"}");
        this.id = sn;
        this.productTag = productTag;
        this.softwareCode = softwareCode;
        this.source = "KBC";
        this.softwareName = "cosmic";
        this.version = "5.0";
        // The PI- prefix and the tid- customer id are what the tests expect on the saved rows.
        this.productInstanceID = "PI-" + sn;
        this.createDate = begin;
        this.expireDate = end;
        this.type = 1;
        this.customer = new LicenseProductCustomer("tid-" + sn);
    }

    /**
     * 许可文件：子许可为自身的一份产品许可
     */
    public static SuppliedLicense file(String filename, SuppliedLicense... children) {
        // At least one child is needed, because the file takes its SN, tag, code and dates from
        // children[0].
        SuppliedLicense first = children[0];
        SuppliedLicense file = new SuppliedLicense(first.id, first.productTag, first.softwareCode, first.createDate, first.expireDate);
        file.filename = filename;
        for (SuppliedLicense child : children) {
            file.children.add(child);
            child.parent = file;
        }
        return file;
    }

    public SuppliedLicense group(String number, int count, String appNumber) {
        ModuleLicenseInfo info = new ModuleLicenseInfo(number, "分组" + number, createDate, expireDate, count);
        // An app entry is added only when appNumber is non-null. Its dates are fixed strings
        // matching the window the tests use.
        if (appNumber != null) {
            Map<String, Object> app = new HashMap<>();
            app.put("simpleCode", appNumber);
            app.put("name", "应用" + appNumber);
            app.put("beginDate", "2024-01-01 00:00:00");
            app.put("endDate", "2099-01-01 00:00:00");
            info.getSubModules().add(app);
        }
        moduleDetails.add(info);
        return this;
    }

    public SuppliedLicense feature(String number, String status) {
        // Feature dates reuse this licence's createDate and expireDate.
        features.add(new JSONObject().fluentPut("number", number).fluentPut("name", "特性" + number)
                .fluentPut("status", status).fluentPut("startDate", createDate).fluentPut("endDate", expireDate));
        return this;
    }
}
