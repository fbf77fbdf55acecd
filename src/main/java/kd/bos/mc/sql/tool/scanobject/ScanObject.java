/*
 * Holds one scanned SQL text with its app number, its name and the big tables it touches. It
 * estimates a cost through a supplied SqlEstimateEnum. The database type and the row count passed
 * to that estimate both come from the first entry of bigTables.
 */
package kd.bos.mc.sql.tool.scanobject;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;

import kd.bos.mc.MCDBType;
import kd.bos.mc.sql.enums.SqlEstimateEnum;
import kd.bos.mc.sql.parser.Estimator;

public class ScanObject implements Estimator {
	String appNumber;
	String name;

	private String sql;
	private List<String> bigTableNames;
	private List<BigTable> bigTables;

	// 获取sql语句
	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getAppNumber() {
		return appNumber;
	}

	public void setAppNumber(String appNumber) {
		this.appNumber = appNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getBigTableNames() {
		return bigTableNames;
	}

	public void setBigTableNames(List<String> bigTableNames) {
		this.bigTableNames = bigTableNames;
	}

	public List<BigTable> getBigTables() {
		return bigTables;
	}

	public void setBigTables(List<BigTable> bigTables) {
		this.bigTables = bigTables;
	}

	/**
	 * bigTables must be set and non-empty. A null first entry leaves the name empty, and that
	 * empty name is what MCDBType.getByDbName receives.
	 */
	public MCDBType getDbType() {
		String dbName = "";
		BigTable bigTable = bigTables.get(0);
		if (Objects.nonNull(bigTable)) {
			dbName = bigTable.getDataBaseType();
		}
		return MCDBType.getByDbName(dbName);
	}

	public BigInteger getRows() {
		// A null first entry counts as zero rows instead of failing. Entries after the first are
		// never consulted.
		BigTable bigTable = bigTables.get(0);
		if (Objects.nonNull(bigTable)) {
			return bigTable.getRows();
		}
		return new BigInteger("0"); // 0行
	}

	public BigTable getBigTable() {
		return this.bigTables.get(0);
	}

	@Override
	public BigInteger estimator(SqlEstimateEnum sqlEstimateEnum) {
		// Both arguments read bigTables.get(0), so a null or empty list makes the estimate throw
		// before the enum is called.
		return sqlEstimateEnum.estimate(getDbType(), getRows());
	}
}
