/*
 * Hands out markers that flag a restart or an upgrade in progress. The long overload turns an
 * environment id into an environment number and then defers to the string overload. In a
 * lightweight deployment a restart marker is kept in the process-local LocalMarkerManager and
 * reused. Otherwise a new RedisRestartMarker is built on each call. Upgrade and offline-validation
 * markers each wrap one fixed set key.
 */
package kd.bos.mc.marker;

import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.mc.Constants;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.marker.local.LocalMarkerManager;
import kd.bos.mc.marker.local.LocalRestartMarker;
import kd.bos.mc.marker.redis.RedisRestartMarker;
import kd.bos.mc.marker.redis.RedisUpgradeMarker;
import kd.bos.mc.service.EnvironmentService;

public class Markers {


    /**
     * 获取当前账套的重启Marker,默认以当前集群号识别
     */
    public static Marker restartMarker(long envId) {
        // The id equal to Constants.MC_SELF_ENV_ID is resolved from the clusterName environment
        // variable, not by lookup. If that variable is unset, null is passed on as the environment
        // number.
        if (envId == Constants.MC_SELF_ENV_ID.longValue()) {
            return restartMarker(System.getenv("clusterName"));
        } else {
            String envNumber = EnvironmentService.getEnvNumber(envId);
            return restartMarker(envNumber);
        }
    }


    /**
     * 获取当前账套的重启Marker
     */
    public static Marker restartMarker(String envNum) {
        if (CommonUtils.isLightWeightDeploy()) {
            // This key must match LocalRestartMarker.getKey. Release and forceRelease delete that
            // key, so the next call here finds nothing and builds a fresh marker.
            String key = "restart_" + RequestContext.get().getAccountId() + "_" + envNum;
            // A missing entry is created and stored under the key, so later calls in this process
            // share one counter.
            return Optional.ofNullable(LocalMarkerManager.get(key))
                    .orElseGet(() -> {
                        LocalRestartMarker marker = new LocalRestartMarker(envNum);
                        LocalMarkerManager.set(key, marker);
                        return marker;
                    });
        }
        return new RedisRestartMarker(envNum);
    }

    /**
     * 获取升级市场Marker
     */
    public static UpgradeMarker upgradeMarker() {
        return new RedisUpgradeMarker(RedisUpgradeMarker.MC_UPGRADE_NEV_KEY);
    }

    /**
     * 获取离线升级校验Marker
     */
    public static UpgradeMarker validateMarker() {
        // Passing false for containInstance stores bare ids without an instance suffix.
        // getUniqueIds then returns every member without checking which instances are live.
        return new RedisUpgradeMarker(RedisUpgradeMarker.MC_UPGRADE_VALIDATE_KEY, false);
    }


}
