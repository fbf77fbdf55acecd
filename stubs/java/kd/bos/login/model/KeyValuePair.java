/*
 * Stand-in for the host's kd.bos.login.model.KeyValuePair: one named value of a signed login request.
 */
package kd.bos.login.model;

public class KeyValuePair {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
