/*
 * Stand-in for the host's kd.bos.zk.ZKFactory: a started Curator client per ZooKeeper URL
 * "host:port[,host:port][/rootPath][?user=..&password=..]" (connect string = host part, digest auth when
 * user and password are given), and the URL's root path ending with "/".
 */
package kd.bos.zk;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    private ZKFactory() {
    }

    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, ZKFactory::connect);
    }

    public static String getZkRootPath(String url) {
        String address = url.split("\\?", 2)[0];
        int slash = address.indexOf('/');
        String path = slash < 0 ? "/" : address.substring(slash);
        return path.endsWith("/") ? path : path + "/";
    }

    private static CuratorFramework connect(String url) {
        String[] parts = url.split("\\?", 2);
        int slash = parts[0].indexOf('/');
        String hosts = slash < 0 ? parts[0] : parts[0].substring(0, slash);
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(hosts)
                .sessionTimeoutMs(30000)
                .connectionTimeoutMs(10000)
                .retryPolicy(new RetryNTimes(3, 1000));
        if (parts.length > 1) {
            String user = null;
            String password = null;
            for (String pair : parts[1].split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && "user".equals(pair.substring(0, eq))) {
                    user = pair.substring(eq + 1);
                } else if (eq > 0 && "password".equals(pair.substring(0, eq))) {
                    password = pair.substring(eq + 1);
                }
            }
            if (user != null && password != null) {
                builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
        }
        CuratorFramework client = builder.build();
        client.start();
        return client;
    }
}
