/*
 * Stand-in for the RabbitMQ management HTTP API (no host class): answers GET /api/aliveness-test/{vhost}
 * on a loopback port chosen at start, with 200 {"status":"ok"} when the Basic credentials are the broker's
 * user and the virtual host exists, 401 for other credentials and 404 for an unknown virtual host.
 */
package kd.bos.stubserver;

import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

public class RabbitMqManagementServer extends HttpStub {

    private static final String ALIVENESS = "/api/aliveness-test/";

    private final String authorization;
    private final Set<String> vhosts;

    public RabbitMqManagementServer(String user, String password, String... vhosts) {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.vhosts = new HashSet<>(Arrays.asList(vhosts));
    }

    @Override
    protected void routes() {
        route(ALIVENESS, ex -> {
            String vhost = URLDecoder.decode(ex.getRequestURI().getRawPath().substring(ALIVENESS.length()), StandardCharsets.UTF_8);
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                send(ex, 401, new JSONObject().fluentPut("error", "not_authorised"));
            } else if (!vhosts.contains(vhost)) {
                send(ex, 404, new JSONObject().fluentPut("error", "Object Not Found"));
            } else {
                send(ex, 200, new JSONObject().fluentPut("status", "ok"));
            }
        });
    }
}
