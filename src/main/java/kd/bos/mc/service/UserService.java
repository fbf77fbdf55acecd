/*
 * Reads and updates user records of the mc_user entity, and mirrors some writes to mc_new_user.
 * Reads go through QueryServiceHelper, raw SQL or ORM data sets, and return a default (0, empty
 * string, false or null) when no row matches; getAdminId instead throws. Writes load a savable
 * record, change fields and save it. setUserAsAdmin and updatePwd save mc_user first and then the
 * matching mc_new_user row, and are synchronized on the class so those two-step writes do not
 * interleave within one JVM. Password state lives in three fields: password, expiretime and
 * initialpwd.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.UserEntity;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 用户服务
 *
 */
public class UserService {

    /**
     * User type codes returned by getUserType, where 0 means a missing user or a failed query. The
     * value 7 is also what setUserAsAdmin writes to usertype in mc_new_user.
     */
    public static final int USER_TYPE_NORMAL = 1;
    public static final int USER_TYPE_GUEST = 2;
    public static final int USER_TYPE_ADMIN = 7;

    private static final Logger LOGGER = LoggerBuilder.getLogger(UserService.class);

    /**
     * 获取用户类型，用户不存在或查询出错时返回0
     * @param userId
     * @return
     */
    public static int getUserType(long userId) {
        String sql = "SELECT FISGUEST,FISADMIN FROM T_MC_USER WHERE FID = ?";
        Object[] params = new Object[]{userId};
        try {
            // Only the first row is read, and the guest flag is tested before the admin flag, so a
            // row with both set reports USER_TYPE_GUEST. When there is no row the result is 0, and
            // a query exception is logged and also gives 0, so callers cannot tell the two apart.
            return (int) DB.query(DBRoute.base, sql, params, r -> {
                if (r.next()) {
                    if (r.getBoolean("FISGUEST")) {
                        return USER_TYPE_GUEST;
                    }
                    if (r.getBoolean("FISADMIN")) {
                        return USER_TYPE_ADMIN;
                    }
                    // 其他用户
                    return USER_TYPE_NORMAL;
                }
                return 0;
            });
        } catch (Exception e) {
            LOGGER.error("UserService.isAdmin query error-> userId = {}", userId, e);
            return 0;
        }
    }

    /**
     * 获取用户密码
     * @param userId
     * @return
     */
    public static String getPSD(long userId) {
        // Returns the stored value as held, which updatePwd writes salted and encrypted, or an
        // empty string when no user has this id.
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "password",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.nonNull(object)) {
            return object.getString("password");
        }
        return StringUtils.EMPTY;
    }

    /**
     * 获取管理员用户ID
     * @return
     */
    public static long getAdminId() {
        // Takes the first record flagged admin and not guest; having none is an error here rather
        // than a default.
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "id",
                new QFilter[]{new QFilter("isadmin", "=", true),
                        new QFilter("isguest", "=", false)});
        if (Objects.nonNull(object)) {
            return object.getLong("id");
        }
        throw new KDException(new ErrorCode("MC_PERMIT", "don't exist admin user"));
    }

    /**
     * 获取用户信息<br/>
     * 没有加缓存，按需加吧
     * @param userId
     * @return
     */
    public static DynamicObject queryUser(long userId) {
        // Selects every field declared on UserEntity, so the returned columns follow that class;
        // returns null for an unknown id.
        return QueryServiceHelper.queryOne("mc_user",
                EntityUtils.getAllFieldStr(UserEntity.class),
                new QFilter[]{new QFilter("id", "=", userId)});
    }

    /**
     * 获取所有用户ID
     * @return
     */
    public static List<Long> getUserIds() {
        List<Long> res = new ArrayList<>(16);
        // Null filters and null order load every user id in whatever order the data set yields;
        // try-with-resources closes the data set even if reading fails.
        try (DataSet queryUserIds = QueryServiceHelper.queryDataSet("queryUserIds",
                "mc_user",
                "id",
                null,
                null)) {
            while (queryUserIds.hasNext()) {
                Row r = queryUserIds.next();
                res.add(r.getLong("id"));
            }
        }
        return res;
    }

    /**
     * 获取用户名
     * @param userIds
     * @return
     */

    public static List<String> getNames(List<Long> userIds) {
        // Reads mc_new_user; names come back in query order, not in the order of userIds, and ids
        // with no row are simply absent.
        DynamicObjectCollection names = QueryServiceHelper.query("mc_new_user", "name",
                new QFilter[]{new QFilter("id", "in", userIds)});
        return names.stream().map(n -> n.getString("name")).collect(Collectors.toList());
    }

    /**
     * 获取用户数据
     * @param qFilters   过滤条件
     * @param oderBy   排序条件
     * @param start   偏移量
     * @param limit   限制
     * @return
     */
    public static DynamicObjectCollection getUserData(List<QFilter> qFilters, String oderBy, int start, int limit) {
        // A null or empty order falls back to admins first. start and limit are passed to the ORM
        // for paging, e.g. start 20 and limit 10 give the third page of ten.
        String oder = StringUtils.isEmpty(oderBy) ? "isadmin desc " : oderBy;
        ORM orm = ORM.create();
        try (DataSet historyBroadcast = orm.queryDataSet("queryUserData",
                "mc_user",
                EntityUtils.getAllFieldStr(UserEntity.class),
                qFilters.toArray(new QFilter[0]),
                oder,
                start,
                limit
                )) {
            // The plain collection is built before try-with-resources closes the data set, so the
            // returned rows stay usable.
            DynamicObjectCollection res = orm.toPlainDynamicObjectCollection(historyBroadcast);
            return res;
        }
    }

    /**
     * 获取用户总数
     * @param qFilters   过滤条件
     * @return
     */
    public static int getUserCount(List<QFilter> qFilters) {
        ORM orm = ORM.create();
        // Takes the same filter list as getUserData, so a caller can pair the two for a total and
        // a page.
        return orm.count("queryUserCount", "mc_user", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取管理员总数
     * @return
     */
    public static int getAdminCount() {
        ORM orm = ORM.create();
        // Counts users flagged admin even if also flagged guest, whereas getAdminId excludes
        // guests.
        return orm.count("queryAdminCount", "mc_user", new QFilter[]{new QFilter("isadmin", "=", true)});
    }

    /**
     * 设置用户为管理员<br/>
     * 操作了mc_new_user表，需通过这种方式修改（加锁）
     * @param userId   用户ID
     * @return
     */
    public static synchronized boolean setUserAsAdmin(long userId) {

        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_user",
                EntityUtils.getAllFieldStr(UserEntity.class),
                new QFilter[]{new QFilter("id", "=", userId)});
        // An unknown user returns false before anything is written.
        if (Objects.isNull(object)) {
            return false;
        }
        object.set("isadmin", true);
        // Clearing the guest flag matters because getUserType checks guest first and would
        // otherwise still report a guest.
        object.set("isguest", false);
        SaveServiceHelper.save(new DynamicObject[]{object});

        DynamicObject secUser = BusinessDataServiceHelper.loadSingle("mc_new_user", "usertype",
                new QFilter[]{new QFilter("id", "=", userId)});
        // The mc_new_user row is optional: without it only mc_user changes and the method still
        // returns true.
        if (Objects.nonNull(secUser)) {
            secUser.set("usertype", 7);
            SaveServiceHelper.save(new DynamicObject[]{secUser});
        }

        Tools.addLog("selectadmin",
                ResManager.loadKDString("设置管理员", "UserService_0", "bos-mc-core"),
                String.format(ResManager.loadKDString("设置用户为管理员，用户信息[用户名：%1$s，姓名：%2$s]。",
                        "UserService_1", "bos-mc-core"),
                        object.getString("number"),
                        object.getString("name")));

        return true;
    }

    /**
     * 修改密码<br/>
     * 操作了mc_new_user表，需通过这种方式修改（加锁）
     * @param userId   用户ID
     * @param pwd
     * @return
     */
    public static synchronized boolean updatePwd(long userId, String pwd) {

        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} in t_mc_user is not exists", userId);
            return false;
        }

        // The same salted value goes to both entities, and expiretime is restarted from DateUtils
        // in the same save; initialpwd is left unchanged.
        String encryptedPwd = PasswordEncryptUtil.getEncryptePasswordWithSalt(pwd);
        object.set("password", encryptedPwd);
        object.set("expiretime", DateUtils.getExpireTime());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{object});

        // The mirror write runs only when the first save reported saved rows. The result comes
        // from the last save done: the mc_new_user save if that row exists, otherwise the mc_user
        // save.
        if (save.length > 0) {
            object = BusinessDataServiceHelper.loadSingle(userId, "mc_new_user");
            if (Objects.nonNull(object)) {
                object.set("password", encryptedPwd);
                save = SaveServiceHelper.save(new DynamicObject[]{object});
            }
        }

        return save.length > 0;
    }

    /**
     * 判断密码是否过期
     * @param userId   用户ID
     * @return
     */
    public static boolean isExpiredPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user",
                "expiretime",
                new QFilter[]{new QFilter("id", "=", userId)});
        // An unknown user gives false, a user with no expiry date counts as expired, and otherwise
        // the password is expired once now is after expiretime.
        if (Objects.nonNull(object)) {
            Date now = new Date();
            Date date = object.getDate("expiretime");
            if (Objects.isNull(date)) {
                return true;
            }
            return now.after(date);
        }
        return false;
    }

    /**
     * 获取密码过期时间
     * @param userId   用户ID
     * @return
     */
    public static Date getExpiredDate(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user",
                "expiretime",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.nonNull(object)) {
            return object.getDate("expiretime");
        }
        // Null covers both an unknown user and an empty expiretime.
        return null;
    }

    /**
     * 是否是初始密码
     * @param userId   用户ID
     * @return
     */
    public static boolean isInitialPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user",
                "initialpwd",
                new QFilter[]{new QFilter("id", "=", userId)});
        if (Objects.nonNull(object)) {
            return object.getBoolean("initialpwd");
        }
        // An unknown user counts as not having an initial password.
        return false;
    }

    /**
     * 设置初始密码标志
     * @param userId   用户ID
     */
    public static void setInitialPwdSign(long userId) {
        // Sets the flag read by isInitialPwd; an unknown user is logged and ignored.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }
        object.set("initialpwd", true);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 重置初始密码标志
     * @param userId   用户ID
     */
    public static void resetInitialPwdSign(long userId) {
        // Clears the flag set by setInitialPwdSign; an unknown user is logged and ignored.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(userId, "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }
        object.set("initialpwd", false);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }
}
