/*
 * Exercises the user-role and password rules in UserUtils and UserService. Before any test, a
 * cosmic_mc version row is saved for data centre 0 and the permission signal is refreshed, since
 * isCheckPerm is then asserted true. Each test makes users in both mc_user and mc_new_user under
 * the same id. The password test also sets the request context's user, because the parameterless
 * checks read the current user.
 */
package kd.bos.mc.utils;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.MCProperties;
import kd.bos.mc.service.UserService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class J21UsersTest {

    @BeforeAll
    static void mcVersionWithPermissionChecks() {
        // Removes any earlier cosmic_mc row so the one saved next is the only one.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'", new Object[0]);
        save("mc_datacenter_versions", "datacenterid", 0L, "productnumber", "cosmic_mc", "version", "5.0.021");
        // Refresh after the version write so the permission state reflects it.
        UserUtils.refreshPermSignal();
    }

    /**
     * Normal users get usertype 1 and guests 2; the admin flag is stored only in mc_user, and the
     * nanoTime number keeps each user distinct.
     */
    private static long user(boolean guest, boolean admin, String psd) {
        String number = "j21-" + System.nanoTime();
        long id = id("mc_user", "number", number, "name", "用户" + number, "isguest", guest, "isadmin", admin,
                "password", PasswordEncryptUtil.getEncryptePasswordWithSalt(psd));
        save("mc_new_user", "id", id, "usertype", guest ? 2 : 1);
        return id;
    }

    @Test
    void normalUserBecomesAdminGuestStaysGuest() {
        long normal = user(false, false, "x");
        // Created with isadmin true, yet still not an admin: being a guest wins.
        long guest = user(true, true, "x");
        assertTrue(UserUtils.isCheckPerm());
        assertTrue(UserUtils.isNormalUser(normal));
        assertTrue(UserUtils.isGuestUser(guest));
        assertFalse(UserUtils.isAdmin(guest));
        // An unknown id such as -5 yields user type 0.
        assertEquals(0, UserService.getUserType(-5L));

        assertTrue(UserUtils.assignAdmin(normal));
        assertTrue(UserUtils.isAdmin(normal));
        assertTrue(UserUtils.hasAdmin());
        // After assignAdmin the stored usertype goes from 1 to 7.
        assertEquals(7, QueryServiceHelper.queryOne("mc_new_user", "usertype",
                new QFilter[]{new QFilter("id", "=", normal)}).getInt("usertype"));
        assertTrue(UserService.getUserIds().contains(normal));
        assertEquals(UserService.queryUser(normal).getString("name"), UserUtils.getUser(normal).getTrueName());
        // assigning admin to an id with no user returns false.
        assertFalse(UserUtils.assignAdmin(-5L));
    }

    @Test
    void passwordUpdateSetsExpiryAndLeavesTheDefaultPassword() {
        long id = user(false, false, MCProperties.get("user.psd.default"));
        // The checks below take no id and read the request context's user, so it must be set
        // first.
        RequestContext.create().setUserId(String.valueOf(id));
        assertTrue(UserUtils.isOriginPsd());
        // A user still on the default password counts as both original and invalid, and the
        // available period is -1.
        assertTrue(UserUtils.isInvalidPwd());
        assertEquals(-1, UserUtils.getAvailPeriod());

        assertTrue(UserService.updatePwd(id, "N3w#pass"));
        assertTrue(PasswordEncryptUtil.authenticate(UserService.getPSD(id), "N3w#pass"));
        DynamicObject secUser = BusinessDataServiceHelper.loadSingle(id, "mc_new_user");
        // The new hash is mirrored into the mc_new_user record.
        assertEquals(UserService.getPSD(id), secUser.getString("password"));
        assertFalse(UserUtils.isOriginPsd());
        assertFalse(UserUtils.isInvalidPwd());
        // After a change both flags clear and 89 days remain.
        assertEquals(89, UserUtils.getAvailPeriod());

        // The initial-password sign can be set and cleared without touching the password itself.
        UserUtils.setInitialPwdSign(id);
        assertTrue(UserUtils.isOriginPsd());
        UserUtils.resetInitialPwdSign(id);
        assertFalse(UserUtils.isOriginPsd());
        assertFalse(UserService.updatePwd(-5L, "x"));
        // Fresh context so later tests do not run as this user.
        RequestContext.create();
    }
}
