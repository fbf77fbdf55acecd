/*
 * fastjson deserializer that reads a JSON string and returns the ProcessCode constant whose
 * process code equals it, checking values() in declaration order. A string that matches no
 * constant gives null, not an error.
 */
package kd.bos.mc.upgrade.serializer;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;

import kd.bos.mc.upgrade.ProcessCode;

public class ProcessCodeDeserializer implements ObjectDeserializer {

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
        ProcessCode processCode;
        String value = parser.parseObject(String.class);
        for (ProcessCode item : ProcessCode.values()) {
            if (item.getProcessCode().equals(value)) {
                processCode = item;
                return (T) processCode;
            }
        }
        return null;

    }

    @Override
    public int getFastMatchToken() {
        // Tells fastjson that this deserializer expects a string literal token.
        return JSONToken.LITERAL_STRING;
    }
}
