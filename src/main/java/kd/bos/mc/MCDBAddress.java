/*
 * Builds database addresses from a connection record or from plain values, and picks the node used
 * for writes. A record flagged iscluster gives one address per entryentity row. A record without
 * that flag, or with an empty entry list, falls back to its single ip/port. Callers set the
 * writeable flag, and getWriteable reads it.
 */
package kd.bos.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 数据库服务地址。集群模式的连接有多个地址，写操作使用可写（主）节点。
 */
public class MCDBAddress extends MCAddress {

    /**
     * Defaults to false; when no address sets it, getWriteable returns the first address.
     */
    private boolean writeable = false;

    public MCDBAddress(String host, int port) {
        super(host, port);
    }

    /**
     * 数据库连接（mc_dbconnection_entity 等）的地址：集群模式取分录 ips/ports，否则取 ip/port
     */
    public static List<MCDBAddress> convert(DynamicObject conn) {
        if (conn.getBoolean("iscluster")) {
            DynamicObjectCollection urls = conn.getDynamicObjectCollection("entryentity");
            if (urls != null && !urls.isEmpty()) {
                List<MCDBAddress> list = new ArrayList<>(urls.size());
                for (DynamicObject url : urls) {
                    list.add(new MCDBAddress(url.getString("ips"), url.getInt("ports")));
                }
                return list;
            }
        }
        return convertNormalMode(conn.getString("ip"), conn.getInt("port"));
    }

    public static List<MCDBAddress> convertNormalMode(String ip, Integer port) {
        List<MCDBAddress> list = new ArrayList<>(1);
        // A null port becomes 0 instead of failing on unboxing.
        list.add(new MCDBAddress(ip, port == null ? 0 : port));
        return list;
    }

    public static List<MCDBAddress> convertClusterMode(List<Tuple<String, Integer>> addresses) {
        List<MCDBAddress> list = new ArrayList<>(addresses.size());
        for (Tuple<String, Integer> address : addresses) {
            list.add(new MCDBAddress(address.item1, address.item2 == null ? 0 : address.item2));
        }
        return list;
    }

    /**
     * 数据库连接的地址文本：host:port[,host:port]
     */
    public static String toString(DynamicObject conn) {
        // Goes through convert, so a cluster record gives "h1:3306,h2:3306" and a plain one gives
        // "h:3306".
        return convert(conn).stream().map(MCAddress::toString).collect(Collectors.joining(","));
    }

    /**
     * 可写节点；未标记时取第一个地址
     */
    public static MCDBAddress getWriteable(List<MCDBAddress> addresses) {
        if (addresses == null || addresses.isEmpty()) {
            throw new IllegalArgumentException("Database address is empty.");
        }
        // If several addresses are flagged, the first flagged one wins; get(0) is evaluated
        // eagerly, which is harmless because the list is known to be non-empty.
        return addresses.stream().filter(MCDBAddress::isWriteable).findFirst().orElse(addresses.get(0));
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }
}
