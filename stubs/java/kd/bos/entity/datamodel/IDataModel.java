/*
 * Stand-in for the host's kd.bos.entity.datamodel.IDataModel: the data of a form page, one data entity.
 * setValue stores the value and, when it differs from the old one (refs compared by id), tells the bound
 * plugins through propertyChanged, as the host does.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class IDataModel {

    private final DynamicObject dataEntity;
    private final List<IFormPlugin> listeners = new ArrayList<>();

    public IDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public void addListener(IFormPlugin plugin) {
        listeners.add(plugin);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    public void setValue(String key, Object value) {
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        if (!Objects.equals(idOf(old), idOf(value))) {
            PropertyChangedArgs args = new PropertyChangedArgs(dataEntity.getDataEntityType().getProperty(key),
                    new ChangeData[]{new ChangeData(old, value)});
            for (IFormPlugin plugin : listeners) {
                plugin.propertyChanged(args);
            }
        }
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
