/*
 * Mutable description of one database connection: name, type, a cluster flag with a URL string, a
 * single host and port, credentials and an instance name.
 */
package kd.bos.mc.mode;

/**
 * 数据库连接
 */
public class DbConnection {

    /**
     * The primitive id defaults to 0 until setId is called.
     */
    private long id;
    private String name;
    private String type;
    private boolean cluster;
    private String urls;
    private String ip;
    /**
     * The primitive port defaults to 0 until setPort is called.
     */
    private int port;
    private String userName;
    /**
     * Stored as given. This class neither encrypts nor decodes it, unlike Machine, which decodes
     * an encrypted password in its constructor.
     */
    private String password;
    private String instanceName;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public String getUrls() {
        return urls;
    }

    public void setUrls(String urls) {
        this.urls = urls;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getInstanceName() {
        return instanceName;
    }
}
