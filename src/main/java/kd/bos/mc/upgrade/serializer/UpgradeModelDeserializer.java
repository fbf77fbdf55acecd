/*
 * fastjson deserializer that parses an integer and returns the UpgradeModel constant with that int
 * value, or null when none matches. It reads the form that UpgradeModelSerializer writes.
 */
package kd.bos.mc.upgrade.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import kd.bos.mc.upgrade.UpgradeModel;

public class UpgradeModelDeserializer implements ObjectDeserializer {

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        UpgradeModel upgradeModel;
        Integer value = parser.parseObject(Integer.class);
        for(UpgradeModel item : UpgradeModel.values()){
            if(item.getIntValue() == value){
                upgradeModel = item;
                return (T) upgradeModel;
            }
        }
        return null;
    }

    @Override
    public int getFastMatchToken() {
        return 4;
    }
}
