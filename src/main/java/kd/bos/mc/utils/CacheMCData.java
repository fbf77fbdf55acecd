/*
 * Wraps one shared distributed sessionless cache region so progress, message and database-creation
 * state can be stored per tenant and account. A type string built by the getType4 methods names
 * each group. Single attributes live under that type plus a dash and the attribute key, while
 * whole maps are stored and read under the bare type string.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class CacheMCData {
  
  private static final String CACHE_REGION = "MC_CENTER_DATA";
  
  /**
   * Created once at class load and shared by every caller of this class.
   */
  private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
      .getDistributeSessionlessCache(CACHE_REGION);
  
  public static final String PROGRESS_KEY = "PROGRESS_KEY";
  public static final String MESSAGE_KEY = "MESSAGE_KEY";
  public static final String CREATE_DB_STATUE_KEY = "CREATE_DB_STATUE_KEY";

  public static String getType4Progress(String tenantId, String accountId) {
      // For tenant "t1" and account "a1" this yields "t1_a1_PROGRESS_KEY".
      return tenantId + "_" + accountId + "_" + PROGRESS_KEY;
  }

  public static String getType4Message(String tenantId, String accountId) {
      return tenantId + "_" + accountId + "_" + MESSAGE_KEY;
  }

  public static String getType4CreateDB(String tenantId, String accountId) {
    return tenantId + "_" + accountId + "_" + CREATE_DB_STATUE_KEY;
  }
  
  private static String getKeyPrefix(String type) {
    return type + "-";
  }
  
  private static String conbineKey(String type, String key) {
    // Continuing the example, key "step" under that type becomes "t1_a1_PROGRESS_KEY-step".
    return getKeyPrefix(type)+key;
  }
  
  private static String[] conbineKeys(String type, String[] keys) {
    String[] ret = new String[keys.length];
    for(int i=0; i<keys.length; i++) {
      ret[i] = conbineKey(type, keys[i]);
    }
    return ret;
  }
  
  private static Map<String, String> conbineKeys(String type, Map<String, String> map) {
    Map<String, String> result = new HashMap<String, String>(map.size());
    Iterator<Map.Entry<String, String>> entrys = map.entrySet().iterator();
    Map.Entry<String, String> entry;
    while (entrys.hasNext()) {
      entry = entrys.next();
      result.put(entry.getKey(), entry.getValue());
    }
    return result;
  }
  
  public static Map<String, String> getCache(String type) {
    // Reads the map stored by setAttributes under the bare type, not the dash-joined keys written
    // by setAttribute.
    return cache.getAll(type);
  }
  
  public static String getAttribute(String type, String key) {
    return (String)cache.get(conbineKey(type, key));
  }
  
  public static void setAttribute(String type, String key, String value) {
    cache.put(conbineKey(type, key), value);
  }
  
  public static void setAttribute(String type, String key, String value, int timeout) {
    // The timeout is passed straight to the cache, so its unit is set by the cache API.
    cache.put(conbineKey(type, key), value, timeout);
  }
  
  public static void setAttributes(String type, Map<String, String> map) {
    cache.put(type, map);
  }
  
  public static void remove(String type) {
    cache.remove(type);
  }
}
