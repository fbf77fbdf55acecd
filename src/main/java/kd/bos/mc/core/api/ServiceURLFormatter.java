/*
 * Turns a service address into a base URL, leaving null or empty input unchanged.
 */
package kd.bos.mc.core.api;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.util.StringUtils;

/**
 * 格式化service地址
 * <ul>
 *     <li>地址为空时原样返回</li>
 *     <li>以http开头的地址补全路径分隔符</li>
 *     <li>不以http开头的地址补全协议及 /ierp/ 路径</li>
 * </ul>
 */
public class ServiceURLFormatter {

    // 格式化service地址
    public static String format(String serviceUrl) {
        if (StringUtils.isEmpty(serviceUrl)) {
            return serviceUrl;
        }

        // Also matches https addresses, since startsWith only checks the prefix.
        if (serviceUrl.startsWith("http")) {
            return CommonUtils.getUrlPathWithSeparator(serviceUrl);
        }

        return "http://" + serviceUrl + "/ierp/";
    }
}
