/*
 * Builds the update.json sync profile in memory, then writes or uploads it through an
 * AbstractSecClient. The setters fill four top-level sections: env, appstore (per-library hash
 * maps plus a path), webapp (files plus a path) and app_env (library config entries).
 * computeIfAbsent creates each section on first use, so the setters can be called in any order.
 * writeFile serializes the whole object as UTF-8 into update.json in the client's per-environment
 * temp directory. uploadProfile sends that file through the client, and removeProfile deletes it.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 同步描述文件 update.json 写入器
 */
public class ProfileWriter {
    /**
     * 同步描述文件
     */
    public static final String PROFILE_NAME = "update.json";

    public static final String KEY_APPSTORE = "appstore";

    public static final String KEY_WEBAPP = "webapp";

    public static final String KEY_PATH = "path";

    public static final String KEY_FILES = "files";

    public static final String KEY_SET_APP_ENV = "app_env";

    public static final String KEY_ENV = "env";

    /**
     * An unmodifiable empty map, for use where there are no set_app_env entries.
     */
    public static final Map<String, String> EMPTY_SET_APP = MapUtils.unmodifiableMap(new HashMap<>());

    private final JSONObject content = new JSONObject();

    private final AbstractSecClient operation;

    public ProfileWriter(AbstractSecClient operation) {
        this.operation = operation;
    }

    /**
     * The env section is created before the empty check, so an empty envName leaves an empty env
     * object in the output. Only the first entry that envName's iterator yields is used. For
     * example, {"dev":"Dev env"} gives number "dev" and name "Dev env", plus zkAddress and
     * tenants.
     */
    public void setEnv(Map<String, String> envName, Map<String, String> tenants, String zookeeperAddress) {
        JSONObject env = (JSONObject) content.computeIfAbsent(KEY_ENV, k -> new JSONObject());
        if (MapUtils.isEmpty(envName)) {
            return;
        }
        Map.Entry<String, String> entry = envName.entrySet().iterator().next();
        env.put("number", entry.getKey());
        env.put("name", entry.getValue());
        env.put("zkAddress", zookeeperAddress);
        env.put("tenants", tenants);
    }

    /**
     * 增加应用
     * @param hash {sha1sum /bos/app1}  bos/app1 (+.zip)
     * @param dir 开发库 bos, 平台业务库 biz , 第三方库 trd
     */
    public void setAppStoreFile(Map<String, String> hash, AppStoreDir dir) {
        // Each dir gets its own key under appstore, so a second call for the same dir replaces its
        // map rather than merging.
        JSONObject appStore = (JSONObject) content.computeIfAbsent(KEY_APPSTORE, k -> new JSONObject());
        appStore.put(dir.getDir(), hash);
    }

    /**
     * 设置静态资源文件
     * @param hash 新文件列表
     */
    public void setWebApp(Map<String, String> hash) {
        // Replaces only the files entry; a path already set stays.
        JSONObject webApp = (JSONObject) content.computeIfAbsent(KEY_WEBAPP, k -> new JSONObject());
        webApp.put(KEY_FILES, hash);
    }

    /**
     * 设置静态资源相对路径
     * @param relativePath /xxx/eee=>webapp
     */
    public void setWebAppRelativePath(String relativePath) {
        JSONObject webApp = (JSONObject) content.computeIfAbsent(KEY_WEBAPP, k -> new JSONObject());
        webApp.put(KEY_PATH, relativePath);
    }

    /**
     * 设置应用仓库{开发库\平台业务库\第三方库\定制库} 的相对路径
     * @param relativePath /cus=>cus
     */
    public void setAppStoreRelativePath(String relativePath) {
        JSONObject appStore = (JSONObject) content.computeIfAbsent(KEY_APPSTORE, k -> new JSONObject());
        appStore.put(KEY_PATH, relativePath);
    }

    /**
     * 增加to set_app_env
     */
    public void setAppEnv(Map<String, String> libsConfig) {
        JSONObject appEnv = (JSONObject) content.computeIfAbsent(KEY_SET_APP_ENV, k -> new JSONObject());
        // Merges the entries; a repeated key keeps the later value.
        appEnv.putAll(libsConfig);
    }

    /**
     * 覆盖
     * @param key key
     * @param value value
     */
    public void cover(String key, Object value) {
        // Overwrites a whole top-level entry, including any section the setters built under that
        // key.
        this.content.put(key, value);
    }

    /**
     * Resets webapp to an empty object, which drops both its path and its files.
     */
    public void clearWebApp() {
        this.content.put(KEY_WEBAPP, new JSONObject());
    }
    /**
     * 清空应用仓库信息
     */
    public void cleanAppStore() {
        this.content.put(KEY_APPSTORE, new JSONObject());
    }

    /**
     * 写入本地临时文件 update.json
     * @return 文件
     * @throws IOException 写入失败
     */
    public File writeFile() throws IOException {
        File file = getLocalFile();
        // FileOutputStream truncates the file, so each write replaces the previous profile with
        // the current content.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content.toJSONString().getBytes(StandardCharsets.UTF_8));
            fos.flush();
        }
        return file;
    }

    /**
     *  上传 文件
     * @param path 远端相对路径
     * @throws IOException 上传失败
     */
    public void uploadProfile(String path) throws IOException {
        // Writes and then uploads the same temp file. The local copy stays until removeProfile is
        // called.
        writeFile();
        operation.upload(getLocalFile(), path);
    }

    /**
     * 删除临时文件
     */
    public void removeProfile() {
        File tempDir = operation.getTempDir();
        File file = new File(tempDir.getAbsolutePath(), PROFILE_NAME);
        if (file.exists()) {
            file.delete();
        }
    }

    public Operation operation() {
        return operation;
    }

    /**
     * Creates the file when it is missing. createNewFile throws IOException if the temp directory
     * does not exist.
     */
    protected File getLocalFile() throws IOException {
        File tempDir = operation.getTempDir();
        File file = new File(tempDir.getAbsolutePath(), PROFILE_NAME);
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

}
