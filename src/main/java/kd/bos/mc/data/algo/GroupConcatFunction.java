/*
 * Aggregates the values of each group into one comma-separated string. Each group starts from an
 * empty builder, addValue appends each non-null value, combineAggValue joins partial builders with
 * a comma, and getResult drops repeated entries, keeping first occurrences in order.
 */
package kd.bos.mc.data.algo;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;

/**
 * group_concat 函数
 */
public class GroupConcatFunction extends CustomAggFunction<StringBuilder> {

    public GroupConcatFunction()
    {
        super("group_concat", DataType.StringType);
    }
    @Override
    public StringBuilder newAggValue() {
        return new StringBuilder();
    }

    @Override
    public StringBuilder addValue(StringBuilder aggValue, Object value) {
        if (value == null) {
            return aggValue;
        }
        // A blank builder means nothing has been added yet, so the first value goes in without a
        // leading comma; the values x, null, y give "x,y".
        if (StringUtils.isBlank(aggValue.toString())) {
            return aggValue.append(value);
        } else {
            return aggValue.append(',').append(value);
        }
    }

    @Override
    public StringBuilder combineAggValue(StringBuilder aggValue, StringBuilder aggValue2) {
        return aggValue.append(',').append(aggValue2);
    }

    @Override
    public Object getResult(StringBuilder aggValue) {
        String oriValue = aggValue.toString();
        String[] split = oriValue.split(",");
        // Splitting and de-duplicating turns "a,b,a" into "a,b".
        return Arrays.stream(split).distinct().collect(Collectors.joining(","));
    }
}
