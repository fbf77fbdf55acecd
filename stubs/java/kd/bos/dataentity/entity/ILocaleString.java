/*
 * Stand-in for the host's kd.bos.dataentity.entity.ILocaleString: a text held per language (lang -> text).
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    /** The text in the current language (zh_CN here), else the first text held. */
    String getLocaleValue();

    void setLocaleValue(String value);

    /** The text in one language (e.g. "zh_CN"), or null. */
    String getItem(String lang);
}
