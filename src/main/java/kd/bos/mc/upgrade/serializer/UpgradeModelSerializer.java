/*
 * fastjson serializer that writes an UpgradeModel as its bare int value, which
 * UpgradeModelDeserializer reads back. The object is cast without a check, so it must be an
 * UpgradeModel, and a null object fails at getIntValue.
 */
package kd.bos.mc.upgrade.serializer;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;

import kd.bos.mc.upgrade.UpgradeModel;

public class UpgradeModelSerializer implements ObjectSerializer {

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {

        UpgradeModel upgradeModel = (UpgradeModel) object;
        jsonSerializer.out.writeInt(upgradeModel.getIntValue());
    }
}
