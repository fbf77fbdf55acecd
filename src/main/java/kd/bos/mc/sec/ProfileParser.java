/*
 * Reads a profile file as UTF-8 into a fastjson JSONObject during construction and returns
 * top-level values by key. Read errors are rethrown as MCException.
 */
package kd.bos.mc.sec;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.mc.common.exception.MCException;

public class ProfileParser {

    private final File profile;
    private JSONObject content;

    ProfileParser(File profile) {
        this.profile = profile;
        this.initialize();
    }

    private void initialize() {
        try {
            byte[] bytes = Files.readAllBytes(profile.toPath());
            this.content = JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MCException(e.getMessage(), e);
        }
    }

    /**
     * Returns null for a key the profile does not contain.
     */
    public Object get(String key) {
        return this.content.get(key);
    }

}
