package kd.bos.mc.common.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * HTTP(S) 请求工具（Apache HttpClient 4.5）：超时、请求头、失败重试。
 * 重试次数为首次请求失败（IO 异常）后再尝试的次数。
 */
public class HttpsHelper {

    private static final Logger LOGGER = LoggerBuilder.getLogger(HttpsHelper.class);

    /**
     * In milliseconds, used alike for the connect, socket and connection-lease timeouts.
     */
    private static final int TIMEOUT_DEFAULT = 30000;

    private static final int RETRY_TIMES_DEFAULT = 1;

    private static final long RETRY_INTERVAL_MILLIS = 1000L;

    private final HttpRequestBase request;

    private final int timeout;

    /**
     * Read when createHttpClient builds the handler, so setRetryTimes has to be called before the
     * client is created.
     */
    private int retryTimes = RETRY_TIMES_DEFAULT;

    public HttpsHelper(String url) {
        this(new HttpGet(url), TIMEOUT_DEFAULT);
    }

    public HttpsHelper(HttpRequestBase request, int timeout) {
        this.request = request;
        this.timeout = timeout;
    }

    public static int getTimeoutDefault() {
        return TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {
        return RETRY_TIMES_DEFAULT;
    }

    public HttpsHelper setHeaders(Map<String, String> headers) {
        if (headers != null) {
            // setHeader replaces any earlier header of the same name, so entries in the map
            // override headers already set on the request.
            headers.forEach(this.request::setHeader);
        }
        return this;
    }

    public HttpsHelper setRetryTimes(int retryTimes) {
        // Negative counts are clamped to 0, which means no retry.
        this.retryTimes = Math.max(0, retryTimes);
        return this;
    }

    public CloseableHttpClient createHttpClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(this.timeout)
                .setSocketTimeout(this.timeout)
                .setConnectionRequestTimeout(this.timeout)
                .build();
        // Copied into a final local so the lambda sees the count as it was at build time.
        final int retries = this.retryTimes;
        return HttpClients.custom()
                .setDefaultRequestConfig(config)
                .setRetryHandler((exception, executionCount, context) -> {
                    // executionCount is 1 after the first failed attempt, so with retries 1 one
                    // retry is allowed and a second failure stops; any IO failure is retried, POST
                    // included.
                    if (executionCount > retries) {
                        return false;
                    }
                    LOGGER.warn("Request {} failed ({}), retry {}/{}.", this.request.getURI(), exception.getMessage(),
                            executionCount, retries);
                    try {
                        Thread.sleep(RETRY_INTERVAL_MILLIS);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops retrying so the caller can still
                        // see the interruption.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    return true;
                })
                .build();
    }

    public HttpUriRequest getHttpRequest() {
        return this.request;
    }

    /**
     * 执行请求并返回响应内容（UTF-8）
     */
    private String execute() throws IOException {
        // A new client per call means connections are not reused between calls.
        try (CloseableHttpClient client = createHttpClient();
             CloseableHttpResponse response = client.execute(this.request)) {
            int status = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();
            // A missing entity gives an empty string, and the body is returned even for a non-2xx
            // status.
            String body = entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                LOGGER.warn("Request {} returned status {}.", this.request.getURI(), status);
            }
            return body;
        }
    }

    /**
     * 下载到本地文件
     *
     * @param localAbsPath 本地文件绝对路径
     */
    public File download(String localAbsPath) throws IOException {
        File file = new File(localAbsPath);
        try (CloseableHttpClient client = createHttpClient();
             CloseableHttpResponse response = client.execute(this.request)) {
            int status = response.getStatusLine().getStatusCode();
            if (status < 200 || status >= 300) {
                // Unlike the text calls, a non-2xx status throws here before anything is written.
                throw new IOException(String.format("Download %s failed, status %s.", this.request.getURI(), status));
            }
            File parent = file.getParentFile();
            // Missing parent directories are created first, and a failed mkdirs aborts before the
            // file is touched.
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("Cannot create directory " + parent.getAbsolutePath());
            }
            HttpEntity entity = response.getEntity();
            if (entity == null) {
                // With no entity an empty file is still written, replacing any earlier content at
                // the path.
                Files.write(file.toPath(), new byte[0]);
                return file;
            }
            try (InputStream in = entity.getContent()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return file;
    }

    public static String get(String url) throws IOException {
        return get(url, null, TIMEOUT_DEFAULT);
    }

    public static String get(String url, int timeout) throws IOException {
        return get(url, null, timeout);
    }

    public static String get(String url, Map<String, String> headers) throws IOException {
        return get(url, headers, TIMEOUT_DEFAULT);
    }

    public static String get(String url, Map<String, String> headers, int timeout) throws IOException {
        return new HttpsHelper(new HttpGet(withScheme(url)), timeout).setHeaders(headers).execute();
    }

    public static String post(String url, Map<String, String> headers, String body) throws IOException {
        return post(url, headers, body, TIMEOUT_DEFAULT, RETRY_TIMES_DEFAULT);
    }

    /**
     * POST JSON 文本
     */
    public static String post(String url, Map<String, String> headers, String body, int timeout, int retryTimes)
            throws IOException {
        HttpPost post = new HttpPost(withScheme(url));
        if (body != null) {
            // A null body sends the POST with no entity; otherwise the text goes as
            // application/json in UTF-8.
            post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        }
        return execute(post, headers, timeout, retryTimes);
    }

    /**
     * POST 表单参数
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> params, int timeout,
                              int retryTimes) throws IOException {
        HttpPost post = new HttpPost(withScheme(url));
        List<NameValuePair> pairs = new ArrayList<>();
        if (params != null) {
            // Values are turned into text with String.valueOf, so 5 becomes "5", and a null value
            // is sent as the bare field name.
            params.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers, timeout, retryTimes);
    }

    /**
     * 无协议头的地址（如 Nacos 的 ip:port）按 http 访问
     */
    private static String withScheme(String url) {
        return url.matches("(?i)^[a-z][a-z0-9+.-]*://.*") ? url : "http://" + url;
    }

    private static String execute(HttpEntityEnclosingRequestBase request, Map<String, String> headers, int timeout,
                                  int retryTimes) throws IOException {
        return new HttpsHelper(request, timeout).setHeaders(headers).setRetryTimes(retryTimes).execute();
    }
}
