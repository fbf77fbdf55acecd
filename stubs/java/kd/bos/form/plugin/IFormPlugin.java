/*
 * Stand-in for the host's kd.bos.form.plugin.IFormPlugin: a form plugin as the host sees it, the view it
 * is bound to and the events the host delivers to it (AbstractFormPlugin gives them empty bodies).
 */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public interface IFormPlugin {

    void setView(IFormView view);

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void click(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void beforeClosed(BeforeClosedEvent e);
}
