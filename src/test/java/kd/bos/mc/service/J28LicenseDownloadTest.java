/*
 * Points the licence download endpoints at a local LicenseServer stub and checks that each
 * download path surfaces the stub's refusal. The private API, ISV API and cloud API URLs are
 * system properties set once before all tests and cleared after them. The server must be started
 * before url() is read. tenant() gives a tenant with a fixed signature and product instance code
 * for the chosen source.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.stubserver.LicenseServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J28LicenseDownloadTest {

    static final LicenseServer SERVER = new LicenseServer();

    @BeforeAll
    static void start() throws IOException {
        SERVER.start();
        System.setProperty("license.private.api", SERVER.url() + "license");
        System.setProperty("license.private.isvApi", SERVER.url() + "isv");
        // The cloud URL keeps ${tenantId}, ${softwareCode} and ${productInstanceCode} as literal
        // placeholders in its path.
        System.setProperty("license.cloud_sz_kd.api", SERVER.url() + "cloud/${tenantId}/${softwareCode}/${productInstanceCode}");
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
        System.clearProperty("license.private.api");
        System.clearProperty("license.private.isvApi");
        System.clearProperty("license.cloud_sz_kd.api");
    }

    static Tenant tenant(LicenseSource source) {
        Tenant tenant = new Tenant();
        tenant.setBillNo("j28" + System.nanoTime());
        tenant.setSignature("J28SIGNATURE0001");
        tenant.setProdnstCode("PI-J28");
        tenant.setLicenseSource(source);
        return tenant;
    }

    @Test
    void privateCloudServerRefusesTheSnAndTheDownload() {
        // First an SN with a CD key and no instance code, then the reverse; both return the stub's
        // refusal unchanged.
        Exception bySn = assertThrows(Exception.class,
                () -> LicenseService.getContentsByApi(tenant(LicenseSource.PRIVATE), "SN12345678", "CDKEY", ""));
        assertEquals(LicenseServer.REFUSAL, bySn.getMessage());
        Exception byCode = assertThrows(Exception.class,
                () -> LicenseService.getContentsByApi(tenant(LicenseSource.PRIVATE), "SN-J28", "", "PI-J28"));
        assertEquals(LicenseServer.REFUSAL, byCode.getMessage());
    }

    @Test
    void isvAndPublicServersRefuse() {
        Exception dev = assertThrows(Exception.class,
                () -> LicenseService.getContentsByApi(tenant(LicenseSource.PRIVATE), "ISVDEV-J28", "", ""));
        assertEquals(LicenseServer.REFUSAL, dev.getMessage());
        Exception cloud = assertThrows(Exception.class,
                () -> LicenseService.getContentsByPublic(tenant(LicenseSource.CLOUD_SZ_KD)));
        // The public download adds the prefix 下载许可失败： to the refusal text.
        assertEquals("下载许可失败：" + LicenseServer.REFUSAL, cloud.getMessage());
    }
}
