/*
 * Checks the restart, upgrade and validate markers and the SSH login lockout. Restart markers keep
 * a reentrant hold count for each environment, and handles looked up by id or by number share that
 * count. In lightweight deploy mode the restart marker stays in a local registry until it is
 * released. Upgrade markers read a shared Redis set, and the login test counts failed SSH attempts
 * against SshServerStub until it locks.
 */
package kd.bos.mc.marker;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mc.marker.redis.RedisUpgradeMarker;
import kd.bos.mc.service.McRsConfigService;
import kd.bos.stubserver.SshServerStub;

import org.junit.jupiter.api.Test;

class J39MarkersAndLoginLockTest {

    @Test
    void restartMarkerCountsAcrossHandlesAndReleases() throws Exception {
        // A nanoTime suffix gives each run a new environment number, so leftover rows from earlier
        // runs cannot clash with it.
        DynamicObject env = save("mc_environment_entity", "number", "J39-" + System.nanoTime());
        Marker marker = Markers.restartMarker(env.getLong("id"));
        assertTrue(marker.acquire());
        assertTrue(marker.acquire());
        // This handle is looked up by number rather than id but must see the same lock, so both
        // lookups resolve to one environment's state.
        Marker other = Markers.restartMarker(env.getString("number"));
        assertTrue(other.holdsLock());
        // Two acquires leave a count of 2, and one release through the other handle brings it to
        // 1, so the first handle still holds the lock.
        other.release();
        assertTrue(marker.holdsLock());
        marker.release();
        assertFalse(other.holdsLock());

        assertTrue(marker.acquire());
        // forceRelease drops the lock in one step even if the count has been raised, unlike
        // release, which lowers it by one.
        marker.forceRelease();
        assertFalse(other.holdsLock());
    }

    @Test
    void lightweightRestartMarkerIsKeptLocallyUntilReleased() throws Exception {
        // The property switches Markers to lightweight mode and is cleared in finally so later
        // tests see the default mode.
        System.setProperty("mc.lightweight.deploy", "true");
        try {
            String envNum = "J39-" + System.nanoTime();
            Marker marker = Markers.restartMarker(envNum);
            assertTrue(marker.acquire());
            // While the marker is held, a lookup by the same number returns the same instance.
            assertSame(marker, Markers.restartMarker(envNum));
            marker.release();
            assertFalse(marker.holdsLock());
            // After release, the old handle cannot acquire again, and the next lookup builds a new
            // instance.
            assertFalse(marker.acquire());
            assertNotSame(marker, Markers.restartMarker(envNum));
        } finally {
            System.clearProperty("mc.lightweight.deploy");
        }
    }

    @Test
    void upgradeMarkerKeepsLiveInstancesOnly() throws Exception {
        String live = "J39-live-" + System.nanoTime();
        String gone = "J39-gone-" + System.nanoTime();
        UpgradeMarker marker = Markers.upgradeMarker();
        assertTrue(marker.acquire(live));
        // Puts an entry for the other id straight into the upgrade set with a 60-second lifetime.
        // getUniqueIds is expected to leave it out while still reporting the id this marker
        // acquired.
        RedisUpgradeMarker.CACHE.addToSet(RedisUpgradeMarker.MC_UPGRADE_NEV_KEY, new String[]{gone + ":stopped-node"}, 60);
        assertTrue(marker.holdsLock(live));
        assertTrue(marker.getUniqueIds().contains(live));
        assertFalse(marker.getUniqueIds().contains(gone));
        marker.release(live);
        assertFalse(marker.holdsLock(live));

        UpgradeMarker validate = Markers.validateMarker();
        // The validate marker is expected to acquire and report the id that the upgrade marker
        // ignored.
        assertTrue(validate.acquire(gone));
        assertTrue(validate.getUniqueIds().contains(gone));
        validate.forceRelease();
        assertFalse(validate.holdsLock(gone));
    }

    @Test
    void sshLoginLocksAfterFiveFailures() throws Exception {
        SshServerStub ssh = new SshServerStub("mcssh", "j39-pwd");
        int port = ssh.start();
        String user = "J39-" + System.nanoTime();
        try {
            // Counts the remaining attempts down from 4 to 0, which is five wrong passwords. The
            // first four messages carry the remaining count, and the fifth switches to the
            // retry-in-30-minutes text.
            for (int left = 4; left >= 0; left--) {
                KDException e = assertThrows(KDException.class, () -> McRsConfigService.testMcSelfRsConfigs("J39",
                        "127.0.0.1", port, user, "wrong", "/tmp/j39"));
                assertTrue(e.getMessage().contains(left == 0 ? "请30分钟后重试" : "剩余尝试次数" + left + "次"), e.getMessage());
            }
            // A sixth call is rejected with the exact lockout message.
            KDException locked = assertThrows(KDException.class, () -> McRsConfigService.testMcSelfRsConfigs("J39",
                    "127.0.0.1", port, user, "wrong", "/tmp/j39"));
            assertEquals("超过最大重试次数，请30分钟后重试。", locked.getMessage());
        } finally {
            ssh.stop();
        }
    }
}
