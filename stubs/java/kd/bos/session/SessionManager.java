/*
 * Stand-in for the host's kd.bos.session.SessionManager: the server-side sessions, kept by id in memory;
 * createSession is the host's login, removeSession ends one (an unknown or null id is ignored).
 */
package kd.bos.session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {

    private static final Set<String> SESSIONS = ConcurrentHashMap.newKeySet();

    private SessionManager() {
    }

    public static void createSession(String sessionId) {
        SESSIONS.add(sessionId);
    }

    public static boolean exists(String sessionId) {
        return sessionId != null && SESSIONS.contains(sessionId);
    }

    public static void removeSession(String sessionId) {
        if (sessionId != null) {
            SESSIONS.remove(sessionId);
        }
    }
}
