/*
 * Exercises licence import on licences built in memory rather than parsed from files. tenant()
 * saves a fresh environment and builds a private-source tenant, code() derives the software code a
 * licence must carry to match that tenant, and licenseGroup() saves standard group rows. Raw
 * content is only checked for its refusal. The other tests pass SuppliedLicense objects to
 * LicenseAccessService.beforeUpdate and then LicenseService.updateLicense, and read back the saved
 * rows, the display view, group rights and the data-centre count. Each test tags its rows with
 * System.nanoTime() so repeated runs on one store do not collide.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.kd.tenant.license.License;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.TestData;
import kd.bos.mc.license.LicenseProperty;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.LicenseUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.jupiter.api.Test;

class J27LicenseImportTest {

    /**
     * Validity window shared by every licence built in this class; the tests read it as still in
     * force.
     */
    static final Date BEGIN = DateUtils.getDateByString("2024-01-01 00:00:00");
    static final Date END = DateUtils.getDateByString("2099-01-01 00:00:00");

    /**
     * The environment is saved before the tenant is built because the tenant holds it as its
     * cluster. The bill number reuses the environment's tag, so each call gives a separate tenant
     * and environment.
     */
    static Tenant tenant() {
        String tag = "j27" + System.nanoTime();
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", tag);
        SaveServiceHelper.save(new DynamicObject[]{env});
        Tenant tenant = new Tenant();
        tenant.setId(System.nanoTime());
        tenant.setBillNo(tag);
        tenant.setCreateDate(new Date());
        tenant.setCluster(env);
        tenant.setLicenseSource(LicenseSource.PRIVATE);
        return tenant;
    }

    /** 租户的软件特征码，由租户编码与创建时间生成 */
    static String code(Tenant tenant) {
        // The creation date goes through DateUtils.getDateWithoutMs before String.valueOf, and the
        // third argument is null. The result is what the licences below store as their software
        // code.
        return LicenseUtil.generateSignature(tenant.getBillNo(),
                String.valueOf(DateUtils.getDateWithoutMs(tenant.getCreateDate())), null);
    }

    /**
     * The saved row's id is what hasGroupRight is later called with, together with the group
     * number.
     */
    static DynamicObject licenseGroup(String number) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("mc_licensegroup");
        group.set("number", number);
        group.set("name", "分组" + number);
        SaveServiceHelper.save(new DynamicObject[]{group});
        return group;
    }

    @Test
    void contentIsRefusedWithTheLibrarysMessage() {
        Map<String, Object> content = new HashMap<>();
        // The JSON holds a key and data the licence library cannot read, so parsing fails. The
        // service raises its own message and keeps the library's refusal as the cause, which both
        // asserts rely on.
        content.put("content", "{\"secretKey\":\"k\",\"data\":\"x\"}");
        content.put("filename", "a.lic");
        Exception e = assertThrows(Exception.class,
                () -> LicenseService.getLicenseByContents(Collections.singletonList(content)));
        assertEquals("许可解析失败，详情请查看日志", e.getMessage());
        assertEquals(License.REFUSED, e.getCause().getMessage());
    }

    @Test
    void suppliedLicencesPassTheChecksAndAreSaved() throws Exception {
        Tenant tenant = tenant();
        String group = "J27G" + System.nanoTime();
        DynamicObject groupRow = licenseGroup(group);
        DynamicObject otherGroup = licenseGroup(group + "-other");
        // 标准分组之外的分组：许可平台登记的名称优先于许可中的名称
        String unlisted = "J27L" + System.nanoTime();
        TestData.save("lic_group", "number", unlisted, "name", "登记" + unlisted);
        String sn = "ISVOEM" + System.nanoTime();
        // Three module groups: the standard group with 10 seats and one app, the data-centre
        // switch group with a count of 3, and the unlisted group with 1. Using the tenant's own
        // code is what lets beforeUpdate pass.
        SuppliedLicense lic = new SuppliedLicense(sn, "PN-J27", code(tenant), BEGIN, END)
                .group(group, 10, "app1").group(LicenseService.OEM_LIC_ENABLE_DATA_CENTER_FIELD, 3, null)
                .group(unlisted, 1, null);
        List<License> files = Collections.singletonList(SuppliedLicense.file("j27.lic", lic));

        // beforeUpdate must return an empty list before updateLicense stores the file; the third
        // argument to updateLicense is false.
        assertTrue(LicenseAccessService.beforeUpdate(files, tenant).isEmpty());
        LicenseService.updateLicense(files, tenant, false);

        // The row is found by the tenant's signature as it stands after the two calls above, since
        // tenant() never sets one.
        DynamicObject saved = BusinessDataServiceHelper.loadSingle("mc_license",
                "productno,producttag,prodinstcode,enable,file,mc_licensedetail.totalcount,mc_licensedetail.group,mc_licensedetail.app",
                new QFilter[]{new QFilter("softwarecode", "=", tenant.getSignature())});
        assertEquals(sn, saved.getString("productno"));
        // The product instance code comes from the SuppliedLicense constructor, which prefixes the
        // SN with PI-.
        assertEquals("PI-" + sn, saved.getString("prodinstcode"));
        DynamicObjectCollection details = saved.getDynamicObjectCollection("mc_licensedetail");
        // There is one detail row per group. The first row is the standard group, with 10 seats
        // and its single app.
        assertEquals(3, details.size());
        assertEquals(10, details.get(0).getInt("totalcount"));
        assertEquals(1, details.get(0).getDynamicObjectCollection("app").size());
        // Rows are sorted by group number and fetched as page 0 of size 10. With that order, the
        // switch group is at index 1 and the unlisted group at index 2.
        DynamicObjectCollection shown = LicenseService.getMcLicense4Display(Collections.singletonList(
                new QFilter("licenseid", "=", saved.getPkValue())), "groupnumber", 0, 10);
        assertEquals(3, shown.size());
        assertEquals("登记" + unlisted, shown.get(2).getString("groupname"));
        assertEquals("分组" + LicenseService.OEM_LIC_ENABLE_DATA_CENTER_FIELD, shown.get(1).getString("groupname"));
        // The file entity linked from the licence row is numbered with the SN of the file's first
        // child.
        assertEquals(sn, QueryServiceHelper.queryOne("t_mc_license_file_entity", "number",
                new QFilter[]{new QFilter("id", "=", saved.getString("file"))}).getString("number"));

        // The right holds for the group the licence names and fails for the other saved group,
        // which it does not name.
        assertTrue(LicenseService.hasGroupRight(tenant.getId(), tenant.getSignature(), groupRow.getLong("id"), group));
        assertFalse(LicenseService.hasGroupRight(tenant.getId(), tenant.getSignature(), otherGroup.getLong("id"), group + "-other"));
        // The key carries the count of 3 given to the data-centre switch group, and the value is
        // true.
        Pair<Long, Boolean> dcNum = LicenseService.getOemLicEnableDataCenterNum(tenant.getSignature());
        assertEquals(3L, dcNum.getKey());
        assertTrue(dcNum.getValue());
    }

    @Test
    void duplicateProductTagAndWrongSoftwareCodeAreRefused() {
        Tenant tenant = tenant();
        SuppliedLicense a = new SuppliedLicense("SN-A" + System.nanoTime(), "PN-DUP", code(tenant), BEGIN, END).group("G1", 1, null);
        SuppliedLicense b = new SuppliedLicense("SN-B" + System.nanoTime(), "PN-DUP", code(tenant), BEGIN, END).group("G1", 1, null);
        // Two product licences in one file share the tag PN-DUP, and that alone triggers the
        // refusal.
        Exception dup = assertThrows(Exception.class, () -> LicenseAccessService.beforeUpdate(
                Collections.singletonList(SuppliedLicense.file("dup.lic", a, b)), tenant));
        assertEquals("存在相同产品标识的许可信息，请检查", dup.getMessage());

        // Any code other than the tenant's generated one will do here. The refusal message names
        // the file, other.lic.
        SuppliedLicense other = new SuppliedLicense("SN-C" + System.nanoTime(), "PN-C", "0000000000000000", BEGIN, END).group("G1", 1, null);
        Exception wrong = assertThrows(Exception.class, () -> LicenseAccessService.beforeUpdate(
                Arrays.asList(SuppliedLicense.file("other.lic", other)), tenant));
        assertEquals("许可[other.lic]软件特征码不匹配", wrong.getMessage());
    }

    @Test
    void licencePropertiesAreKeptPerLicence() {
        String licenceId = "J27P" + System.nanoTime();
        LicenseProperty prop = new LicenseProperty();
        prop.setLicenseID(licenceId);
        prop.setKey("maxusers");
        prop.setValue("50");
        LicensePropertyService.save(Collections.singletonList(prop));

        List<LicenseProperty> read = LicensePropertyService.getLicenseByLicenseID(licenceId);
        assertEquals(1, read.size());
        assertEquals("50", read.get(0).getValue());
        // The licence id is passed as the file id here, and afterwards the same lookup finds
        // nothing.
        LicensePropertyService.deleteByFileId(licenceId);
        assertTrue(LicensePropertyService.getLicenseByLicenseID(licenceId).isEmpty());
    }
}
