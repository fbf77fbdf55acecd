/*
 * Checks that a RabbitMQ virtual host answers by calling the management API's aliveness-test
 * endpoint with Basic authentication. Two paths fail: an exception while building or sending the
 * request, and a response status other than 200. Both become a KDException with error code 601.
 */
package kd.bos.mc.utils.mq;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.EnvironmentConfigHelper.MQConfig;
import kd.bos.util.StringUtils;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;

/**
 * MQ 工具：经 RabbitMQ 管理端口（默认 15672）的 aliveness-test 接口，用配置的账号检测虚拟主机是否可用
 */
public class MQUtils {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MQUtils.class);

    private static final String ALIVENESS_API = "http://%s:%s/api/aliveness-test/%s";

    private MQUtils() {
    }

    /**
     * 检测 MQ 连通性，不可用时抛出异常
     */
    public static void testConnect(MQConfig config) {
        // An empty vhost means "/", which URLEncoder turns into "%2F" so it stays a single path
        // segment.
        String vhost = StringUtils.isEmpty(config.getVhost()) ? "/" : config.getVhost();
        String url;
        int status;
        try {
            url = String.format(ALIVENESS_API, config.getIp(), config.getPort(),
                    URLEncoder.encode(vhost, StandardCharsets.UTF_8.name()));
            // The Basic auth value is the Base64 of "user:password" in UTF-8.
            String auth = Base64.getEncoder().encodeToString(
                    (config.getUser() + ":" + config.getPsd()).getBytes(StandardCharsets.UTF_8));
            HttpsHelper helper = new HttpsHelper(new HttpGet(url), HttpsHelper.getTimeoutDefault())
                    .setHeaders(Collections.singletonMap("Authorization", "Basic " + auth)).setRetryTimes(0);
            // try-with-resources closes both the client and the response; only the status code is
            // kept.
            try (CloseableHttpClient client = helper.createHttpClient();
                 CloseableHttpResponse response = client.execute(helper.getHttpRequest())) {
                status = response.getStatusLine().getStatusCode();
            }
        } catch (Exception e) {
            LOGGER.error("MQ connect test failed.", e);
            throw new KDException(new ErrorCode(String.valueOf(601), String.format(ResManager.loadKDString(
                    "MQ服务不可用：%s", "MQUtils_0", "bos-mc-core"), e.getMessage())));
        }
        // Any status other than 200 is reported together with the requested URL.
        if (status != 200) {
            throw new KDException(new ErrorCode(String.valueOf(601), String.format(ResManager.loadKDString(
                    "MQ服务不可用，管理接口%1$s返回状态%2$s。", "MQUtils_1", "bos-mc-core"), url, status)));
        }
    }
}
