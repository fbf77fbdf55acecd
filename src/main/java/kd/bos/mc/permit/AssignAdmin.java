/*
 * Form plugin that makes the user assign a system administrator when none is configured. Pressing
 * OK reads the chosen user from the F7 field, rejects an empty pick or a guest user, and asks for
 * confirmation. The confirm callback id carries the user id, and confirmCallBack parses it back
 * out before calling UserUtils.assignAdmin. Closing the form logs the session out unless an admin
 * now exists, in which case it returns "checkPwd" to the parent.
 */
package kd.bos.mc.permit;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.mc.mode.User;
import kd.bos.mc.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

public class AssignAdmin extends AbstractFormPlugin {

	private static final String FIELD_ADMIN_F7 = "basedatafield";
	private static final String BTN_OK = "btnok";

	/**
	 * Prefix of the confirm callback id; the user id is appended to it, so user 1001 gives
	 * "confirm_admin1001".
	 */
	private static final String CB_PRE_CONFIRM_ADMIN = "confirm_admin";

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(BTN_OK);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().showTipNotification(ResManager.loadKDString("检测到未配置管理员，请配置系统管理员。", "AssignAdmin_0", "bos-mc-core", new Object[0]), 10000);
	}

	@Override
	public void click(EventObject evt) {
		Button btn = (Button) evt.getSource();
		String opKey = btn.getKey();
		
		if (BTN_OK.equals(opKey)) {
			DynamicObject adminObj = (DynamicObject) this.getModel().getValue(FIELD_ADMIN_F7);
			if (Objects.isNull(adminObj)) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择需要设置为管理员的人员。", "AssignAdmin_1", "bos-mc-core", new Object[0]));
				return;
			}
			
			// The cast assumes the selected user's primary key is a long.
			long adminId = (long) adminObj.getPkValue();
			if (UserUtils.isGuestUser(adminId)) {
				this.getView().showErrorNotification(ResManager.loadKDString("游客用户不可被设置为管理员。", "AssignAdmin_2", "bos-mc-core", new Object[0]));
				return;
			}
			
			this.showConfirmAdmin(adminId);
		}
	}
	
	private void showConfirmAdmin(long adminId) {
		User user = UserUtils.getUser(adminId);
		// The dialog shows both name and phone so the user can tell apart people who share a name.
		this.getView().showConfirm(String.format(ResManager.loadKDString("确认设置用户%1$s(手机号:%2$s)为管理员？", "AssignAdmin_3", "bos-mc-core", new Object[0]), user.getName(), user.getPhone()), StringUtils.EMPTY,
			MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CB_PRE_CONFIRM_ADMIN + adminId, this));
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		if (MessageBoxResult.Yes.equals(event.getResult())) {
			String cbId = event.getCallBackId();
			// 管理员已存在时仅提示并返回
			if (UserUtils.hasAdmin()) {
				this.getView().showTipNotification(ResManager.loadKDString("已存在管理员，请点击‘取消’按钮退出系统。", "AssignAdmin_4", "bos-mc-core", new Object[0]));
				return;
			}
			
			// Removing the prefix leaves only the digits, so "confirm_admin1001" becomes 1001; the
			// callback id is the only place the chosen id is kept.
			boolean assignAdminSuccess = UserUtils.assignAdmin(Long.parseLong(cbId.replace(CB_PRE_CONFIRM_ADMIN, StringUtils.EMPTY)));
			if (assignAdminSuccess) {
				// After a successful assignment, hasAdmin holds when beforeClosed runs, so that
				// method returns "checkPwd" rather than logging out.
				this.getView().close();
				IFormView parentView = this.getView().getParentView();
				this.getView().sendFormAction(parentView);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("管理员信息设置失败，请查看日志分析。", "AssignAdmin_5", "bos-mc-core", new Object[0]));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Whether an admin exists is checked again at close time, so cancelling without an
		// assignment ends the session.
		if (!UserUtils.hasAdmin()) {
			PageMenuManager.logout(this.getView());
		} else {
			this.getView().returnDataToParent("checkPwd");
		}
	}
	
}
