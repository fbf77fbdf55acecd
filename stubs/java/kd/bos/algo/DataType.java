/*
 * Stand-in for the host's kd.bos.algo.DataType: the type of a DataSet column or of an aggregate's
 * result (only the string type is used here).
 */
package kd.bos.algo;

public final class DataType {

    public static final DataType StringType = new DataType("String");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
