/*
 * Keeps the set of user ids linked to an account in the mc_gray_user_info entity. Saving replaces
 * that account's rows as a whole, deleting removes them by account id, and reading returns the
 * stored ids as a set. Saving runs the delete and then the insert inside one new transaction, so a
 * failure in either step undoes both.
 */
package kd.bos.mc.service;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 灰度用户关系表相关Service
 */
@Deprecated
public class GrayUserInfoService {

    /**
     * The private constructor blocks instances, since every member here is static.
     */
    private GrayUserInfoService() {

    }

    public static void saveGrayUserInfo(String accountId, List<String> userIds) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // The delete runs first, so a null or empty list clears the account, and the early
                // return still commits that delete.
                deleteGrayUserInfo(accountId);
                if(CollectionUtils.isEmpty(userIds)){
                    return;
                }
                // The HashSet drops duplicate ids, so ["u1","u1","u2"] saves two rows.
                Set<String> userIdsSet = new HashSet<>(userIds);
                List<DynamicObject> saveList = new LinkedList<>();
                for (String userId : userIdsSet) {
                    DynamicObject object = BusinessDataServiceHelper.newDynamicObject("mc_gray_user_info");
                    object.set("accountid",accountId);
                    object.set("userid",userId);
                    saveList.add(object);
                }
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                // Marking the rollback before rethrowing also undoes the delete, so the account's
                // earlier rows stay in place.
                tx.markRollback();
                throw e;
            }
        }
    }

    public static int deleteGrayUserInfo(String accountId) {
        return DeleteServiceHelper.delete("mc_gray_user_info",
                new QFilter[]{new QFilter("accountid", "=", accountId)});
    }

    public static Set<String> getGrayUserInfo(String accountId) {
        DynamicObjectCollection col = QueryServiceHelper.query("mc_gray_user_info",
                "userid",
                new QFilter[]{new QFilter("accountid", "=", accountId)});
        // When the account has no rows this returns null, not an empty set, so callers must check
        // for null.
        if(CollectionUtils.isEmpty(col)){
            return null;
        }
        return col.stream().map(dynamicObject -> dynamicObject.getString("userid")).collect(Collectors.toSet());
    }
}
