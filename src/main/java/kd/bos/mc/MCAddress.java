package kd.bos.mc;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 服务地址：[协议://]host:port[/路径]。
 * 多个地址以英文逗号分隔，如 ZK 地址 host1:2181,host2:2181/root。
 */
public class MCAddress {

    /**
     * Connect timeout in milliseconds for isValidSocket, so each unreachable address costs up to
     * three seconds.
     */
    private static final int SOCKET_TIMEOUT = 3000;

    private static final String PROTOCOL_SEPARATOR = "://";

    private final String protocol;

    private final String host;

    private final int port;

    public MCAddress(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("Address is empty.");
        }
        String text = url.trim();
        String proto = null;
        int idx = text.indexOf(PROTOCOL_SEPARATOR);
        if (idx >= 0) {
            proto = text.substring(0, idx).toLowerCase();
            text = text.substring(idx + PROTOCOL_SEPARATOR.length());
        }
        // 去掉路径和参数
        int end = text.length();
        // The cut falls at whichever of '/' and '?' comes first, so "h:2181/root?x=1" keeps
        // "h:2181".
        for (char c : new char[]{'/', '?'}) {
            int i = text.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        text = text.substring(0, end);
        // Splitting at the last colon means "a:b:80" gives host "a:b" and port 80.
        int colon = text.lastIndexOf(':');
        String h = colon < 0 ? text : text.substring(0, colon);
        if (h.isEmpty()) {
            throw new IllegalArgumentException(String.format("Invalid address [%s]: host is empty.", url));
        }
        int p;
        if (colon < 0) {
            p = defaultPort(proto);
            if (p < 0) {
                throw new IllegalArgumentException(String.format("Invalid address [%s]: port is missing.", url));
            }
        } else {
            p = parsePort(url, text.substring(colon + 1));
        }
        this.protocol = proto;
        this.host = h;
        this.port = p;
    }

    /**
     * For callers that already have host and port apart; the port is not range-checked here and
     * the protocol stays null.
     */
    protected MCAddress(String host, int port) {
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalArgumentException("Host is empty.");
        }
        this.protocol = null;
        this.host = host.trim();
        this.port = port;
    }

    /**
     * 解析以英文逗号分隔的多个地址
     */
    public static List<MCAddress> convert(String urls) {
        if (urls == null || urls.trim().isEmpty()) {
            throw new IllegalArgumentException("Address is empty.");
        }
        List<MCAddress> list = new ArrayList<>();
        // Blank pieces are skipped, so "h1:2181,,h2:2181" gives two addresses, but one malformed
        // piece makes the whole call throw.
        for (String url : urls.split(",")) {
            if (!url.trim().isEmpty()) {
                list.add(new MCAddress(url));
            }
        }
        return list;
    }

    /**
     * 校验每个地址均可建立连接
     */
    public static void checkValidSocket(List<? extends MCAddress> addresses) throws IOException {
        for (MCAddress address : addresses) {
            if (!address.isValidSocket()) {
                throw new ConnectException(String.format("Address[%s] socket failed.", address));
            }
        }
    }

    /**
     * 能否在超时时间内建立 TCP 连接
     */
    public boolean isValidSocket() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(this.host, this.port), SOCKET_TIMEOUT);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        // Omits the protocol, which lets MCDBType join these strings straight into JDBC URLs.
        return host + ":" + port;
    }

    private static int defaultPort(String protocol) {
        if ("http".equals(protocol)) {
            return 80;
        }
        if ("https".equals(protocol)) {
            return 443;
        }
        return -1;
    }

    private static int parsePort(String url, String text) {
        try {
            int p = Integer.parseInt(text.trim());
            // Port 0 is accepted; only negative values and values above 65535 are rejected.
            if (p < 0 || p > 65535) {
                throw new IllegalArgumentException(String.format("Invalid address [%s]: port out of range.", url));
            }
            return p;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(String.format("Invalid address [%s]: bad port.", url), e);
        }
    }
}
