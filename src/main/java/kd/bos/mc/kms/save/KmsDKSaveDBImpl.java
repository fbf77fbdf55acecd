/*
 * Stores and reads a data key's sub keys in tables of external databases, with one row written to
 * each configured database. The constructor reads the current scheme's dbinfo JSON into dbList.
 * saveDistribute walks dbList, makes sure the per-account table exists, then inserts a sub key
 * with its index. Both loadDistribute methods read the row for a data key id back from each
 * database and collect index-to-bytes pairs. SqlHelper objects are cached in helperMap by
 * connection id, and query failures are collected in errorMessages instead of being thrown.
 */
package kd.bos.mc.kms.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.pojo.DbSource;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.DataKeySaveHelper;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.util.StringUtils;

class KmsDKSaveDBImpl extends KmsDataKeySaveService {

	/**
	 * Each element is a dbinfo entry; the code reads its "id" as a connection id and its "ins" as
	 * an instance name.
	 */
	private List<JSONObject> dbList = new ArrayList<>(8);
	/**
	 * Shared by both getHelper overloads, so one instance reuses the helper for a connection
	 * across loads and saves.
	 */
	private Map<Long, SqlHelper> helperMap = new HashMap<>(8);

	/**
	 * getTbName fills in the account id, e.g. 1001 gives T_MC_KMS_DK_1001, so each account gets
	 * its own table.
	 */
	private static final String TB_NAME = "T_MC_KMS_DK_%s";
	/**
	 * query reads the result columns from the row maps by these lower-case names.
	 */
	private static final String FIELD_X = "fsubx";
	private static final String FIELD_DK = "fsubdk";
	private static final String CREATE_TB_SQL = "CREATE TABLE %s ("
		+ "FID BIGINT DEFAULT 0 NOT NULL,"
		+ "FSCNUMBER VARCHAR(36) DEFAULT ' ' NOT NULL,"
		+ "FCREATETIME DATETIME,"
		+ "FDKID BIGINT DEFAULT 0 NOT NULL,"
		+ "FSUBX BIGINT DEFAULT 0 NOT NULL,"
		+ "FSUBDK NCLOB);";

	/**
	 * FID and FDKID both receive the data key id, and FSUBDK holds the Base64 text of the sub key;
	 * values are spliced in by String.format and the result is then translated to the target
	 * dialect.
	 */
	private static final String SAVE_DK_SQL =
		"INSERT INTO %s (FID, FSCNUMBER, FCREATETIME, FDKID, FSUBX, FSUBDK)" +
		"values (%d, '%s', {ts'%s'}, %s, %s, '%s');";

	private static final String QUERY_DK_SQL =
		"SELECT FSUBX, FSUBDK FROM %s WHERE FDKID = %s;";

	private static final Base64.Encoder ENCODER = Base64.getEncoder();
	private static final Base64.Decoder DECODER = Base64.getDecoder();

	/**
	 * With no current scheme or an empty dbinfo, dbList stays empty, so loadDistribute(dk) returns
	 * an empty map and saveDistribute writes nothing.
	 */
	KmsDKSaveDBImpl(DataKeySaveHelper dks) {
		super(dks);

		DynamicObject sc = dks.getSc();
		if (Objects.isNull(sc)) {
			return;
		}

		// 保存方式为数据库，判断方案dbinfo数据
		String dbInfo = sc.getString("dbinfo");
		if (StringUtils.isEmpty(dbInfo)) {
			return;
		}

		JSONArray arr = JSONArray.parseArray(dbInfo);
		// The cast expects every array element to be a JSON object; any other element type throws
		// ClassCastException here.
		for (Object o : arr) {
			this.dbList.add((JSONObject) o);
		}
	}

	@Override
	Map<Integer, byte[]> loadDistribute(DynamicObject dk) throws Exception {
		if (dbList.isEmpty()) {
			return new HashMap<>();
		}

		// 存取子密钥
		Map<Integer, byte[]> subKeys = new HashMap<>(dbList.size());

		for (JSONObject db : dbList) {
			SqlHelper helper = getHelper(db.getLong("id"));
			if (Objects.isNull(helper)) {
				continue;
			}

			String instance = db.getString("ins");
			Object[] info;
			try {
				info = query(helper, instance, dk.getLong("id"));
			} catch (Exception e) {
				info = new Object[0];
				errorMessages.add(String.format(
					ResManager.loadKDString("数据库实例[%1$s]查询异常：%2$s", "KmsDKSaveDBImpl_0", "bos-mc-core"),
					instance, e.getMessage()));
			}

			if (info.length == 0) {
				continue;
			}

			// FSUBX comes back as a number object, and going through its string form turns, e.g.,
			// Long 3 into key 3; two databases holding the same index collapse into one map entry.
			int x = Integer.parseInt(String.valueOf(info[0]));
			byte[] subKey = DECODER.decode((String) info[1]);

			subKeys.put(x, subKey);
		}

		return subKeys;
	}

	@Override
	Map<Integer, byte[]> loadDistribute(Long dataKeyId, List<DbSource> dbSources) throws Exception {
		if (dbSources == null || dbSources.isEmpty()){
			return new HashMap<>();
		}

		// 存取子密钥
		Map<Integer, byte[]> subKeys = new HashMap<>(dbSources.size());

		for (DbSource dbSource : dbSources) {
			SqlHelper helper = getHelper(dbSource);
			if (Objects.isNull(helper)) {
				continue;
			}

			String instance = dbSource.getDbInstance();
			Object[] info = {};
			try {
				info = query(helper, instance, dataKeyId);
			} catch (Exception e) {
				info = new Object[0];
				errorMessages.add(String.format(
						ResManager.loadKDString("数据库实例[%1$s]查询异常：%2$s", "KmsDKSaveDBImpl_0", "bos-mc-core"),
						instance, e.getMessage()));
			}

			if (info.length > 0) {
				int x = Integer.parseInt(String.valueOf(info[0]));
				byte[] subKey = DECODER.decode((String) info[1]);
				subKeys.put(x, subKey);
			}

		}

		return subKeys;
	}

	@Override
	void saveDistribute(DynamicObject dk) throws Exception {
		if (dbList.isEmpty()) {
			return;
		}

		// 存子密钥
		for (JSONObject info : dbList) {
			SqlHelper helper = getHelper(info.getLong("id"));
			if (Objects.isNull(helper)) {
				continue;
			}

			String instance = info.getString("ins");
			DataBase db = new DataBase();
			db.setDbinstance(instance);
			// An empty schema is used for both the existence checks and the insert.
			db.setDbschema(StringUtils.getEmpty());

			checkAndCreateTable(helper, db);
			save(helper, db, dk.getLong("id"));
		}
	}

	/**
	 * Returns null for an unknown connection id; the new helper is cached under the id read from
	 * the loaded connection.
	 */
	private SqlHelper getHelper(long id) {
		SqlHelper helper = this.helperMap.get(id);
		if (Objects.nonNull(helper)) {
			return helper;
		}

		DynamicObject conn = DbConnectionService.getDbConnection(id);
		if (Objects.isNull(conn)) {
			return null;
		}

		long dbId = conn.getLong("id");
		helper = new SqlHelper(conn);
		this.helperMap.put(dbId, helper);
		return helper;
	}

	/**
	 * Never returns null: on first use of a connection id, a helper is built from the connection
	 * details stored in the DbSource.
	 */
	private SqlHelper getHelper(DbSource dbSource){
		SqlHelper helper = this.helperMap.get(dbSource.getDbConId());
		if (Objects.nonNull(helper)){
			return helper;
		}

		helper = new SqlHelper(dbSource.getDbType(), dbSource.getAddresses(),
				dbSource.getUsername(), dbSource.getPwd(),
				dbSource.getInstanceName(), dbSource.getParams());
		this.helperMap.put(dbSource.getDbConId(), helper);
		return helper;
	}

	/**
	 * Returns {FSUBX, FSUBDK} of the first matching row, or an empty array when there is none; the
	 * KSQL text is translated for the helper's database type before it runs.
	 */
	private Object[] query(SqlHelper helper, String instance, long dkId) throws Exception {
		String kSql = String.format(QUERY_DK_SQL, getTbName(mcId), dkId);

		int ksType = helper.getMcdbType().getKsType();
		String sql = TransUtil.translate(kSql, ksType, new FormatOptions());

		List<Map<String, Object>> rs = helper.query(instance, StringUtils.getEmpty(), sql);
		if (rs.isEmpty()) {
			return new Object[0];
		}

		Map<String, Object> data = rs.get(0);
		return new Object[]{
			data.get(FIELD_X),
			data.get(FIELD_DK)
		};
	}

	private void save(SqlHelper helper, DataBase db, long dkId) throws Exception {
		// The index and its sub key both come from dks, so each row stores a pair that the load
		// side can put back into the map.
		int randomX = dks.getRandomX();
		// 随机生成子密钥
		String randomSubKey = ENCODER.encodeToString(dks.getRandomSubKey(randomX));

		String scNumber = dks.getSc().getString("number");
		// 转义单引号，避免破坏SQL字符串
		if (scNumber != null) {
			scNumber = scNumber.replace("'", "''");
		}
		// time is the date string captured when this instance was created, so every row written by
		// one instance carries the same value.
		String kSql = String.format(SAVE_DK_SQL, getTbName(mcId), dkId, scNumber, time, dkId, randomX, randomSubKey);

		int ksType = helper.getMcdbType().getKsType();
		String sql = TransUtil.translate(kSql, ksType, new FormatOptions());
		helper.exeSql(db, sql);
	}

	/**
	 * Throws when the instance does not exist, and creates the account's table only when tbExists0
	 * reports it missing, so repeated saves reuse the table.
	 */
	private void checkAndCreateTable(SqlHelper helper, DataBase db) throws Exception {

		if (!helper.dbExists(db)) {
			throw new Exception(
				ResManager.loadKDString("实例[%s]不存在", "KmsDKSaveDBImpl_1", "bos-mc-core", db.getDbinstance()));
		}

		String tbName = getTbName(mcId);

		if (helper.tbExists0(db, tbName)) {
			return;
		}
		int ksType = helper.getMcdbType().getKsType();
		String kSql = String.format(CREATE_TB_SQL, tbName);
		helper.exeSql(db, TransUtil.translate(kSql, ksType, new FormatOptions()));
	}

	private static String getTbName(long mcId) {
		return String.format(TB_NAME, mcId);
	}

}
