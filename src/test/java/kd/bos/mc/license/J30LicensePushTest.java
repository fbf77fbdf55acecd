/*
 * Starts a stub microservice server once for the class. It checks that LicenseUpdater sends one
 * license update call to each enabled data centre of a tenant and none to a disabled one.
 */
package kd.bos.mc.license;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import kd.bos.stubserver.MserviceServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J30LicensePushTest {

    static final MserviceServer SERVER = new MserviceServer();

    @BeforeAll
    static void start() throws IOException {
        SERVER.start();
    }

    @AfterAll
    static void stop() {
        SERVER.stop();
    }

    @Test
    void eachEnabledDataCentreGetsTheUpdateCall() {
        String tag = "j30" + System.nanoTime();
        // The cluster's serviceurl points at the stub, so update calls from the updater reach it.
        long cluster = id("mc_environment_entity", "number", tag, "serviceurl", SERVER.url());
        long tenant = id("mc_tenants", "number", tag, "billno", tag, "cluster", cluster);
        String dc1 = String.valueOf(id("mc_datacenter_entity", "number", tag + "1", "tenantid", tenant, "enable", "1"));
        String dc2 = String.valueOf(id("mc_datacenter_entity", "number", tag + "2", "tenantid", tenant, "enable", "1"));
        String off = String.valueOf(id("mc_datacenter_entity", "number", tag + "3", "tenantid", tenant, "enable", "0"));
        // The stub knows all three data centres, so a zero count for the disabled one comes from
        // the updater skipping it, not from an unknown id.
        SERVER.addTenant(tag, null, dc1, dc2, off);

        new LicenseUpdater(tenant).run();

        assertEquals(1, SERVER.licenseUpdates(dc1));
        assertEquals(1, SERVER.licenseUpdates(dc2));
        assertEquals(0, SERVER.licenseUpdates(off));
    }
}
