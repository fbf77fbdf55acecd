/*
 * Loads a database connection's settings from the connection tables when constructed and keeps
 * them in package-visible fields that DbSource copies. A non-cluster connection comes from one
 * row; otherwise a second query joins the address table and collects one address per joined row.
 * The chainable setters overwrite single fields, and build returns a DbSource made from the given
 * ID alone.
 */
package kd.bos.mc.pojo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.MCDBAddress;

class DbSourceBuilder {

    String username;

    String pwd;

    String dbType;

    String instanceName;

    String params;

    List<MCDBAddress> addresses;

    public DbSourceBuilder(long dbConId) {
        initialize(dbConId);
    }

    /**
     * Chainable setters replace a loaded value and return this builder.
     */
    public DbSourceBuilder username(String username) {
        this.username = username;
        return this;
    }

    public DbSourceBuilder pwd(String pwd) {
        this.pwd = pwd;
        return this;
    }

    public DbSourceBuilder dbType(String dbType) {
        this.dbType = dbType;
        return this;
    }

    public DbSourceBuilder instanceName(String instanceName) {
        this.instanceName = instanceName;
        return this;
    }

    public DbSourceBuilder params(String params) {
        this.params = params;
        return this;
    }

    public DbSourceBuilder addresses(List<MCDBAddress> addresses) {
        this.addresses = addresses;
        return this;
    }

    /**
     * The returned DbSource creates and reads a fresh builder for dbId, so values on this builder
     * do not carry over.
     */
    public DbSource build(long dbId) {
        return new DbSource(dbId);
    }

    private void initialize(long dbConId) {
        Object[] param = new Object[] {dbConId};
        // 获取非集群模式配置的数据库连接
        String sql = "select fip, fpassword, fusername, fdbtype, fport, finstancename, fparams "
                + " from t_mc_dbconnection  where fiscluster = '0' and fid = ? ";
        // The DataSet closes via try-with-resources; only the first row is read, so further
        // non-cluster rows with the same ID are ignored.
        try (DataSet data = DB.queryDataSet("getNormalDbCollection", DBRoute.base, sql, param)) {
            if (data != null && !data.isEmpty()) {
                Row datum = data.next();
                this.username = datum.getString("fusername");
                this.pwd = datum.getString("fpassword");
                this.dbType = datum.getString("fdbtype");
                this.instanceName = datum.getString("finstancename");
                this.params = datum.getString("fparams");
                // A non-cluster connection yields its address list from the single fip and fport
                // pair.
                this.addresses = MCDBAddress.convertNormalMode(datum.getString("fip"),
                        datum.getInteger("fport"));
            } else {
                // 获取集群模式配置的数据库连接及其地址
                sql = "select t2.fip, t1.fpassword, t1.fusername, t1.fdbtype, t2.fport, t1.finstancename, t1.fparams from t_mc_dbconnection t1 "
                        + "inner join t_mc_dbconnection_urls t2 on t2.fid = t1.fid where t1.fid = ? and t1.fiscluster = '1' ";
                // Runs only when no non-cluster row exists; if this query finds nothing too, every
                // field stays null.
                try (DataSet rows = DB.queryDataSet("getClusterDbCollection", DBRoute.base, sql, param)) {
                    if (rows != null && !rows.isEmpty()) {
                        List<Tuple<String, Integer>> info = new ArrayList<>();
                        // Each joined row adds its ip and port in returned order, e.g. rows
                        // (hostA, 1521) and (hostB, 1522) give two tuples; the connection columns
                        // repeat per row and are overwritten each time, so the last row's values
                        // remain.
                        for ( Row row : rows ) {
                            info.add(Tuple.create(row.getString("fip"), row.getInteger("fport")));
                            this.username = row.getString("fusername");
                            this.pwd = row.getString("fpassword");
                            this.dbType = row.getString("fdbtype");
                            this.instanceName = row.getString("finstancename");
                            this.params = row.getString("fparams");
                        }
                        this.addresses = MCDBAddress.convertClusterMode(info);
                    }
                }
            }
        }
    }

}
