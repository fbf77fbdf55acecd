/*
 * A mutable settings holder for one environment. It has identity and endpoint strings, per-product
 * and per-cluster version maps, two sets of remote machine settings (app store and static
 * resource) kept both as flat fields and as Machine references, kdcloud settings, and flags for
 * green and BG cluster pairing. Callers fill it through the constructors and setters and read it
 * back through the getters. Only getKdcloud_address changes a value on the way out. No call order
 * is required, and no setter updates any other field.
 */
package kd.bos.mc.mode;

import java.util.HashMap;

import kd.bos.mc.monitor.Monitor;

import org.apache.commons.lang3.StringUtils;

public class Environment {
    private Long id;
    private String envNumber;
    private String version;
    private String name;
    private String zkurl;
    private String zkrootpath;
    private String service_url;
    private boolean isusekdcloud;

    //<产品编码，版本号>
    private HashMap<String, String> productVersions = new HashMap<>();

    //<环境号,版本号>
    private HashMap<String, String> clusterVersions = new HashMap<>();

    //应用仓库机配置
    private String appstore_machine_ip;
    /**
     * Primitive field, so it reads 0 until setAppstore_machine_port is called; the same holds for
     * static_rs_machine_port.
     */
    private int appstore_machine_port;
    private String appstore_machine_username;
    private String appstore_machine_password;
    /**
     * This flag defaults to false. Nothing in this class clears the password or keyfile field when
     * it changes, so both keep whatever was last set.
     */
    private boolean appstore_machine_usekeyfile;//使用密钥
    private String appstore_machine_keyfile;//密钥
    private String appstore_machine_path;
    private String appstore_machine_url;

    //kdcloud环境配置
    private String kdcloud_address;
    private String kdcloud_xconsoleukey;
    private String kdcloud_xapiclientid;
    private String kdcloud_xapiclientsecret;
    private String kdcloud_region;
    private String kdcloud_pid;
    private String kdcloud_cname;

    //静态资源机配置
    private String static_rs_machine_ip;
    private int static_rs_machine_port;
    private String static_rs_machine_username;
    private String static_rs_machine_password;
    private boolean static_rs_machine_usekeyfile;//使用密钥
    private String static_rs_machine_keyfile;//密钥
    private String static_rs_machine_path;

    /**
     * Held apart from the flat appstore_machine_* fields: setting this Machine does not fill those
     * fields, and setting them does not build or change it. The same holds for static_rs_machine
     * and the static_rs_machine_* fields.
     */
    private Machine appstore_machine;
    private Machine static_rs_machine;

    /**
     * Only a flag; it is not tied to the greenCluster reference below. The flag can be true while
     * that reference is null, and the reverse.
     */
    private boolean isGreenCluster;

    /**
     * Set only through setBGCluster and read only through isBGCluster; nothing here derives it
     * from the green cluster fields.
     */
    private boolean BGCluster;//用于判断是不是BG环境
    /**
     * A second Environment linked to this one. It stays null until setGreenCluster(Environment) is
     * called, and nothing here checks that it points back to this object.
     */
    private Environment greenCluster;

    private Monitor monitor;


    /**
     * Starts false on both constructors and changes only through setStatic.
     */
    private boolean isStatic = false;  //判断是否静态资源调用

    /**
     * Fills only the identity, endpoint and kdcloud-use fields. The two version maps start empty
     * and non-null; every machine, kdcloud and cluster field stays null, 0 or false.
     */
    public Environment(Long id, String envNumber, String name, String version, String zkurl, String zkrootpath, String service_url, boolean isusekdcloud) {
        this.id = id;
        this.envNumber = envNumber;
        this.name = name;
        this.version = version;
        this.zkurl = zkurl;
        this.zkrootpath = zkrootpath;
        this.service_url = service_url;
        this.isusekdcloud = isusekdcloud;
    }

    /**
     * Leaves every field at its default except the two version maps, which start as empty
     * HashMaps, and isStatic, which starts false.
     */
    public Environment() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEnvNumber() {
        return envNumber;
    }

    public void setEnvNumber(String envNumber) {
        this.envNumber = envNumber;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the stored map itself, not a copy, so a put by the caller changes this environment's
     * product versions directly.
     */
    public HashMap<String, String> getProductVersions() {
        return productVersions;
    }

    /**
     * Stores the given reference as is. Passing null makes getProductVersions return null
     * afterwards instead of an empty map; setClusterVersions behaves the same way.
     */
    public void setProductVersions(HashMap<String, String> productVersions) {
        this.productVersions = productVersions;
    }

    /**
     * Like getProductVersions, returns the live map, keyed by environment number with the version
     * as the value.
     */
    public HashMap<String, String> getClusterVersions() {
        return clusterVersions;
    }

    public void setClusterVersions(HashMap<String, String> clusterVersions) {
        this.clusterVersions = clusterVersions;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppstore_machine_ip() {
        return appstore_machine_ip;
    }

    public void setAppstore_machine_ip(String appstore_machine_ip) {
        this.appstore_machine_ip = appstore_machine_ip;
    }

    public int getAppstore_machine_port() {
        return appstore_machine_port;
    }

    public void setAppstore_machine_port(int appstore_machine_port) {
        this.appstore_machine_port = appstore_machine_port;
    }

    public String getAppstore_machine_username() {
        return appstore_machine_username;
    }

    public void setAppstore_machine_username(String appstore_machine_username) {
        this.appstore_machine_username = appstore_machine_username;
    }

    public String getAppstore_machine_password() {
        return appstore_machine_password;
    }

    public void setAppstore_machine_password(String appstore_machine_password) {
        this.appstore_machine_password = appstore_machine_password;
    }

    public String getAppstore_machine_path() {
        return appstore_machine_path;
    }

    public void setAppstore_machine_path(String appstore_machine_path) {
        this.appstore_machine_path = appstore_machine_path;
    }

    public String getAppstore_machine_url() {
        return appstore_machine_url;
    }

    public void setAppstore_machine_url(String appstore_machine_url) {
        this.appstore_machine_url = appstore_machine_url;
    }

    public String getKdcloud_address() {
        // Trims only when the value is not empty: null stays null and "" stays "", while "  host
        // " becomes "host" and "   " becomes "". The stored field keeps its untrimmed form. This
        // is the only getter here that alters its value.
        return StringUtils.isNotEmpty(kdcloud_address) ? kdcloud_address.trim() : kdcloud_address;
    }

    public void setKdcloud_address(String kdcloud_address) {
        this.kdcloud_address = kdcloud_address;
    }

    public String getKdcloud_xconsoleukey() {
        return kdcloud_xconsoleukey;
    }

    public void setKdcloud_xconsoleukey(String kdcloud_xconsoleukey) {
        this.kdcloud_xconsoleukey = kdcloud_xconsoleukey;
    }

    public String getKdcloud_xapiclientid() {
        return kdcloud_xapiclientid;
    }

    public void setKdcloud_xapiclientid(String kdcloud_xapiclientid) {
        this.kdcloud_xapiclientid = kdcloud_xapiclientid;
    }

    public String getKdcloud_xapiclientsecret() {
        return kdcloud_xapiclientsecret;
    }

    public void setKdcloud_xapiclientsecret(String kdcloud_xapiclientsecret) {
        this.kdcloud_xapiclientsecret = kdcloud_xapiclientsecret;
    }

    public String getKdcloud_region() {
        return kdcloud_region;
    }

    public void setKdcloud_region(String kdcloud_region) {
        this.kdcloud_region = kdcloud_region;
    }

    public String getKdcloud_pid() {
        return kdcloud_pid;
    }

    public void setKdcloud_pid(String kdcloud_pid) {
        this.kdcloud_pid = kdcloud_pid;
    }

    public String getKdcloud_cname() {
        return kdcloud_cname;
    }

    public void setKdcloud_cname(String kdcloud_cname) {
        this.kdcloud_cname = kdcloud_cname;
    }

    public String getService_url() {
        return service_url;
    }

    public void setService_url(String service_url) {
        this.service_url = service_url;
    }

    public String getZkurl() {
        return zkurl;
    }

    public void setZkurl(String zkurl) {
        this.zkurl = zkurl;
    }

    public String getZkrootpath() {
        return zkrootpath;
    }

    public void setZkrootpath(String zkrootpath) {
        this.zkrootpath = zkrootpath;
    }

    /**
     * Named get rather than is, unlike the other boolean getters in this class; callers and bean
     * tools must use getIsusekdcloud.
     */
    public boolean getIsusekdcloud() {
        return isusekdcloud;
    }

    public void setIsusekdcloud(boolean isusekdcloud) {
        this.isusekdcloud = isusekdcloud;
    }

    public String getStatic_rs_machine_ip() {
        return static_rs_machine_ip;
    }

    public void setStatic_rs_machine_ip(String static_rs_machine_ip) {
        this.static_rs_machine_ip = static_rs_machine_ip;
    }

    public int getStatic_rs_machine_port() {
        return static_rs_machine_port;
    }

    public void setStatic_rs_machine_port(int static_rs_machine_port) {
        this.static_rs_machine_port = static_rs_machine_port;
    }

    public String getStatic_rs_machine_username() {
        return static_rs_machine_username;
    }

    public void setStatic_rs_machine_username(String static_rs_machine_username) {
        this.static_rs_machine_username = static_rs_machine_username;
    }

    public String getStatic_rs_machine_password() {
        return static_rs_machine_password;
    }

    public void setStatic_rs_machine_password(String static_rs_machine_password) {
        this.static_rs_machine_password = static_rs_machine_password;
    }

    public String getStatic_rs_machine_path() {
        return static_rs_machine_path;
    }

    public void setStatic_rs_machine_path(String static_rs_machine_path) {
        this.static_rs_machine_path = static_rs_machine_path;
    }

    public boolean isStatic() {
        return isStatic;
    }

    /**
     * Writes the isStatic field, which isStatic() returns.
     */
    public void setStatic(boolean aStatic) {
        isStatic = aStatic;
    }

    public boolean isGreenCluster() {
        return isGreenCluster;
    }

    /**
     * Overloaded with setGreenCluster(Environment) below. A boolean argument sets only the flag. A
     * null literal cannot bind to boolean, so setGreenCluster(null) calls the Environment overload
     * and clears the linked environment.
     */
    public void setGreenCluster(boolean greenCluster) {
        isGreenCluster = greenCluster;
    }

    public boolean isBGCluster() {
        return BGCluster;
    }

    public void setBGCluster(boolean BGCluster) {
        this.BGCluster = BGCluster;
    }

    /**
     * Returns the linked environment, not the flag; use isGreenCluster for the flag. It can be
     * null.
     */
    public Environment getGreenCluster() {
        return greenCluster;
    }

    public void setGreenCluster(Environment greenCluster) {
        this.greenCluster = greenCluster;
    }

    public boolean isAppstore_machine_usekeyfile() {
        return appstore_machine_usekeyfile;
    }

    public void setAppstore_machine_usekeyfile(boolean appstore_machine_usekeyfile) {
        this.appstore_machine_usekeyfile = appstore_machine_usekeyfile;
    }

    public String getAppstore_machine_keyfile() {
        return appstore_machine_keyfile;
    }

    public void setAppstore_machine_keyfile(String appstore_machine_keyfile) {
        this.appstore_machine_keyfile = appstore_machine_keyfile;
    }

    public boolean isStatic_rs_machine_usekeyfile() {
        return static_rs_machine_usekeyfile;
    }

    public void setStatic_rs_machine_usekeyfile(boolean static_rs_machine_usekeyfile) {
        this.static_rs_machine_usekeyfile = static_rs_machine_usekeyfile;
    }

    public String getStatic_rs_machine_keyfile() {
        return static_rs_machine_keyfile;
    }

    public void setStatic_rs_machine_keyfile(String static_rs_machine_keyfile) {
        this.static_rs_machine_keyfile = static_rs_machine_keyfile;
    }

    /**
     * Null unless setAppstore_machine was called; the flat appstore_machine_* fields are not used
     * as a fallback.
     */
    public Machine getAppstore_machine() {
        return appstore_machine;
    }

    public void setAppstore_machine(Machine appstore_machine) {
        this.appstore_machine = appstore_machine;
    }

    public Machine getStatic_rs_machine() {
        return static_rs_machine;
    }

    public void setStatic_rs_machine(Machine static_rs_machine) {
        this.static_rs_machine = static_rs_machine;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    public void setMonitor(Monitor monitor) {
        this.monitor = monitor;
    }
}
