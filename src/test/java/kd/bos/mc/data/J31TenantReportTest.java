/*
 * Checks data reporting against two stub servers started once for the class.
 * DataApiService.sendTenant posts a tenant record to the DataOne server, and DataReportPoster
 * posts telemetry events that must pass the server's signature check. The dataOne.url and
 * dataReport.url system properties point the reporters at these servers and are cleared after the
 * class. Each test tags its rows with System.nanoTime so it can find its own records among those
 * of other tests.
 */
package kd.bos.mc.data;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.SuppliedLicense;
import kd.bos.mc.utils.DataReportPoster;
import kd.bos.mc.utils.DateUtils;
import kd.bos.stubserver.DataOneServer;
import kd.bos.stubserver.TelemetryServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J31TenantReportTest {

    static final DataOneServer DATA_ONE = new DataOneServer("/dataone/api/tenants", "mc-local", "mc-local-secret");
    static final TelemetryServer TELEMETRY = new TelemetryServer("mc-local", "mc-local-secret");

    @BeforeAll
    static void start() throws IOException {
        DATA_ONE.start();
        TELEMETRY.start();
        // The path is appended without a leading slash, so url() is expected to end with one.
        System.setProperty("dataOne.url", DATA_ONE.url() + "dataone/api/tenants");
        System.setProperty("dataReport.url", "http://127.0.0.1:" + TELEMETRY.port());
    }

    @AfterAll
    static void stop() {
        DATA_ONE.stop();
        TELEMETRY.stop();
        System.clearProperty("dataOne.url");
        System.clearProperty("dataReport.url");
    }

    /**
     * First received tenant record whose tenantid equals the bill number, or null when none
     * arrived.
     */
    static JSONObject received(String billNo) {
        return DATA_ONE.records(DataConstants.TABLE_NAME_TENANTS).stream()
                .filter(r -> billNo.equals(r.getString("tenantid"))).findFirst().orElse(null);
    }

    @Test
    void tenantReportReachesDataOneWithItsFields() {
        String tag = "j31" + System.nanoTime();
        Date active = DateUtils.getDateByString("2024-01-01 00:00:00");
        // Found through the tenant's product instance code "PI-"+tag. Type 1 is reported below as
        // LicenseType.OFFICIAL.
        save("mc_license", "prodinstcode", "PI-" + tag, "type", 1, "activedate", active,
                "expdate", DateUtils.getDateByString("2099-01-01 00:00:00"));
        Tenant tenant = new Tenant();
        tenant.setBillNo(tag);
        tenant.setName("租户" + tag);
        tenant.setSignature("J31SIGNATURE0001");
        tenant.setProdnstCode("PI-" + tag);
        tenant.setLicenseSource(LicenseSource.PRIVATE);

        DataApiService.sendTenant(tenant);

        JSONObject record = received(tag);
        assertEquals("租户" + tag, record.getString("company"));
        assertEquals("J31SIGNATURE0001", record.getString("software_number"));
        assertEquals(TenantType.getValue(LicenseSource.PRIVATE), record.getString("tenant_type"));
        // The licence creation time is sent as epoch milliseconds in text form.
        assertEquals(String.valueOf(active.getTime()), record.getString("license_create_time"));
        assertEquals(LicenseType.OFFICIAL.getValue(), record.getString("license_type"));
        // The instance number is the Base64 encoding of the UTF-8 product instance code.
        assertEquals(Base64.getEncoder().encodeToString(("PI-" + tag).getBytes(StandardCharsets.UTF_8)),
                record.getString("instance_number"));
    }

    @Test
    void tenantWithoutLicenceIsReportedWithEmptyLicenceFields() {
        Tenant tenant = new Tenant();
        tenant.setBillNo("j31" + System.nanoTime());
        tenant.setLicenseSource(LicenseSource.PRIVATE);
        DataApiService.sendTenant(tenant);
        JSONObject record = received(tenant.getBillNo());
        // Without a licence row, the licence fields are sent as empty strings.
        assertEquals("", record.getString("license_type"));
        assertEquals("", record.getString("license_create_time"));
    }

    @Test
    void telemetryPostsPassTheServersSignatureCheck() {
        String tag = "j31" + System.nanoTime();
        // An environment and a tenant with only the fields this test needs. The tenant's signature
        // matches the licence below.
        long env = id("mc_environment_entity", "number", tag);
        long tenant = id("mc_tenants", "number", tag, "billno", tag, "signature", "J31SIGNATURE0002");
        // True when the telemetry server accepts the signed post.
        assertTrue(DataReportPoster.post(env, "[{\"event_name\":\"ping\"}]"));

        SuppliedLicense lic = new SuppliedLicense("SN-" + tag, "PN-J31", "J31SIGNATURE0002",
                DateUtils.getDateByString("2024-01-01 00:00:00"), DateUtils.getDateByString("2099-01-01 00:00:00"));
        // Only the event names, environment, tenant ids and licences are given; the other
        // arguments are null.
        new DataReportPoster(Collections.singletonList("license_active"), env, null,
                Collections.singletonList(tenant), null, Collections.singletonList(lic)).run();
        // The most recent post holds the licence event. Its expiry is sent as yyyy-MM-dd taken
        // from the licence's expiry date.
        JSONObject event = JSONArray.parseArray(TELEMETRY.posts().get(TELEMETRY.posts().size() - 1)).getJSONObject(0);
        assertEquals("license_active", event.getString("event_name"));
        JSONObject var = event.getJSONArray("var").getJSONObject(0);
        assertEquals("2099-01-01", var.getString("expire_date"));
        assertEquals("J31SIGNATURE0002", var.getString("software_number"));
    }
}
