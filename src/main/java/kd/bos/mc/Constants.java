/*
 * Fixed ids for the management center itself, plus two read-only lookup maps built once in the
 * static initializer: language code to the license group that language needs, and product key to
 * its display name.
 */
package kd.bos.mc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 管理中心常量
 */
public class Constants {

    /**
     * 管理中心自身集群的环境ID
     */
    public static final Long MC_SELF_ENV_ID = 0L;

    /**
     * 管理中心自身的数据中心ID
     */
    public static final long MC_SELF_DATACENTER_ID = 0L;

    /**
     * 语言编码 -> 该语种所需的许可分组编码（未列出的语言无需许可）
     */
    public static final Map<String, String> LANG_LIC_MAP;

    /**
     * 许可产品（软件名） -> 展示名称
     */
    public static final Map<String, String> SOFTWARE_MAP;

    static {
        Map<String, String> lang = new HashMap<>();
        lang.put("en_US", "CP_LANG_EN_US");
        lang.put("zh_TW", "CP_LANG_ZH_TW");
        // The wrapper makes any later put throw UnsupportedOperationException; a language absent
        // from the map gives null from get.
        LANG_LIC_MAP = Collections.unmodifiableMap(lang);

        Map<String, String> software = new HashMap<>();
        software.put("cosmic", "金蝶云·苍穹");
        software.put("constellation", "金蝶云·星瀚");
        SOFTWARE_MAP = Collections.unmodifiableMap(software);
    }

    private Constants() {
    }
}
