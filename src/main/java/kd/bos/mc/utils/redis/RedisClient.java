/*
 * Parses a Redis connection string into either a JedisCluster or a single Jedis client, checks it
 * with PING in test(), and releases it in close(). The constructor sets exactly one of the two
 * fields, and test and close both branch on which one is set.
 */
package kd.bos.mc.utils.redis;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.utils.ComponentTester;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.JedisCluster;

/**
 * redis 客户端（Jedis），连接串格式见 RedisConnectionComposer：{mode}://{ip:port[,ip:port]}[?password=xx]
 * cluster 模式连接集群，其余连接第一个地址；连接不上时 test() 抛出 Jedis 的连接异常
 */
public class RedisClient implements ComponentTester, AutoCloseable {

    private static final String CLUSTER = "cluster";
    private static final String PASSWORD = "password=";
    private static final int TIMEOUT = 5000;

    private Jedis jedis;
    private JedisCluster cluster;

    public RedisClient(String connection) {
        int modeIdx = connection.indexOf("://");
        String mode = modeIdx < 0 ? "redis" : connection.substring(0, modeIdx);
        String[] parts = connection.substring(modeIdx < 0 ? 0 : modeIdx + 3).split("\\?", 2);
        // Only a query starting with "password=" is read. Anything else leaves the password null,
        // so no password is sent.
        String password = parts.length > 1 && parts[1].startsWith(PASSWORD) ? parts[1].substring(PASSWORD.length()) : null;
        Set<HostAndPort> nodes = Arrays.stream(parts[0].split(",")).map(s -> HostAndPort.from(s.trim()))
                .collect(Collectors.toSet());
        JedisClientConfig config = DefaultJedisClientConfig.builder().connectionTimeoutMillis(TIMEOUT)
                .socketTimeoutMillis(TIMEOUT).password(password).build();
        if (CLUSTER.equals(mode)) {
            cluster = new JedisCluster(nodes, config);
        } else {
            // Non-cluster modes connect to a single node taken from the parsed set.
            jedis = new Jedis(nodes.iterator().next(), config);
        }
    }

    @Override
    public boolean test() {
        return "PONG".equalsIgnoreCase(cluster != null ? cluster.ping() : jedis.ping());
    }

    @Override
    public void close() {
        if (cluster != null) {
            cluster.close();
        } else {
            jedis.close();
        }
    }
}
