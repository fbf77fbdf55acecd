/*
 * Stand-in for the improvement-programme telemetry endpoint (laddercs/ladderlog). Each POST is
 * verified as its headers describe: X-Api-ClientID names the client whose secret signs, and
 * X-Api-SignHeaders lists the headers signed. The signed text is "METHOD\n<url-encoded path>\n<query>\n"
 * followed by "name:value\n" for each listed header (lower-case names, sorted); the signature is the
 * Base64 of the lower-case hex HMAC-SHA256. Verified posts are kept and answered description "ok".
 */
package kd.bos.stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

public class TelemetryServer extends HttpStub {

    private final String clientId;
    private final String secret;
    private final List<String> posts = new CopyOnWriteArrayList<>();

    public TelemetryServer(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    public List<String> posts() {
        return posts;
    }

    @Override
    protected void routes() {
        route("/laddercs/ladderlog", ex -> {
            String body = body(ex);
            if (!clientId.equals(ex.getRequestHeaders().getFirst("X-Api-ClientID"))
                    || !sign(ex).equals(ex.getRequestHeaders().getFirst("X-Api-Signature"))) {
                send(ex, 200, new JSONObject().fluentPut("description", "denied").fluentPut("errorMsg", "signature mismatch"));
                return;
            }
            posts.add(body);
            send(ex, 200, new JSONObject().fluentPut("description", "ok"));
        });
    }

    private String sign(HttpExchange ex) throws Exception {
        StringBuilder text = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(URLEncoder.encode(ex.getRequestURI().getPath(), StandardCharsets.UTF_8)).append('\n')
                .append(ex.getRequestURI().getRawQuery()).append('\n');
        String signHeaders = String.valueOf(ex.getRequestHeaders().getFirst("X-Api-SignHeaders"));
        String[] names = signHeaders.toLowerCase(Locale.ROOT).split(",");
        Arrays.sort(names);
        for (String name : names) {
            text.append(name.trim()).append(':').append(ex.getRequestHeaders().getFirst(name.trim())).append('\n');
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.UTF_8));
    }
}
