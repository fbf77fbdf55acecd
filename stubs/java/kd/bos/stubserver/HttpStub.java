/*
 * Common part of the small HTTP stand-ins for outside servers (business cluster, OLAP, Elasticsearch,
 * DataOne, telemetry, licence servers): a JDK HttpServer on a loopback port chosen at start, with the
 * routes a subclass registers, and helpers to read a request and answer it.
 */
package kd.bos.stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class HttpStub {

    private HttpServer server;

    /**
     * 启动并返回端口（本机回环地址，端口由系统分配）
     */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        routes();
        server.start();
        return port();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * 根地址，以 / 结尾
     */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    protected abstract void routes();

    @FunctionalInterface
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /**
     * 登记一个路径的处理；启动后也可登记
     */
    public void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, e.toString());
            }
        });
    }

    protected static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    protected static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                String key = i < 0 ? pair : pair.substring(0, i);
                String value = i < 0 ? "" : pair.substring(i + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * 回复：字符串原样，其他对象转为 JSON
     */
    protected static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = (answer instanceof String ? (String) answer : JSON.toJSONString(answer))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
