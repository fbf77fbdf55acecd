/*
 * Builds an Elasticsearch high-level REST client from a stored connection record and uses it to
 * check that the server answers. The constructor copies host, port, user, decoded password,
 * scheme, address list and cluster flag into fields. test() then builds a client with basic
 * credentials and timeouts read from system properties, calls info, keeps the reported version for
 * getVersion(), and always closes the client. getVersion() returns an empty string until a test
 * has succeeded on the same instance.
 */
package kd.bos.mc.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.MCAddress;
import kd.bos.util.StringUtils;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.Version;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;

public class ESHelper {

    private ESHelper() {
    }

    /**
     * The password is stored encoded in the record and decoded once here; every other field is
     * copied as read.
     */
    public ESHelper(DynamicObject es) {
        this.ip = es.getString("host");
        this.port = es.getInt("port");
        this.username = es.getString("username");
        this.psd = Encrypters.decode(es.getString("password"));
        this.protocol = es.getString("schema");
        this.url = es.getString("urls");
        this.isCluster = es.getBoolean("iscluster");
    }

    private String ip;
    private int port;
    private String username;
    private String psd;
    private String protocol;
    private String url;
    private boolean isCluster;
    /**
     * Set only by a successful test(); it stays null before that or after a failed probe.
     */
    private Version version;

    /**
     * Both defaults are in milliseconds and apply only when the matching system property is
     * absent.
     */
    private static final int CONNECT_TIMEOUT_DEFAULT = 30000;
    private static final int SOCKET_TIMEOUT_DEFAULT = 60000;
    private static final String KEY_CONNECT_TIMEOUT = "elasticsearch.server.connectTimeOut";
    private static final String KEY_SOCKET_TIMEOUT = "elasticsearch.server.socketTimeOut";


    public String getVersion() {
        if (Objects.isNull(version)) return StringUtils.getEmpty();
        return version.toString();
    }

    /**
     * In cluster mode ip and port are ignored and every address parsed from url becomes a host,
     * all sharing one protocol; otherwise the list holds the single ip and port.
     */
    private HttpHost[] getHosts() throws Exception {

        List<HttpHost> hosts = new ArrayList<>(4);

        if (isCluster) {
            List<MCAddress> addresses = MCAddress.convert(this.url);
            for (MCAddress address : addresses) {
                hosts.add(new HttpHost(address.getHost(), address.getPort(), this.protocol));
            }
        } else {
            hosts.add(new HttpHost(this.ip, this.port, this.protocol));
        }

        return hosts.toArray(new HttpHost[]{});
    }

    public void test() throws Exception {

        RestHighLevelClient client = createRestHighLevelClient();

        try {
            // Network or authentication errors propagate out of test(), leaving version unchanged.
            MainResponse info = client.info(RequestOptions.DEFAULT);
            if (Objects.isNull(info)) {
                throw new Exception(ResManager.loadKDString("未返回服务端信息。",
                        "ESHelper_0", "bos-mc-core", new Object[0]));
            }
            version = info.getVersion();
        } finally {
            // Closing in finally means each test call releases its client's connections even when
            // info throws.
            client.close();
        }
    }

    private RestHighLevelClient createRestHighLevelClient() throws Exception {
        // 设置ES登录账号与密码
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY sends the same username and password to every host in the list.
        credentialsProvider.setCredentials(AuthScope.ANY,
                new
                        UsernamePasswordCredentials(this.username, psd));
        /*
         连接超时与读取超时单位为毫秒，可通过系统属性调整；
         */
        return new
                RestHighLevelClient(RestClient.builder(getHosts()).setHttpClientConfigCallback(httpClientBuilder -> {
            // The timeouts are read each time a client is built, so changing the system properties
            // affects the next test without restarting.
            httpClientBuilder.disableAuthCaching(); return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider); }).setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(getConnectTimeout()) .setSocketTimeout(getSocketTimeout())));
    }

    private static int getConnectTimeout() {
        // Integer.getInteger falls back to the default when the property is missing or is not a
        // valid integer.
        return Integer.getInteger(KEY_CONNECT_TIMEOUT, CONNECT_TIMEOUT_DEFAULT);
    }

    private static int getSocketTimeout() {
        return Integer.getInteger(KEY_SOCKET_TIMEOUT, SOCKET_TIMEOUT_DEFAULT);
    }

    public static String[] getIpAndPort(String url) {
        return url.replaceAll("(file|http|https):[\\\\/]+", StringUtils.getEmpty())
                .replace("/", StringUtils.getEmpty())
                .split(":");
    }
}
