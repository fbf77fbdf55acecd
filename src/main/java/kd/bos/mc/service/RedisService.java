/*
 * Looks up mc_redis_entity records by id and checks whether a name is unique among them.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.entity.RedisEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class RedisService {
    /**
     * Returns the stored password, or the empty string when no record has this id.
     */
    public static String getPassword(long id) {
        DynamicObject redisObject = QueryServiceHelper.queryOne("mc_redis_entity",
                "password", new QFilter[]{new QFilter("id", "=", id)});
        if (redisObject != null) {
            return redisObject.getString("password");
        }
        return StringUtils.getEmpty();
    }

    /**
     * True when no record other than the given id has this name. The record being edited is
     * excluded, so keeping its own name passes.
     */
    public static boolean uniqueName(long id, String name) {
        return !QueryServiceHelper.exists("mc_redis_entity", new QFilter[]{
                new QFilter("name", "=", name),
                new QFilter("id", "!=", id)});
    }

    /**
     * Selects every field listed for RedisEntity; returns null when no record has the id.
     */
    public static DynamicObject queryOne(long id) {
        return QueryServiceHelper.queryOne("mc_redis_entity", EntityUtils.getAllFieldStr(RedisEntity.class),
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
