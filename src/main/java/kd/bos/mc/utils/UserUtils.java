/*
 * Answers permission and account questions about the current request's user by combining the user
 * ID from RequestContext with lookups through UserService, and caches per-user home page data in a
 * shared distributed cache. A single static flag gates most checks. It is set once when the class
 * loads, from the data-center version, and can be refreshed on demand. While the flag is false,
 * the admin-count, normal-user, password and expiry checks return false or a fixed value. Callers
 * that may run before or after an upgrade use revisePermSignal so the flag catches up with the
 * installed version.
 */
package kd.bos.mc.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.mode.User;
import kd.bos.mc.service.UserService;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 用户工具类
 */
public class UserUtils {

    /**
     * Volatile so that a refresh made on one thread is seen by others; it holds whether
     * Tools.compareVersion gives a positive result for the self data-center version against
     * CHECK_PERM_VER.
     */
    private static volatile boolean CHECK_PERM;

    private static final String CHECK_PERM_VER = "4.0.002";

    /**
     * One cache is shared by all users; entries are kept apart by keys that start with the user
     * ID.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_main_page");

    private static final Logger LOGGER = LoggerBuilder.getLogger(SelfParamsHelper.class);

    static {
        // If reading or comparing the version throws, the error is logged and checks are switched
        // on, so a failure here never leaves permission checks off.
        try {
            CHECK_PERM = Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            CHECK_PERM = true;
        }
    }

    private UserUtils() {
    }

    /**
     * Re-reads the version only while checks are off; refreshPermSignal, by contrast, recomputes
     * the flag unconditionally.
     */
    public static void revisePermSignal() {
        if (!CHECK_PERM) {
            refreshPermSignal();
        }
    }

    /**
     * Long.parseLong throws NumberFormatException if the context's user ID is not a numeric
     * string.
     */
    public static long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static boolean hasAdmin() {
        return CHECK_PERM && UserService.getAdminCount() > 0;
    }

    public static boolean isGuestUser() {
        return isGuestUser(getUserId());
    }

    public static boolean isGuestUser(long userId) {
        return 2 == UserService.getUserType(userId);
    }

    /**
     * Unlike the guest and admin checks, this no-argument form also requires the flag, so it is
     * false while checks are off; the userId overload is not gated.
     */
    public static boolean isNormalUser() {
        return CHECK_PERM && isNormalUser(getUserId());
    }

    public static boolean isNormalUser(long userId) {
        return 1 == UserService.getUserType(userId);
    }

    public static boolean isAdmin() {
        return isAdmin(getUserId());
    }

    public static boolean isAdmin(long userId) {
        return 7 == UserService.getUserType(userId);
    }

    /**
     * The configured default and the stored password are both fetched before the flag is tested,
     * so the lookups run even when the result is false; the user counts as still on the original
     * password if the stored value authenticates against the default or the initial-password sign
     * is set.
     */
    public static boolean isOriginPsd() {
        String originPsd = MCProperties.get("user.psd.default");
        String psd = UserService.getPSD(getUserId());
        return CHECK_PERM && (PasswordEncryptUtil.authenticate(psd, originPsd) || isInitialPwd());
    }

    private static boolean isInitialPwd() {
        return CHECK_PERM && UserService.isInitialPwd(getUserId());
    }

    /**
     * Matches only the single ID returned by UserService.getAdminId.
     */
    public static boolean containsAdmin(List<Long> userIds) {
        long adminId = UserService.getAdminId();
        return userIds.contains(adminId);
    }

    public static User getUser(long userId) {
        DynamicObject object = UserService.queryUser(userId);
        return new User(object);
    }

    public static User getUser() {
        DynamicObject object = UserService.queryUser(UserUtils.getUserId());
        return new User(object);
    }

    public static boolean assignAdmin(long userId) {
        return UserService.setUserAsAdmin(userId);
    }

    /**
     * Recomputes the flag every time, so it can switch checks off as well as on.
     */
    public static void refreshPermSignal() {
        CHECK_PERM = Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
    }

    public static boolean isCheckPerm() {
        return CHECK_PERM;
    }

    public static long getAdminId() {
        return UserService.getAdminId();
    }

    public static boolean isInvalidPwd() {
        return CHECK_PERM && UserService.isExpiredPwd(getUserId());
    }

    public static void setInitialPwdSign(long userId) {
        UserService.setInitialPwdSign(userId);
    }

    public static void resetInitialPwdSign(long userId) {
        UserService.resetInitialPwdSign(userId);
    }

    /**
     * 当前用户到期剩余天数
     *
     * @return 天数，无到期时间时返回-1
     */
    public static int getAvailPeriod() {
        // With checks off, a fixed 7 days is reported instead of the real period.
        if (!CHECK_PERM) {
            return 7;
        }
        Date expiredDate = UserService.getExpiredDate(getUserId());
        if (expiredDate == null) {
            return -1;
        }
        Date now = new Date();
        // Integer division truncates toward zero: an expiry 36 hours ahead gives 129,600,000 /
        // 86,400,000 = 1, and anything less than a day either side of now gives 0.
        long diff = expiredDate.getTime() - now.getTime();
        return (int) (diff / (1000 * 60 * 60 * 24));
    }

    /**
     * 判断是否需要展示运维卫士弹窗
     * 运维卫士地址不为空，同时当前用户是管理员
     * @return 是否需要
     */
    public static boolean isShowGuard() {
        // isAdmin runs first and is not gated by the permission flag.
        return UserUtils.isAdmin() && StringUtils.isNotEmpty(SystemParam.getCosmicGuard());
    }

    /**
     * 获取安全卫士带用户信息的Url
     *
     * @param urlPrefix url前缀
     * @param user 用户名
     * @param accountId 账号id
     * @return 带用户信息请求url
     */
    public static String getGuardUrl(String urlPrefix, String user, String accountId) {
        // The values are appended as given, without URL encoding.
        String guardUrl = urlPrefix + "?appNumber=kded_cosmic_guard&userId=" + user + "&accountId=" + accountId;
        return guardUrl;
    }

    /**
     * 获取脱敏的手机号
     *
     * @param phone 手机号
     * @return 脱敏的手机号
     */
    public static String getSensitivePhone(String phone) {
        // Null, empty or any length other than 11 is returned unchanged; otherwise the first 3 and
        // last 4 characters are kept, e.g. 12345678901 becomes 123****8901.
        if (StringUtils.isEmpty(phone) || phone.length() != 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /**
     * 获取缓存的首页云环境信息
     *
     * @return 云环境信息
     */
    public static Map<String, String> getHomePageClusterInfo() {
        // Reads what putHomePageClusterInfo stored under the same user ID.
        return cache.getAll(UserUtils.getUserId() + "_clusterInfo");
    }

    public static void putHomePageClusterInfo(Map<String, String> map) {
        // Written with an expiry value of 30 * 60 = 1800 under the user ID followed by
        // _clusterInfo, e.g. 42_clusterInfo.
        cache.put(UserUtils.getUserId() + "_clusterInfo", map, 30 * 60);
    }

    /**
     * 获取缓存的首页列表信息
     *
     * @return 列表信息
     */
    public static Map<String, String> getHomePageDcInfo() {
        return cache.getAll(UserUtils.getUserId() + "_datacenterInfo");
    }

    public static void putHomePageDcInfo(Map<String, String> map) {
        // Same expiry as the cluster info, under a separate _datacenterInfo key so the two maps
        // never overwrite each other.
        cache.put(UserUtils.getUserId() + "_datacenterInfo", map, 30 * 60);
    }
}
