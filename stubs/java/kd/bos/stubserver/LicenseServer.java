/*
 * Stand-in for the licence servers: the private-cloud product API (kdproduct/*), the ISV/OEM licence
 * API (license/*), the public-cloud licence cache URL and the grayscale licence API. Every licence
 * request is refused, in each API's own error form (errcode, code, success=false, no data): no licence
 * can be issued here. Only the grayscale API's login (api/login.do) answers, with an access token.
 */
package kd.bos.stubserver;

import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

public class LicenseServer extends HttpStub {

    public static final String REFUSAL = "许可服务拒绝：此环境不能签发许可";

    @Override
    protected void routes() {
        route("/", ex -> {
            if (ex.getRequestURI().getPath().endsWith("/api/login.do")) {
                send(ex, 200, new JSONObject().fluentPut("data",
                        new JSONObject().fluentPut("access_token", UUID.randomUUID().toString())));
                return;
            }
            send(ex, 200, new JSONObject().fluentPut("errcode", 403).fluentPut("code", 403)
                    .fluentPut("success", false).fluentPut("message", REFUSAL).fluentPut("description", REFUSAL)
                    .fluentPut("description_cn", REFUSAL).fluentPut("data", null));
        });
    }
}
