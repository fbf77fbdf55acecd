/*
 * Stand-in for the host's kd.bos.form.IFormView: one open form page with its data model, controls and
 * plugins. It records what it showed (tip and error notifications, confirms, opened URLs, progress,
 * closing, data returned to the parent, form actions sent) so a run can read it; the host's part:
 * answerConfirm delivers the message box result and close() delivers beforeClosed to the plugins.
 */
package kd.bos.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;

public class IFormView {

    private final IDataModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final IClientViewProxy clientProxy = new IClientViewProxy();
    private IFormView parentView;
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> confirms = new ArrayList<>();
    private ConfirmCallBackListener confirmListener;
    private final List<String> openedUrls = new ArrayList<>();
    private final List<IFormView> formActionTargets = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private boolean loading;
    private boolean closed;
    private Object returnData;

    public IFormView(IDataModel model, Control... controls) {
        this.model = model;
        for (Control control : controls) {
            this.controls.put(control.getKey(), control);
        }
    }

    /** Host: binds a plugin to this view and its model. */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        model.addListener(plugin);
    }

    public IDataModel getModel() {
        return model;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    public void showTipNotification(String msg, int ms) {
        tips.add(msg);
    }

    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                            ConfirmCallBackListener listener) {
        confirms.add(msg);
        confirmListener = listener;
    }

    /** Host: the user answers the last confirm; its plugin gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        confirmListener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, confirmListener.getCallBackId(), result));
    }

    public void openUrl(String url) {
        openedUrls.add(url);
    }

    public void showProgressLoading(LocaleString text, int percent) {
        loading = true;
        progress.add(percent);
    }

    public void hideLoading() {
        loading = false;
    }

    /** Closes the page; the plugins get beforeClosed first. */
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : plugins) {
            plugin.beforeClosed(event);
        }
        closed = true;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    public void sendFormAction(IFormView view) {
        formActionTargets.add(view);
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type == IClientViewProxy.class ? (T) clientProxy : null;
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getConfirms() {
        return confirms;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<IFormView> getFormActionTargets() {
        return formActionTargets;
    }

    public List<Integer> getProgress() {
        return progress;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }
}
