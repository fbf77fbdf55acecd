/*
 * Holds one data center's Yzj settings: eid, key file, org number, url and web value, all set
 * together through the constructor and adjustable through setters.
 */
package kd.bos.mc.mode;

public class Yzj {
    // datacenterid 数据中心
    private Long datacenterid;
    private String eid;
    private String keyfile;
    private String yzjorgno;
    private String yzjurl;
    private String yzjweb;


    /**
     * No no-arg constructor is declared, so every instance is made through this six-argument
     * constructor in exactly this order.
     */
    public Yzj(Long datacenterid, String eid, String keyfile, String yzjorgno, String yzjurl, String yzjweb) {
        this.datacenterid = datacenterid;
        this.eid = eid;
        this.keyfile = keyfile;
        this.yzjorgno = yzjorgno;
        this.yzjurl = yzjurl;
        this.yzjweb = yzjweb;
    }

    /**
     * Boxed Long, so a missing data center id reads as null rather than 0.
     */
    public Long getDatacenterid() {
        return datacenterid;
    }

    public void setDatacenterid(Long datacenterid) {
        this.datacenterid = datacenterid;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyfile() {
        return keyfile;
    }

    public void setKeyfile(String keyfile) {
        this.keyfile = keyfile;
    }

    public String getYzjorgno() {
        return yzjorgno;
    }

    public void setYzjorgno(String yzjorgno) {
        this.yzjorgno = yzjorgno;
    }

    public String getYzjurl() {
        return yzjurl;
    }

    public void setYzjurl(String yzjurl) {
        this.yzjurl = yzjurl;
    }

    public String getYzjweb() {
        return yzjweb;
    }

    public void setYzjweb(String yzjweb) {
        this.yzjweb = yzjweb;
    }
}
