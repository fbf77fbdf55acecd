/*
 * Generic key and value pair that also carries configNumber, configType, modifyType and the
 * previous value, all set through setters, with copy() duplicating all six fields into a new Pair.
 */
package kd.bos.mc.mode;

public class Pair<K, V> {
    private K key;
    private V value;
    private String configNumber;
    /**
     * Every new Pair starts with this type unless setConfigType overrides it.
     */
    private String configType = "common_conf_entity";
    private String modifyType;
    private Object oldValue;

    public Pair() {
    }

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public void setKey(K key) {
        this.key = key;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }

    public String getConfigNumber() {
        return configNumber;
    }

    public void setConfigNumber(String configNumber) {
        this.configNumber = configNumber;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    /**
     * The copy is shallow: key, value and oldValue are shared objects, so only reassigning them
     * through the copy's setters keeps the two apart.
     */
    public Pair<K, V> copy() {
        Pair<K, V> pair = new Pair<>(this.key, this.value);
        pair.setConfigNumber(this.configNumber);
        pair.setConfigType(this.configType);
        pair.setModifyType(this.modifyType);
        pair.setOldValue(this.oldValue);

        return pair;

    }
}
