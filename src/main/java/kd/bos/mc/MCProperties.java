/*
 * Loads mc.properties from the classpath once, when the class initializes, and answers key lookups
 * with a JVM system property of the same name taking precedence over the file. A missing or
 * unreadable file is logged and leaves the properties empty, so lookups then return only system
 * properties or null. Helper methods add the grayLic. prefix to keys and split the weak password
 * dictionary.
 */
package kd.bos.mc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * 管理中心配置：读取类路径下的 mc.properties；同名系统属性优先（便于部署时覆盖地址）。
 */
public class MCProperties {

    private static final Logger LOGGER = LoggerBuilder.getLogger(MCProperties.class);

    private static final String FILE_NAME = "mc.properties";

    private static final String GRAY_LIC_PREFIX = "grayLic.";

    private static final String WEAK_PSD_DICT = "weakPsd.dict";

    /**
     * Declared after LOGGER because static fields initialize in order and load logs through
     * LOGGER.
     */
    private static final Properties PROPERTIES = load();

    private MCProperties() {
    }

    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : PROPERTIES.getProperty(key);
    }

    /**
     * 满天星（灰度）许可接口配置，键为 grayLic.xxx
     */
    public static String get4GrayLic(String key) {
        return get(GRAY_LIC_PREFIX + key);
    }

    /**
     * 弱密码字典，英文逗号分隔
     */
    public static Set<String> getWeakPsdDict() {
        String dict = get(WEAK_PSD_DICT);
        if (dict == null) {
            return new LinkedHashSet<>();
        }
        // Entries are trimmed and blanks dropped, keeping the order they first appear in; " a,
        // b,,a" gives [a, b].
        return Arrays.stream(dict.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static Properties load() {
        Properties properties = new Properties();
        try (InputStream in = MCProperties.class.getClassLoader().getResourceAsStream(FILE_NAME)) {
            if (in == null) {
                LOGGER.warn("{} not found in classpath.", FILE_NAME);
                return properties;
            }
            // Reading through a UTF-8 reader keeps non-ASCII values intact, whereas
            // Properties.load on a raw stream decodes ISO-8859-1.
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        } catch (IOException e) {
            LOGGER.error("Load {} failed.", FILE_NAME, e);
        }
        return properties;
    }
}
