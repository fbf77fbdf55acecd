/*
 * Holds one database connection's settings, loaded by connection ID. Each constructor creates a
 * DbSourceBuilder, which queries the connection tables at once, then copies its fields. All fields
 * are final except dbInstance, which only the two-argument constructor or the setter fills and
 * which stays null otherwise. When no connection row matches the ID, the copied fields are null.
 */
package kd.bos.mc.pojo;

import java.util.List;

import kd.bos.mc.MCDBAddress;

public class DbSource {

    private final long dbConId;

    /**
     * Not loaded from the database; the only field that can change after construction.
     */
    private String dbInstance;

    private final String username;

    private final String pwd;

    private final String dbType;

    private final String instanceName;

    private final String params;

    /**
     * 数据库地址列表
     */
    private final List<MCDBAddress> addresses;

    /**
     * Runs the database lookup during construction, so each new instance costs at least one query.
     */
    public DbSource(long dbConId) {
        DbSourceBuilder builder = new DbSourceBuilder(dbConId);
        this.dbConId = dbConId;
        this.username = builder.username;
        this.pwd = builder.pwd;
        this.dbType = builder.dbType;
        this.instanceName = builder.instanceName;
        this.params = builder.params;
        this.addresses = builder.addresses;
    }

    public DbSource(long dbConId, String dbInstance) {
        DbSourceBuilder builder = new DbSourceBuilder(dbConId);
        this.dbConId = dbConId;
        this.username = builder.username;
        this.pwd = builder.pwd;
        this.dbType = builder.dbType;
        this.instanceName = builder.instanceName;
        this.params = builder.params;
        this.addresses = builder.addresses;
        this.dbInstance = dbInstance;
    }

    public long getDbConId() {
        return dbConId;
    }

    public String getDbInstance() {
        return dbInstance;
    }

    public void setDbInstance(String dbInstance) {
        this.dbInstance = dbInstance;
    }

    public String getUsername() {
        return username;
    }

    public String getPwd() {
        return pwd;
    }

    public String getDbType() {
        return dbType;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getParams() {
        return params;
    }

    public List<MCDBAddress> getAddresses() {
        return addresses;
    }
}
