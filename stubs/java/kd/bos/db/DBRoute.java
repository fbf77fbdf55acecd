/*
 * Stand-in for the host's kd.bos.db.DBRoute: names the logical database a raw SQL call goes to.
 * Here every route reaches the same in-memory H2 database (see DB).
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute log = new DBRoute("log");
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
