/*
 * Serializable holder for a large table's location (data center, database name and type), its row
 * count as a BigInteger, a size kept as a string, and a list of ids that callers fill in.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.mode.DataCenter;

/**
 * 大表对象
 */
public class BigTable implements Serializable {


    /**
     * An explicit serial version lets Java serialization accept streams written before a
     * recompilation, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -572587088329538039L;

	/**
     * 数据中心
     */
    private DataCenter dataCenter;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 数据库名
     */
    private String dataBaseName;



    /**
     * Not set by either constructor, so it stays null until setDataBaseType is called.
     */
    private String dataBaseType;
    /**
     * 行数
     */
    private BigInteger rows;

    /**
     * 大小
     */
    private String size;

    /**
     * Final and created with the object; getIds returns this same list, so callers add ids to it
     * directly, and there is no setter.
     */
    private final List<String> ids = new ArrayList<>();

    /**
     * Leaves every field except ids null.
     */
    public BigTable() {

    }

    /**
     * Leaves dataBaseType null; size is stored as given without parsing.
     */
    public BigTable(DataCenter dataCenter, String tableName, String dataBaseName, BigInteger rows, String size) {
        this.dataCenter = dataCenter;
        this.tableName = tableName;
        this.dataBaseName = dataBaseName;
        this.rows = rows;
        this.size = size;
    }

    public DataCenter getDataCenter() {
        return dataCenter;
    }

    public void setDataCenter(DataCenter dataCenter) {
        this.dataCenter = dataCenter;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public BigInteger getRows() {
        return rows;
    }

    public void setRows(BigInteger rows) {
        this.rows = rows;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }


    public String getDataBaseName() {
        return dataBaseName;
    }

    public void setDataBaseName(String dataBaseName) {
        this.dataBaseName = dataBaseName;
    }

    public String getDataBaseType() {
        return dataBaseType;
    }

    public void setDataBaseType(String dataBaseType) {
        this.dataBaseType = dataBaseType;
    }

    public List<String> getIds() {
        return ids;
    }
}
