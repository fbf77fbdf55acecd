/*
 * Checks whether an OLAP web server is ready. It logs in with the credentials, then calls the
 * isReady endpoint, passing the login response body as the Authorization header.
 */
package kd.bos.mc.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.util.HttpClientUtils;

public class OlapService {

    private static final String OLAP_API_IS_READY = "http://%s:%s/bos-olap-webserver/services/dbmanage/isReady";
    private static final String OLAP_API_LOGIN = "http://%s:%s/bos-olap-webserver/services/account/login";


    /**
     * True only when the isReady response body parses as "true" (case-insensitive). Login or
     * network failures surface as IOException.
     */
    public static boolean checkIsOnline(String ip, String port, String username, String psd) throws IOException {
        String auth = doLogin(ip, port, username, psd);
        return Boolean.parseBoolean(doReady(ip, port, auth));
    }

    private static String doLogin(String ip, String port, String username, String psd) throws IOException {
        String login = String.format(OLAP_API_LOGIN, ip, port);
        Map<String, String> headers = new HashMap<>();
        // The credentials travel as request headers, and the POST has no body.
        headers.put("userName", username);
        headers.put("password", psd);
        return HttpClientUtils.post(login, headers, null);
    }

    private static String doReady(String ip, String port, String authStr) throws IOException {
        String isReady = String.format(OLAP_API_IS_READY, ip, port);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authStr);
        return HttpClientUtils.post(isReady, headers, null);
    }
}
