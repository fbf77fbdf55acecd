/*
 * Stand-in for the host's kd.bos.form.IPageCache: the text values a form page keeps between requests
 * (kd.bos.mvc.cache.PageCache is the host's implementation).
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
