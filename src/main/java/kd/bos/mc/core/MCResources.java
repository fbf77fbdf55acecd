/*
 * Lazily loads and caches two sets of file names read from comma-separated classpath resources,
 * and removes the OEM whitelist entries from the constellation set. Both getters are synchronized
 * on the class and load only while their cached set is empty, so a failed or empty load is retried
 * on the next call. The volatile fields publish the replacement set to readers.
 */
package kd.bos.mc.core;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.log.LoggerBuilder;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

public class MCResources {
    private final static Logger logger = LoggerBuilder.getLogger(MCResources.class);

    private static volatile Set<String> CONSTELLATION_FILES = new HashSet<>();
    private static volatile Set<String> PRODUCT_NUMBER_FILES = new HashSet<>();
    private static final Set<String> OEM_WHITELIST = new HashSet<>();
    static {
        OEM_WHITELIST.add("rpac-ysq_rpamc-dm-1.x.zip");
        OEM_WHITELIST.add("rpac-ysq_rpamc.zip");
    }

    public synchronized static Set<String> getConstellationFiles() {
        if (CONSTELLATION_FILES.isEmpty()) {
            // 获取星环文件列表
            try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("constellationFiles.txt")) {
                // Entries are split on commas only, so "a.zip,rpac-ysq_rpamc.zip" first yields two
                // names and, after the whitelist removal below, just {"a.zip"}.
                Set<String> packFiles = Arrays.stream(IOUtils.toString(resourceAsStream).split(",")).collect(Collectors.toSet());
                // 排除 OEM 白名单中维护的文件
                OEM_WHITELIST.forEach(packFiles::remove);
                CONSTELLATION_FILES = packFiles;
            } catch (Exception e) {
                // On failure the cached set stays empty and the caller receives that empty set.
                logger.error("load constellationFiles.txt failure.", e);
            }
        }
        return CONSTELLATION_FILES;
    }

    public synchronized static Set<String> getProductNumberFiles() {
        if (PRODUCT_NUMBER_FILES.isEmpty()) {
            // 获取产品包编码文件
            try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("productNumberFiles.txt")) {
                PRODUCT_NUMBER_FILES = Arrays.stream(IOUtils.toString(resourceAsStream).split(",")).collect(Collectors.toSet());
            } catch (Exception e) {
                logger.error("load productNumberFiles.txt failure.", e);
            }
        }
        return PRODUCT_NUMBER_FILES;
    }

}
