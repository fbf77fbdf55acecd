/*
 * Mutable key-storage scheme record with a fixed id and a settable number, database info,
 * threshold and data-source list.
 */
package kd.bos.mc.pojo.kms;

import java.util.List;

import kd.bos.mc.pojo.DbSource;

/**
 * 数据密钥存储方案（数据库方式：子密钥分散保存的数据源及门限）
 */
public class KmsSave {

    /**
     * The id is fixed at construction and has no setter.
     */
    private final long id;
    private String number;
    private String dbInfo;
    private int door;
    private List<DbSource> dbSources;

    public KmsSave(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setDbInfo(String dbInfo) {
        this.dbInfo = dbInfo;
    }

    public int getDoor() {
        return door;
    }

    public void setDoor(Integer door) {
        // A null threshold is stored as 0, so getDoor never fails on unboxing.
        this.door = door == null ? 0 : door;
    }

    public List<DbSource> getDbSources() {
        return dbSources;
    }

    public void setDbSources(List<DbSource> dbSources) {
        this.dbSources = dbSources;
    }
}
