/*
 * Answers region and cosmic version questions for data centers, first turning an environment id
 * into its enabled data center ids through DataCenterService. Region checks look up each id's
 * region, collect the regions into a map keyed by id and hand that map to a caller-supplied merge
 * function. The version check takes the highest cosmic_bos version and compares it with 6.0.
 * fetchVersions passes straight to DBVersionFetcher.
 */
package kd.bos.mc.core.service;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.utils.Tools;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.version.pojo.IndustryVersion;

public class CosmicInformationServiceHelper {

    /**
     * Reduces the id-to-region map to any result type, so one lookup pass can answer different
     * questions.
     */
    public interface EnvRegionMergeFunction<T> {
        T merge(Map<Long, EnvRegion> envRegionMap);
    }

    public static boolean isSameRegion(Long envId, EnvRegion target) {
        List<Long> enableDataCenters = DataCenterService.getEnableDCIDByClusterID(envId);
        return isSameRegion(enableDataCenters, target);
    }

    public static boolean isSameRegion(List<Long> dataCenterIds, EnvRegion target) {
        // Empty input gives an empty map and therefore true, since no region can differ from
        // target.
        return mergeEnvRegion(dataCenterIds, envRegionMap -> {
            for (EnvRegion value : envRegionMap.values()) {
                if (target != value) {
                    return false;
                }
            }
            return true;
        });
    }

    public static <T> T  mergeEnvRegion(Long envId, EnvRegionMergeFunction<T> mergeFunction) {
        return mergeEnvRegion(DataCenterService.getEnableDCIDByClusterID(envId), mergeFunction);
    }

    /**
     * fetch the regions of all given dataCenters and merge them
     */
    public static <T> T mergeEnvRegion(List<Long> dataCenterIds, EnvRegionMergeFunction<T> mergeFunction) {
        // Collectors.toMap throws IllegalStateException on a repeated id, so each id must appear
        // once. Values are never null because getEnvRegion falls back to STANDARD.
        return mergeFunction.merge(dataCenterIds.stream()
                .collect(Collectors.toMap(k -> k, DatacenterInformationFetcherDBImpl::getEnvRegion)));
    }

    /**
     * Judging the cosmic _ bos version by zkId
     * @param envId zkId
     * @return true 6.0+ , false otherwise
     */
    public static boolean isCosmic6Version(Long envId) {
        // envId is unboxed for this comparison, so it must not be null. Id 0 counts as 6.0+
        // without any query.
        if(envId == 0L) {
            return true;
        }else {
            List<Long> datacenterIds = DataCenterService.getEnableDCIDByClusterID(envId);
            return isCosmic6Version(datacenterIds);
        }
    }

    /**
     * Judging the cosmic _ bos version by datacenters
     * @return true 6.0+ , false otherwise
     */
    public static boolean isCosmic6Version(List<Long> datacenterIds) {
        if(datacenterIds == null || datacenterIds.isEmpty()) {
            return true;
        }
        Long datacenterId = datacenterIds.get(0);
        String version = DatacenterInformationFetcherDBImpl.getCosmicVersion(datacenterId);
        // Keeps the highest version seen, and a tie replaces the current one. Example: "5.0" then
        // "6.0.1" leaves "6.0.1", which is at least "6.0", so the result is true. A version that
        // cannot be read comes back as "6.0.1" and also counts as 6.0+.
        for (int i = 1; i < datacenterIds.size(); i++) {
            String ver = DatacenterInformationFetcherDBImpl.getCosmicVersion(datacenterIds.get(i));
            if (Tools.compareVersion(ver, version) >= 0) {
                version = ver;
            }
        }
        return Tools.compareVersion(version, "6.0") >= 0;
    }

    /**
     * "6.0.1" will be returned when cosmic version does not exist
     */
    public static String getCosmicVersion(Long dcId) {
        return DatacenterInformationFetcherDBImpl.getCosmicVersion(dcId);
    }

    public static List<IndustryVersion> fetchVersions(Long datacenterId) {
        return DBVersionFetcher.fetchVersions(datacenterId);
    }

    public static Map<Long, List<IndustryVersion>> fetchVersions(Set<Long> datacenterIds) {
        return DBVersionFetcher.fetchVersions(datacenterIds);
    }
}
