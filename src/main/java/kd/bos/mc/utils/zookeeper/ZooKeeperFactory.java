/*
 * Builds and caches one started Curator client per connection URL of the form given in the class
 * comment. getZKClient hands each distinct URL string to create on first request, and later calls
 * with the identical string share that client, so URLs that differ only in spelling or parameter
 * order get separate clients. create removes the root path and the query to get the connect
 * string. parseRootPath reads the same URL on its own, so callers pair the root path with the
 * client.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;

/**
 * zookeeper 客户端工厂
 * 地址格式：ip:port[,ip:port][/rootPath/][?user=xx&password=xx]
 */
public class ZooKeeperFactory {

    private static final Logger logger = LoggerBuilder.getLogger(ZooKeeperFactory.class);

    private static final int SESSION_TIMEOUT = 60000;
    private static final int CONNECTION_TIMEOUT = 5000;

    /**
     * Keyed by the whole URL, root path and credentials included; computeIfAbsent runs create at
     * most once per key, and if create throws, nothing is stored and the next call tries again.
     */
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private ZooKeeperFactory() {
    }

    /**
     * 按地址获取（缓存的）客户端
     */
    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, ZooKeeperFactory::create);
    }

    /**
     * 解析根路径，以/结尾；地址中无路径时为 /
     */
    public static String parseRootPath(String url) {
        // For "host1:2181,host2:2181/mc?user=a&password=b" the address is
        // "host1:2181,host2:2181/mc", the first '/' gives "/mc", and the result is "/mc/";
        // "host1:2181" alone gives "/".
        String address = url.split("\\?")[0];
        int index = address.indexOf('/');
        if (index < 0) {
            return "/";
        }
        String path = address.substring(index);
        return path.endsWith("/") ? path : path + "/";
    }

    private static CuratorFramework create(String url) {
        // The limit of 2 keeps any later '?' inside the parameter text.
        String[] parts = url.split("\\?", 2);
        String address = parts[0];
        int index = address.indexOf('/');
        // Everything before the first '/' is the host list, e.g. "host1:2181,host2:2181".
        String connectString = index < 0 ? address : address.substring(0, index);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(connectString)
                .sessionTimeoutMs(SESSION_TIMEOUT)
                .connectionTimeoutMs(CONNECTION_TIMEOUT)
                .retryPolicy(new ExponentialBackoffRetry(1000, 3));
        String user = null;
        String password = null;
        if (parts.length > 1) {
            // Each parameter splits on its first '=', so a password may contain '=' but not '&';
            // values are not URL-decoded, unknown keys and entries without '=' are ignored, and a
            // repeated key keeps its last value.
            for (String param : parts[1].split("&")) {
                String[] kv = param.split("=", 2);
                if (kv.length == 2 && "user".equals(kv[0])) {
                    user = kv[1];
                } else if (kv.length == 2 && "password".equals(kv[0])) {
                    password = kv[1];
                }
            }
        }
        // A user without a password, or the reverse, is dropped and the client connects without
        // digest authorization.
        if (user != null && password != null) {
            builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        }
        CuratorFramework client = builder.build();
        // Started before it is cached, so every caller gets a started client; start does not wait
        // for the connection itself.
        client.start();
        logger.info("zookeeper client started: {}", connectString);
        return client;
    }
}
