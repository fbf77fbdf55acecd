/*
 * Restart marker whose key joins the mc:marker:restart: prefix, the current account id and the
 * environment number with colons.
 */
package kd.bos.mc.marker.redis;

import kd.bos.context.RequestContext;

public class RedisRestartMarker extends RedisMarker {
    public RedisRestartMarker(String envNum) {
        super(envNum);
    }

    @Override
    public String getKey() {
        return "mc:marker:restart:" + RequestContext.get().getAccountId() + ":" + envNum;
    }

    @Override
    public int getExpireTime() {
        // 12 * 3600 = 43200, equal to RedisUpgradeMarker.DEFAULT_EXPIRE_TIME.
        return 12 * 3600;
    }
}
