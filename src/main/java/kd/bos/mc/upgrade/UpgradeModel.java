/*
 * Gives each upgrade model a fixed integer code, which getInstance maps back to its constant by
 * exact match.
 */
package kd.bos.mc.upgrade;

public enum  UpgradeModel {
    ALL(0),
    DYM(1),
    SQL(2),
    XML(4),
    DB_SCHEMA(8),
    META(9),
    PRE_INS_DATA(16),
    PRE_INS_DATA_XML(20);

    private int intValue;
    UpgradeModel(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static UpgradeModel getInstance(int value) {
        for (UpgradeModel model : UpgradeModel.values()) {
            if(model.intValue == value) {
                return model;
            }
        }
        // Unmatched codes such as 3 return ALL.
        return ALL;
    }

}
