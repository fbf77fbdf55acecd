/*
 * Stand-in for the host's kd.bos.algo.CustomAggFunction: a user aggregate of the host's DataSet engine.
 * The engine makes one value per group (newAggValue), adds each row's value to it (addValue), merges
 * partial values (combineAggValue) and reads the result (getResult).
 */
package kd.bos.algo;

public abstract class CustomAggFunction<T> {

    private final String name;

    protected CustomAggFunction(String name, DataType resultType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract T newAggValue();

    public abstract T addValue(T aggValue, Object value);

    public abstract T combineAggValue(T aggValue, T aggValue2);

    public abstract Object getResult(T aggValue);
}
