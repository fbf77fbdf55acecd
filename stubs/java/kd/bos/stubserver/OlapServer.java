/*
 * Stand-in for the OLAP web server (bos-olap-webserver): account/login checks the userName/password
 * headers against its one account and answers an authorisation string; dbmanage/isReady answers
 * "true" or "false" (the server's ready state) to a request carrying that authorisation.
 */
package kd.bos.stubserver;

import java.util.UUID;

public class OlapServer extends HttpStub {

    private final String userName;
    private final String password;
    private final String auth = "Bearer " + UUID.randomUUID();
    private volatile boolean ready = true;

    public OlapServer(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    protected void routes() {
        route("/bos-olap-webserver/services/account/login", ex -> {
            boolean known = userName.equals(ex.getRequestHeaders().getFirst("userName"))
                    && password.equals(ex.getRequestHeaders().getFirst("password"));
            send(ex, known ? 200 : 401, known ? auth : "login failed");
        });
        route("/bos-olap-webserver/services/dbmanage/isReady", ex -> {
            boolean authorised = auth.equals(ex.getRequestHeaders().getFirst("Authorization"));
            send(ex, authorised ? 200 : 401, authorised ? String.valueOf(ready) : "unauthorized");
        });
    }
}
