/*
 * Stand-in for the host's kd.bos.login.utils.KeyValueUtils: the text a login signature is computed over,
 * the pairs sorted by key in ascending order and joined as "k1=v1&k2=v2".
 */
package kd.bos.login.utils;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.login.model.KeyValuePair;

public class KeyValueUtils {

    public static String arrayAscToString(List<KeyValuePair> pairs) {
        return pairs.stream().sorted(Comparator.comparing(KeyValuePair::getKey))
                .map(p -> p.getKey() + "=" + p.getValue()).collect(Collectors.joining("&"));
    }
}
