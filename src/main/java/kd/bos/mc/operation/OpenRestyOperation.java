/*
 * Performs file operations by posting requests to an OpenResty server whose base URL is held per
 * instance, with one endpoint per operation appended to it. Copy, move and unzip send a JSON body
 * of file name, source and destination; delete, mkdir and clearTempDir send only the destination.
 * Uploads go as multipart posts with the target path in the query string, and directories are
 * walked recursively into one upload per file. Most failures are logged and turned into an empty
 * string rather than thrown; upload and download are the exceptions. There is no connection to
 * release, so close does nothing.
 */
package kd.bos.mc.operation;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.Tools;
import kd.bos.util.HttpClientUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

/**
 * OpenResty方式操作文件
 *
 */
public class OpenRestyOperation implements IServerOperation {

    private final static Logger LOG = LoggerBuilder.getLogger(OpenRestyOperation.class);
    /**
     * JSON keys for the request body; the server side reads these names.
     */
    private final static String FILE_NAME = "filename";
    private final static String SRC_PATH = "srcpath";
    private final static String DST_PATH = "dstpath";

    /**
     * Base URL; endpoint names such as "copy/" are appended without a separator, so it must end
     * with "/".
     */
    private final String nginxServer;

    public OpenRestyOperation(String nginxServer) {
        this.nginxServer = nginxServer;
    }

    public static IServerOperation getInstance(String nginxServer) {
        return new OpenRestyOperation(nginxServer);
    }

    @Override
    public String unzip(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "unzip/", fileName, srcPath, dstPath);
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "copy/", fileName, srcPath, dstPath);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) {
        return postJOSN(this.nginxServer + "mv/", fileName, srcPath, dstPath);
    }

    @Override
    public String delete(String filePath) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put(DST_PATH, filePath);

        try {
            // Only the destination key is sent, naming the file to remove; any exception is logged
            // and an empty string returned instead.
            return HttpClientUtils.postjson(this.nginxServer + "rm/", null, JSON.toJSONString(params));
        } catch (Exception ex) {
            LOG.error("OpenResty delete failed", ex);
        }
        return "";
    }

    @Override
    public String upload2Server(File file, String dstPath) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        // The target path travels as a query parameter of the upload URL, not in the multipart
        // body.
        params.put("path", dstPath);

        if (file.isFile()) {
            try {
                // Any failure of the single-file post is rethrown as IOException, unlike the JSON
                // endpoints which swallow errors.
                return postFileWithParams(file, this.nginxServer + "upload/", params);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        }

        // listFiles is null when the path is neither a file nor a readable directory; nothing is
        // uploaded and an empty string is returned.
        File[] files = file.listFiles();
        if (files != null) {
            for (File subFile : files) {
                if (subFile.isFile()) {
                    // Files keep the current destination with backslashes turned into slashes, so
                    // with dstPath "a\b" the file x.txt goes to "a/b".
                    this.upload2Server(subFile, dstPath.replaceAll("\\\\", "/"));
                } else {
                    // Each subdirectory extends the destination with its own name, so directory
                    // lib under "a\b" recurses with "a\b/lib/" and its files then land in
                    // "a/b/lib/".
                    this.upload2Server(subFile, dstPath + "/" + subFile.getName() + "/");
                }
            }
        }
        return "";
    }

    @Override
    public void mkdir(String dstPath) {
        HashMap<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);

        try {
            HttpClientUtils.postjson(this.nginxServer + "mkdir/", null, JSON.toJSONString(params));
        } catch (Exception ex) {
            LOG.error("OpenResty mkdir failed", ex);
        }
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Reports true without contacting the server, so callers never see a missing directory on
        // this server type.
        return true;
    }

    @Override
    public void clearTempDir(String dstPath) {
        HashMap<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);

        try {
            // The log shows the temp subfolder, but only dstPath is sent; the clear endpoint
            // decides what is removed under it.
            LOG.info("clear temp directory: {}", dstPath +  "/temp/");
            HttpClientUtils.postjson(this.nginxServer + "clear/", null, JSON.toJSONString(params));
        } catch (Exception ex) {
            LOG.error("OpenResty clearTempDir failed", ex);
        }
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            // srcPath is a URL here, and the response is written to the absolute local path of
            // dstPath.
            HttpsHelper httpsHelper = new HttpsHelper(srcPath);
            httpsHelper.download(new File(dstPath).getAbsolutePath());
        } catch (IOException e) {
            // IOException is rethrown as IllegalArgumentException with a localized message.
            throw new IllegalArgumentException(ResManager.loadKDString("地址配置错误", "OpenRestyOperation_0", "bos-mc-core"), e);
        }
    }

    @Override
    public void close() throws Exception {
        //open resty does not need to close. nothing impl.
    }

    /**
     * Shared by unzip, copy and mv: builds the three-key JSON body and posts it; the server's
     * response text is returned, or an empty string after logging if the post throws.
     */
    private String postJOSN(String url, String fileName, String srcPath, String dstPath) {
        HashMap<String, String> params = new HashMap<>();
        params.put(FILE_NAME, fileName);
        params.put(SRC_PATH, srcPath);
        params.put(DST_PATH, dstPath);

        try {
            return HttpClientUtils.postjson(url, null, JSON.toJSONString(params));
        } catch (Exception ex) {
            LOG.error("OpenResty postJOSN failed", ex);
        }
        return "";
    }

    private String postFileWithParams(File file, String url, Map<String, String> params) throws IOException {
        // try-with-resources closes the response after its body is read; a non-200 status returns
        // an empty string after logging the body.
        try (CloseableHttpResponse closeableHttpResponse = postFile(file, url, params)) {
            String response = EntityUtils.toString(closeableHttpResponse.getEntity());
            if (closeableHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return response;
            }
            LOG.error("post file response status code not success. response is {}", response);
        }
        return "";
    }

    private CloseableHttpResponse postFile(File file, String url, Map<String, String> params) throws IOException {
        // A fresh default client is created for each upload.
        CloseableHttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(Tools.getPathString(url) + parseParams(params));
        FileBody fileBody = new FileBody(file);
        HttpEntity entity = MultipartEntityBuilder.create().addPart("file", fileBody).build();
        post.setEntity(entity);
        return client.execute(post);
    }

    /**
     * Builds a query string from the map, for example {path=/opt/app} gives "?path=/opt/app"; a
     * null or empty map gives "", and keys and values are appended unencoded.
     */
    private String parseParams(Map<String, String> params) {
        if (Objects.isNull(params) || params.isEmpty()){
            return "";
        }
        final StringBuilder builder = new StringBuilder("?");
        params.forEach((k,v) -> builder.append(k).append('=').append(v).append('&'));
        // Drops the trailing "&" left by the loop.
        return builder.substring(0, builder.toString().length()-1);
    }
}
