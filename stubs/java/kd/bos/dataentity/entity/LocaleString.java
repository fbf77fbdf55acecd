/*
 * Stand-in for the host's kd.bos.dataentity.entity.LocaleString: a map of language -> text;
 * the current language of this stand-in is zh_CN.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

public class LocaleString extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    public static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    @Override
    public String getLocaleValue() {
        String value = get(CURRENT_LANG);
        if (value == null) {
            for (String other : values()) {
                if (other != null && !other.isEmpty()) {
                    return other;
                }
            }
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT_LANG, value);
    }

    @Override
    public String getItem(String lang) {
        return get(lang);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
