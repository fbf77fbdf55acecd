/*
 * Builds the connection string that RedisClient parses, taken from a stored Redis configuration
 * object.
 */
package kd.bos.mc.utils.redis;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.entity.RedisEntity;
import kd.bos.util.StringUtils;

/**
 * 由 redis 配置拼接连接串：{mode}://{ip:port[,ip:port]}[?password=xx]
 * cluster 模式取 urls，其余取 ip:port；模式为空时为 redis
 */
public class RedisConnectionComposer {

    private static final String CLUSTER = "cluster";

    private RedisConnectionComposer() {
    }

    public static String getConnection(DynamicObject redis) {
        return getConnection(redis, false);
    }

    /**
     * @param keepEncrypted true 时保留存储的加密密码（发布到配置中心），否则解密后拼接
     */
    public static String getConnection(DynamicObject redis, boolean keepEncrypted) {
        // A null configuration yields an empty string instead of a connection string.
        if (Objects.isNull(redis)) {
            return "";
        }
        String mode = redis.getString(RedisEntity.MODE);
        mode = StringUtils.isEmpty(mode) ? "redis" : mode;
        String hosts = CLUSTER.equals(mode) ? redis.getString(RedisEntity.URLS)
                : redis.getString(RedisEntity.IP) + ":" + redis.getString(RedisEntity.PORT);
        String connection = mode + "://" + hosts;
        String password = redis.getString(RedisEntity.PSD);
        // Without a stored password the string has no query part.
        if (StringUtils.isEmpty(password)) {
            return connection;
        }
        return connection + "?password=" + (keepEncrypted ? password : Encrypters.decode(password));
    }
}
