/*
 * Stand-in for an Elasticsearch node's root endpoint: GET / with HTTP basic credentials (challenged
 * with 401 first, as a secured node does) answers the node and cluster names and the version it runs.
 */
package kd.bos.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSONObject;

public class ElasticServer extends HttpStub {

    private final String version;
    private final String credentials;

    public ElasticServer(String version, String userName, String password) {
        this.version = version;
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void routes() {
        route("/", ex -> {
            if (!credentials.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"security\"");
                send(ex, 401, new JSONObject().fluentPut("status", 401));
                return;
            }
            // Only number follows the constructor; every other version field is fixed, so
            // lucene_version and the compatibility versions stay the same for any version given,
            // unlike a real node, which reports those of its own build.
            JSONObject ver = new JSONObject().fluentPut("number", version).fluentPut("build_flavor", "default")
                    .fluentPut("build_type", "tar").fluentPut("build_hash", "0000000")
                    .fluentPut("build_date", "2019-05-15T20:00:00.000000Z").fluentPut("build_snapshot", false)
                    .fluentPut("lucene_version", "8.0.0").fluentPut("minimum_wire_compatibility_version", "6.8.0")
                    .fluentPut("minimum_index_compatibility_version", "6.0.0-beta1");
            send(ex, 200, new JSONObject().fluentPut("name", "node-1").fluentPut("cluster_name", "mc-es")
                    .fluentPut("cluster_uuid", "mc-es-uuid").fluentPut("version", ver)
                    .fluentPut("tagline", "You Know, for Search"));
        });
    }
}
