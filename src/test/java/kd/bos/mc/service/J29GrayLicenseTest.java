/*
 * Checks grayscale licences in two ways: the remote API call against a LicenseServer stub, and
 * GrayLicenseService saving, reading back and rolling back. The stub's URL goes into
 * grayLic.prod.api before all tests and is removed after them. Each test uses a software code made
 * unique with System.nanoTime(), so saved rows from other runs do not match.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import com.kd.tenant.license.LicenseGrayImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.GrayLicenseApiUtils;
import kd.bos.stubserver.LicenseServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J29GrayLicenseTest {

    static final LicenseServer SERVER = new LicenseServer();

    @BeforeAll
    static void start() throws IOException {
        SERVER.start();
        System.setProperty("grayLic.prod.api", SERVER.url() + "graylic");
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
        System.clearProperty("grayLic.prod.api");
    }

    @Test
    void grayscaleApiRefuses() {
        Exception e = assertThrows(Exception.class,
                () -> GrayLicenseApiUtils.getLicenses(LicenseSource.PRIVATE, "J29CODE" + System.nanoTime()));
        assertEquals(LicenseServer.REFUSAL, e.getMessage());
    }

    @Test
    void savedGrayscaleLicencesAreReadBackForTheApi() throws Exception {
        String code = "J29CODE" + System.nanoTime();
        Date begin = DateUtils.getDateByString("2024-01-01 00:00:00");
        Date end = DateUtils.getDateByString("2099-01-01 00:00:00");
        // An older licence is saved first under the same code. The second save must replace it,
        // which is why get4Api then returns one row.
        SuppliedLicense old = new SuppliedLicense("GRAY-OLD", "cosmic", code, begin, end).feature("F0", "1");
        GrayLicenseService.saveLicenses(Collections.singletonList(SuppliedLicense.file("old", old)), code);
        SuppliedLicense lic = new SuppliedLicense("GRAY-" + code, "cosmic", code, begin, end)
                .feature("F1", "1").feature("F2", "0");
        GrayLicenseService.saveLicenses(Collections.singletonList(SuppliedLicense.file("gray", lic)), code);

        DynamicObject[] rows = GrayLicenseService.get4Api(code);
        assertEquals(1, rows.length);
        assertEquals("GRAY-" + code, rows[0].getString("productno"));
        // The tid comes from the customer the SuppliedLicense constructor builds, which is tid-
        // followed by the SN.
        assertEquals("tid-GRAY-" + code, rows[0].getString("tid"));
        DynamicObjectCollection features = rows[0].getDynamicObjectCollection("mc_gray_featuredetail");
        assertEquals(2, features.size());
        // Features keep the order they were added, so F2, with status 0, is at index 1.
        assertEquals("F2", features.get(1).getString("featurenumber"));
        assertEquals("0", features.get(1).getString("featurestatus"));
        assertTrue(GrayLicenseService.exitLicenseBySoftwareCode(code));

        // 许可库未能读出的许可：保存失败并回滚，已有许可仍然启用
        SuppliedLicense file = SuppliedLicense.file("refused", new SuppliedLicense("GRAY-NEW" + code, "cosmic", code, begin, end));
        // The raw gray licence is added next to the SuppliedLicense child. The file therefore
        // holds one readable licence and one that the library cannot read.
        file.getChildren().add(new LicenseGrayImpl("{\"data\":\"" + code + "\"}"));
        assertThrows(Exception.class, () -> GrayLicenseService.saveLicenses(Collections.singletonList(file), code));
        // The earlier save's row is still the only one returned.
        rows = GrayLicenseService.get4Api(code);
        assertEquals(1, rows.length);
        assertEquals("GRAY-" + code, rows[0].getString("productno"));
    }
}
