/*
 * Tests PageMenuManager. It checks the main menu from getAppItems for an admin and a plain user,
 * and how that menu varies with the mc.cosmic.guard and mc.kms.config system properties and the
 * cosmic_bos version recorded for data centre 0. It also checks that logout ends the session and
 * sends an openUrl action to the client. Properties are set inside each test and cleared after it.
 */
package kd.bos.mc.main;

import static kd.bos.mc.TestData.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.session.SessionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** 主菜单与登出：PageMenuManager.getAppItems / logout。 */
class J04MenuLogoutTest {

    @AfterEach
    void clearSettings() {
        // System properties are JVM-wide, so they are cleared to keep one test's menu settings out
        // of the next.
        System.clearProperty("mc.cosmic.guard");
        System.clearProperty("mc.kms.config");
    }

    @Test
    void adminAndPlainUserGetTheirMenus() {
        System.setProperty("mc.cosmic.guard", "http://127.0.0.1/guard");
        System.setProperty("mc.kms.config", "true");
        // Platform 5.0.003 together with both properties gives the item set checked below.
        bosVersion("5.0.003");

        RequestContext.get().setUserId(String.valueOf(user(true)));
        JSONArray admin = new PageMenuManager().getAppItems();
        List<String> adminIds = ids(admin);
        assertTrue(adminIds.containsAll(List.of("mc_environment_entity", "mc_tenants", "4", "common_conf", "mc_audit_log",
                "openapi_3rdapps", "mc_kms_config", "mc_kms_save")));
        assertFalse(adminIds.contains("open_3rdapps"));
        // The entry with id 4 is the guard menu, and it opens as a link.
        JSONObject guard = admin.getJSONObject(adminIds.indexOf("4"));
        assertEquals(PageMenuManager.TYPE_LINK, guard.getString("type"));

        RequestContext.get().setUserId(String.valueOf(user(false)));
        List<String> plainIds = ids(new PageMenuManager().getAppItems());
        // The plain user's menu is a prefix of the admin's: the same items in the same order, with
        // admin-only entries after them.
        assertEquals(adminIds.subList(0, plainIds.size()), plainIds);
        assertFalse(plainIds.contains("4") || plainIds.contains("common_conf") || plainIds.contains("mc_audit_log"));
        assertEquals(PageMenuManager.TYPE_MODAL, PageMenuManager.getOpenType("mc_password_coder"));
        assertEquals(PageMenuManager.TYPE_ENTITY, PageMenuManager.getOpenType("mc_selfconf"));
    }

    @Test
    void guardNeedsItsAddressAndOldPlatformGetsOldThirdApps() {
        bosVersion("5.0.002");
        RequestContext.get().setUserId(String.valueOf(user(true)));
        List<String> ids = ids(new PageMenuManager().getAppItems());
        // With 5.0.002 and neither property set, the guard, mc_kms_save and openapi_3rdapps are
        // absent, while open_3rdapps and mc_kms_entity appear.
        assertFalse(ids.contains("4") || ids.contains("mc_kms_save") || ids.contains("openapi_3rdapps"));
        assertTrue(ids.contains("open_3rdapps") && ids.contains("mc_kms_entity"));
    }

    @Test
    void logoutEndsTheSessionAndSendsTheLogoutAction() {
        long user = user(false);
        RequestContext ctx = RequestContext.get();
        ctx.setUserId(String.valueOf(user));
        ctx.setAccountId("j04acct");
        ctx.setGlobalSessionId("j04session" + user);
        SessionManager.createSession(ctx.getGlobalSessionId());
        // Records the user's login through SessionHelper before logout runs.
        new SessionHelper(user).login();
        IFormView view = new IFormView(new IDataModel(new DynamicObject()));

        PageMenuManager.logout(view);

        assertFalse(SessionManager.exists(ctx.getGlobalSessionId()));
        Map.Entry<String, Object> action = view.getService(IClientViewProxy.class).getActions().get(0);
        assertEquals("openUrl", action.getKey());
        // The first client action is openUrl to auth/logout.do with openStyle 0.
        assertEquals(Map.of("url", "auth/logout.do", "openStyle", "0"), action.getValue());
    }

    private static void bosVersion(String version) {
        // Deleting any earlier cosmic_bos row for data centre 0 first leaves exactly one version
        // for the menu to read.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_bos'", new Object[0]);
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FID, FDATACENTERID, FPRODUCTNUMBER, FVERSION) VALUES (?, 0, 'cosmic_bos', ?)",
                new Object[]{System.nanoTime(), version});
    }

    private static List<String> ids(JSONArray menu) {
        return menu.stream().map(m -> ((JSONObject) m).getString("id")).collect(Collectors.toList());
    }

    private static long user(boolean admin) {
        // Creates a user with a unique number and the given admin flag, and returns its id.
        return id("mc_user", "number", "j04u" + System.nanoTime(), "isadmin", admin);
    }
}
