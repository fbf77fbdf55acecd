/*
 * Answers permission questions for the user of the current request by reading that user's id from
 * the request context and passing it to PermissionService. Boolean checks go through match, so an
 * admin passes every one of them, while the list queries skip the admin check.
 */
package kd.bos.mc.permit;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mc.utils.UserUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 用户权限服务帮助类.
 */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {

    }

    private static long getUserId() {
        // Long.parseLong throws NumberFormatException if the context's user id is null or not
        // numeric.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static boolean isAdmin() {
        return UserUtils.isAdmin();
    }


    public static boolean match(String entity, String permitType) {
        // The admin check runs first, so for admins neither the user id is parsed nor
        // PermissionService consulted.
        return isAdmin() || PermissionService.match(getUserId(), entity, permitType);
    }


    /**
     * Unlike match, this does not treat admins specially; their result depends on
     * PermissionService alone.
     */
    public static List<Long> getClusterPerm() {
        return PermissionService.getClusterPerm(getUserId());
    }

    public static List<String> getClusterPermDetail() {
        return PermissionService.getClusterPermDetail(getUserId());
    }

    public static List<Long> getTenantPerm() {
        return PermissionService.getTenantPerm(getUserId());
    }

    public static List<String> getTenantPermDetail() {
        return PermissionService.getTenantPermDetail(getUserId());
    }

    public static boolean hasPerm() {
        // CollectionUtils.isNotEmpty treats null as empty; the tenant list is fetched only when
        // the cluster list is null or empty.
        return CollectionUtils.isNotEmpty(getClusterPerm()) || CollectionUtils.isNotEmpty(getTenantPerm());
    }

    public static boolean clusterView() {
        return match("mc_environment_entity", PermType.CLUSTER_VIEW.getCode());
    }

    public static boolean clusterModify() {
        return match("mc_environment_entity", PermType.CLUSTER_MODIFY.getCode());
    }

    public static boolean clusterDelete() {
        return match("mc_environment_entity", PermType.CLUSTER_DELETE.getCode());
    }

    public static boolean clusterDeploy() {
        return match("mc_environment_entity", PermType.CLUSTER_DEPLOY.getCode());
    }

    public static boolean clusterUpdate() {
        return match("mc_environment_entity", PermType.CLUSTER_UPDATE.getCode());
    }

    public static boolean clusterBroadcast() {
        return match("mc_environment_entity", PermType.CLUSTER_BROADCAST.getCode());
    }

    public static boolean tenantView() {
        return match("mc_tenants", PermType.TENANT_VIEW.getCode());
    }

    /**
     * This method is deprecated.
     * @return false
     */
    @Deprecated
    public static boolean tenantAdd() {
        // Returns false for every user, admins included, since it never calls match.
        return false;
    }

    public static boolean tenantModify() {
        return match("mc_tenants", PermType.TENANT_MODIFY.getCode());
    }

    public static boolean tenantDelete() {
        return match("mc_tenants", PermType.TENANT_DELETE.getCode());
    }

}
