/*
 * Reads the industry version table of a data center's sys.meta database and turns each complete
 * row into an IndustryVersion. A single id yields a list, and a set of ids yields a map from each
 * id to its list, with one query per id. A failed query is logged and becomes an empty list rather
 * than null.
 */
package kd.bos.mc.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.ObjectUtil;
import kd.bos.mc.version.pojo.IndustryVersion;

import org.slf4j.Logger;

class DBVersionFetcher {

    private static final Logger logger = LoggerBuilder.getLogger(DBVersionFetcher.class);

    static List<IndustryVersion> fetchVersions(long datacenterId) {
        List<Map<String, Object>> cosmicVersion = getCosmicVersion(datacenterId);
        if (cosmicVersion == null || cosmicVersion.isEmpty()) {
            return new ArrayList<>(0);
        }
        return translate(cosmicVersion);
    }

    /**
     * The map is presized to the set size. Every id gets an entry, which is an empty list when its
     * data center returned no usable rows.
     */
    static Map<Long, List<IndustryVersion>> fetchVersions(Set<Long> datacenterIds) {
        Map<Long, List<IndustryVersion>> result = new HashMap<>(datacenterIds.size());
        for (Long datacenterId : datacenterIds) {
            result.put(datacenterId, fetchVersions(datacenterId));
        }
        return result;
    }

    private static List<IndustryVersion> translate(List<Map<String, Object>> cosmicVersion) {
        if (cosmicVersion == null || cosmicVersion.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<IndustryVersion> result = new ArrayList<>(cosmicVersion.size());
        for (Map<String, Object> item : cosmicVersion) {
            // Each column is accepted under its upper-case key first and its lower-case key as a
            // fallback.
            Object productNumber = Optional.ofNullable(item.get("FPRODUCTNUMBER")).orElseGet(() -> item.get("fproductnumber"));
            Object productName = Optional.ofNullable(item.get("FPRODUCTNAME")).orElseGet(() -> item.get("fproductname"));
            Object version = Optional.ofNullable(item.get("FVERSION")).orElseGet(() -> item.get("fversion"));
            Object isv = Optional.ofNullable(item.get("FISV")).orElseGet(() -> item.get("fisv"));
            Object updateTime = Optional.ofNullable(item.get("FUPGRADETIME")).orElseGet(() -> item.get("fupgradetime"));
            // A row missing any of the five fields is skipped instead of failing the whole list.
            if (productNumber == null || productName == null || version == null || isv == null || updateTime == null) {
                continue;
            }
            // The product number is lower-cased, so "COSMIC_BOS" and "cosmic_bos" give the same
            // number. The update time is stored as the getTime() value of the parsed date.
            IndustryVersion industryVersion = new IndustryVersion(String.valueOf(productNumber).toLowerCase(), String.valueOf(productName));
            industryVersion.setVersion(String.valueOf(version));
            industryVersion.setIsv(String.valueOf(isv));
            industryVersion.setUpdateTime(ObjectUtil.parseDate(updateTime).getTime());
            result.add(industryVersion);
        }
        return result;
    }

    private static List<Map<String, Object>> getCosmicVersion(long dataCenterId) {
        String sql = "select FPRODUCTNUMBER, FPRODUCTNAME, FVERSION, FISV, FUPGRADETIME from t_bas_industry_version ";
        // The identity handler returns the raw rows. This exception handler logs and returns an
        // empty list instead of the default null.
        return DatacenterInformationFetcherDBImpl.query(dataCenterId, "sys.meta", sql, resultList -> resultList, throwable -> {
            logger.warn("fetch db version failure.", throwable);
            return new ArrayList<>(0);
        });
    }

}
