/*
 * Drives the AssignAdmin plugin through IFormView and IDataModel objects built in the test. Before
 * each test it pins the MC version row to 5.0.010 and clears every admin flag, and after each test
 * it clears any admins the test created and restores the former ones. One test walks through the
 * empty, guest and confirmed choices; the other has a second admin appear before confirmation and
 * then closes the page to check logout.
 */
package kd.bos.mc.permit;

import static kd.bos.mc.TestData.id;
import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.mc.utils.SessionHelper;
import kd.bos.mc.utils.UserUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** 首次分配管理员：宿主驱动 AssignAdmin 的事件。 */
class J03AssignAdminTest {

    /**
     * Users who were admins before the test; restoreAdmins sets their flag back.
     */
    private DynamicObject[] formerAdmins;
    private IFormView parent;
    private IFormView view;
    private Button ok;
    private AssignAdmin plugin;

    @BeforeEach
    void openPageWithNoAdmin() {
        // MC 自身版本高于 4.0.002 时才检查管理员
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = 0 AND FPRODUCTNUMBER = 'cosmic_mc'", new Object[0]);
        // The delete just above leaves exactly one cosmic_mc row for data center 0, and nanoTime
        // serves as its FID.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTERVERSIONS (FID, FDATACENTERID, FPRODUCTNUMBER, FVERSION) VALUES (?, 0, 'cosmic_mc', '5.0.010')",
                new Object[]{System.nanoTime()});
        UserUtils.refreshPermSignal();
        formerAdmins = BusinessDataServiceHelper.load("mc_user", "id,isadmin", new QFilter[]{new QFilter("isadmin", "=", true)});
        // With every admin flag cleared, the plugin sees no admin configured and shows its prompt.
        setAdmin(formerAdmins, false);

        // The page type has one basedatafield that refers to mc_user, which is the field the tests
        // fill with the chosen user.
        DynamicObjectType type = new DynamicObjectType("mc_assign_admin");
        type.addProperty(new DynamicProperty("basedatafield", "ref", "mc_user", null));
        parent = new IFormView(new IDataModel(new DynamicObject()));
        ok = new Button("btnok");
        view = new IFormView(new IDataModel(new DynamicObject(type)), ok);
        // A parent view is needed because closing returns data to it, as getFormActionTargets
        // later shows.
        view.setParentView(parent);
        plugin = new AssignAdmin();
        view.addPlugin(plugin);
        // registerListener runs before afterCreateNewData so the OK button is bound before the
        // page shows its first tip.
        plugin.registerListener(new EventObject(view));
        plugin.afterCreateNewData(new EventObject(view));
    }

    @AfterEach
    void restoreAdmins() {
        // Clears admins that the test made, including the second admin, before restoring the saved
        // ones, so the database ends as it began.
        setAdmin(BusinessDataServiceHelper.load("mc_user", "id,isadmin", new QFilter[]{new QFilter("isadmin", "=", true)}), false);
        setAdmin(formerAdmins, true);
    }

    @Test
    void confirmedUserBecomesAdminAndPageCloses() {
        long guest = user("isguest", true);
        long user = user("phone", "13800001111");
        // The user starts with usertype 1 in mc_new_user, and after assignment it is expected to
        // be 7.
        save("mc_new_user", "id", user, "usertype", 1);
        assertEquals("检测到未配置管理员，请配置系统管理员。", view.getTips().get(0));

        ok.click();
        assertEquals("请选择需要设置为管理员的人员。", view.getTips().get(1));
        // A guest chosen as admin gets an error and no confirm dialog.
        view.getModel().setValue("basedatafield", guest);
        ok.click();
        assertEquals(List.of("游客用户不可被设置为管理员。"), view.getErrors());
        assertTrue(view.getConfirms().isEmpty());

        view.getModel().setValue("basedatafield", user);
        ok.click();
        // The confirm text shows the chosen user's phone number.
        assertTrue(view.getConfirms().get(0).contains("(手机号:13800001111)"));
        view.answerConfirm(MessageBoxResult.Yes);

        assertTrue(UserUtils.isAdmin(user));
        assertEquals(7, QueryServiceHelper.queryOne("mc_new_user", "usertype", new QFilter[]{new QFilter("id", "=", user)}).getInt("usertype"));
        assertTrue(view.isClosed());
        // The page closes with return data checkPwd sent only to the parent view.
        assertEquals("checkPwd", view.getReturnData());
        assertEquals(List.of(parent), view.getFormActionTargets());
    }

    @Test
    void closingWithNoAdminLogsOutAndASecondAdminIsRefused() {
        long user = user("phone", "13800002222");
        // Sets up a logged-in session for the user so that the later logout can be seen by
        // checking the session.
        RequestContext ctx = RequestContext.get();
        ctx.setUserId(String.valueOf(user));
        ctx.setAccountId("j03acct");
        ctx.setGlobalSessionId("j03session" + user);
        SessionManager.createSession(ctx.getGlobalSessionId());
        new SessionHelper(user).login();

        view.getModel().setValue("basedatafield", user);
        ok.click();
        // 确认前已有人成为管理员
        DynamicObject[] other = {BusinessDataServiceHelper.loadSingle(user("phone", ""), "mc_user")};
        setAdmin(other, true);
        view.answerConfirm(MessageBoxResult.Yes);
        // Answering Yes when another admin already exists shows a tip and does not promote the
        // chosen user.
        assertEquals("已存在管理员，请点击‘取消’按钮退出系统。", view.getTips().get(1));
        assertFalse(UserUtils.isAdmin(user));

        // The other admin is cleared again so that closing sees no admin and logs out instead of
        // closing normally.
        setAdmin(other, false);
        view.close();
        // Logout removes the session and queues an openUrl client action, and the page returns no
        // data.
        assertFalse(SessionManager.exists(ctx.getGlobalSessionId()));
        assertEquals("openUrl", view.getService(IClientViewProxy.class).getActions().get(0).getKey());
        assertNull(view.getReturnData());
    }

    /**
     * Creates an mc_user with a unique number and one extra field, and returns its id.
     */
    private static long user(String field, Object value) {
        return id("mc_user", "number", "j03u" + System.nanoTime(), "name", "用户", field, value);
    }

    /**
     * Sets the flag on every user given, then saves them all in a single call.
     */
    private static void setAdmin(DynamicObject[] users, boolean admin) {
        for (DynamicObject user : users) {
            user.set("isadmin", admin);
        }
        SaveServiceHelper.save(users);
    }
}
