/*
 * Serializable record of one estimate result. It holds the data center, the table with its row
 * count and size text, and the patch, dm and script names tied to the SQL. It also holds the SQL
 * itself, its cost time, its sequence text and a list of ids. Every field except ids is set
 * through its setter and may stay null.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import kd.bos.mc.mode.DataCenter;

public class SqlEstimate implements Serializable {
	/**
	 * Keeping this value fixed lets previously serialized instances still be read. Changing it
	 * makes them fail to deserialize.
	 */
	private static final long serialVersionUID = -8711318165565863265L;
	private DataCenter dataCenter;
	// 表相关
	private String tableName;
	private BigInteger rows;
	/**
	 * Size, cost time and sequence are kept as text, not numbers.
	 */
	private String size;

	private String patchName;
	private String dmName;
	private String scriptName;

	private String sql;
	private String costtime;
	private String sequence;
	/**
	 * Final and created eagerly, so it is never null. There is no setter. getIds returns this same
	 * list, and callers add ids to it directly.
	 */
	private final List<String> ids = new ArrayList<>();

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

	public String getPatchName() {
		return patchName;
	}

	public void setPatchName(String patchName) {
		this.patchName = patchName;
	}

	public String getDmName() {
		return dmName;
	}

	public void setDmName(String dmName) {
		this.dmName = dmName;
	}

	public String getScriptName() {
		return scriptName;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getCosttime() {
		return costtime;
	}

	public void setCosttime(String costtime) {
		this.costtime = costtime;
	}

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public List<String> getIds() {
		return ids;
	}

}
