/*
 * Manages the enabled save scheme for data keys and the split storage of keys in external
 * databases. The scheme is loaded either as an entity, whose dbinfo JSON is expanded into
 * dbsources rows, or as a KmsSave built from a direct SQL read. Writing goes from setEncrypted to
 * setDistribute, which splits the key in DataKeySaveHelper and has KmsDKSaveDBImpl save the sub
 * keys. Reading goes from getEncrypted to getDistribute, which loads the sub keys and recovers the
 * key only when at least door of them came back. Subclasses share dks, mcId, time and
 * errorMessages.
 */
package kd.bos.mc.kms.save;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.impl.RSAEncrypterUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.KmsDataKeySaveEntity;
import kd.bos.mc.pojo.DbSource;
import kd.bos.mc.pojo.kms.KmsSave;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.mc.utils.DataKeySaveHelper;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public abstract class KmsDataKeySaveService {

	DataKeySaveHelper dks;
	/**
	 * Numeric account id of the current request, or 0 when that id is not numeric; it names the
	 * sub key table.
	 */
	long mcId;
	String time;
	/**
	 * Filled by subclasses while loading, then joined into the exception text when too few sub
	 * keys are found.
	 */
	List<String> errorMessages = new ArrayList<>();
	private static final Logger LOG = LoggerBuilder.getLogger(KmsDataKeySaveService.class);

	abstract Map<Integer, byte[]> loadDistribute(DynamicObject dk) throws Exception;

	abstract Map<Integer, byte[]> loadDistribute(Long dataKeyId, List<DbSource> dbSources) throws Exception;

	abstract void saveDistribute(DynamicObject dk) throws Exception;

	/**
	 * Reads the account id from RequestContext.get(), so construction depends on a current request
	 * context.
	 */
	KmsDataKeySaveService(DataKeySaveHelper dks) {
		this.dks = dks;
		String accountId = RequestContext.get().getAccountId();
		this.mcId = StringUtils.isNumeric(accountId) ? Long.parseLong(accountId) : 0L;
		this.time = DateUtils.getDate();
	}

	private String getErrorMessages() {
		return String.join("\n", errorMessages);
	}

	public static DynamicObject getCurrentSaveConfig() {
		return getCurrentSaveConfig(false);
	}

    /**
     * 获取当前生效的保存方式
     *
     * @return dobj
     */
    public static DynamicObject getCurrentSaveConfig(boolean checkStatus) {
        // Loads the single scheme with enable = '1' and returns null when there is none.
        QFilter filter = new QFilter("enable", "=", "1");
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_kms_save", filter.toArray());
        if (Objects.isNull(data)) {
        	return null;
		}

		prepareDbInfo(data, checkStatus);

		return data;
	}

	public static KmsSave getCurrentKmsSaveConfig() {
		// Reads the table directly instead of going through the entity layer; only the first
		// enabled row is used, and null is returned when there is no such row or its fdbinfo is
		// blank.
		String sql = "select fid, fnumber, fdbinfo, fdoor from t_mc_kms_save where fenable = '1'";
		try (DataSet data = DB.queryDataSet("queryKmsSaveData", DBRoute.base, sql)) {
			if (data == null || data.isEmpty()) {
				return null;
			}

			Row datum = data.next();
			String dbInfo = datum.getString("fdbinfo");

			if (StringUtils.isBlank(dbInfo)) {
				return null;
			}

			JSONArray info = JSON.parseArray(dbInfo);
			KmsSave kmsSave = new KmsSave(datum.getLong("fid"));
			kmsSave.setNumber(datum.getString("fnumber"));
			kmsSave.setDbInfo(dbInfo);
			kmsSave.setDoor(datum.getInteger("fdoor"));
			List<DbSource> dbSources = new ArrayList<>(info.size());

			for (Object o : info) {
				JSONObject item = (JSONObject) o;
				// getLongValue gives 0 when "id" is absent; only the connection id and instance
				// are set on the DbSource here.
				long dbConId = item.getLongValue("id");
				DbSource dbSource = new DbSource(dbConId);
				String instance = item.getString("ins");

				dbSource.setDbInstance(instance);
				dbSources.add(dbSource);
			}
			kmsSave.setDbSources(dbSources);
			return kmsSave;
		}
	}

	/**
	 * Appends one dbsources row per dbinfo element, with seq starting at 1, e.g. two elements give
	 * seq 1 and 2.
	 */
	private static void prepareDbInfo(DynamicObject data, boolean checkStatus) {
		String dbInfo = data.getString("dbinfo");

		if (StringUtils.isEmpty(dbInfo)) {
			return;
		}

		DynamicObjectCollection entry = data.getDynamicObjectCollection("dbsources");
		JSONArray dbList = JSONArray.parseArray(dbInfo);
		int idx = 1;
		for (Object o : dbList) {
			JSONObject info = (JSONObject) o;
			DynamicObject e = entry.addNew();
			String instance = info.getString("ins");
			// conn is null for an unknown id, and the row is still added with a null dbsource.
			DynamicObject conn = DbConnectionService.getDbConnection(info.getLong("id"));
			e.set("seq", idx);
			e.set("dbsource", conn);
			e.set("dbinstance", info.get("ins"));
			// The status stays 0 unless checkStatus is true, the connection exists and the
			// instance check succeeds, which sets it to 1.
			e.set("dbstatus", "0");
			idx++;

			if (checkStatus && !Objects.isNull(conn)) {
				SqlHelper helper = new SqlHelper(conn);
				boolean exists = helper.dbExists(instance, StringUtils.getEmpty(), true);
				e.set("dbstatus", exists ? "1" : "0");
			}
		}
	}

	/**
	 * 获取密钥管理 保存方式
	 *
	 * @param number 保存方式编码
	 * @return dobj
	 */
	public static DynamicObject getSaveConfig(String number) {

		return BusinessDataServiceHelper.loadSingle("mc_kms_save",
			EntityUtils.getAllFieldStr(KmsDataKeySaveEntity.class),
			new QFilter[] {new QFilter("number", "=", number)});
	}

	/**
	 * A non-empty datakey field is returned as stored; otherwise the key is rebuilt from the sub
	 * keys and encrypted with the private key.
	 */
	public static String getEncrypted(DynamicObject dk, PrivateKey prk) throws Exception {
		String dataKey = dk.getString("datakey");
		if (StringUtils.isNotEmpty(dataKey)) {
			return dataKey;
		}

		return RSAEncrypterUtil.encrypt(getDistribute(dk), prk);
	}

	/**
	 * Does nothing when no scheme is enabled. The work runs in a new transaction; on failure that
	 * transaction is marked for rollback, the error is logged and rethrown, and datakey is left
	 * unchanged.
	 */
	public static void setEncrypted(DynamicObject dk, String realKey) throws Exception {
		DynamicObject sc = getCurrentSaveConfig();
		if (Objects.isNull(sc)) {
			return;
		}

		try (TXHandle tx = TX.requiresNew()) {
			try {
				setDistribute(dk, realKey);
				// Blanking the stored key makes later getEncrypted calls rebuild it from the sub
				// keys.
				dk.set("datakey", StringUtils.getEmpty());
			} catch (Exception e) {
				tx.markRollback();
				LOG.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				throw e;
			}
		}
	}

	public static String getDistribute(DynamicObject dk) throws Exception {
		DataKeySaveHelper dks = DataKeySaveHelper.get();
		KmsDataKeySaveService db = new KmsDKSaveDBImpl(dks);
		Map<Integer, byte[]> subKeys = new HashMap<>(db.loadDistribute(dk));
		int door = dks.getDoor();
		// With door 3 and only 2 sub keys read, this throws with the collected query errors; 3 or
		// more go on to recovery.
		if (subKeys.size() < door) {
			throw new Exception(String.format(
				ResManager.loadKDString("获取子密钥数量不足(<%1$s)。err: %2$s", "KmsDataKeySaveService_0", "bos-mc-core"),
				door, db.getErrorMessages()));
		}
		return dks.recoverDataKey(subKeys);
	}

	/**
	 * Uses the KmsSave held by the helper and its DbSource list instead of the entity-based
	 * dbList, and takes the threshold from kmsSave.
	 */
	public static String getDistribute(Long dataKeyId) throws Exception {
		DataKeySaveHelper dks = DataKeySaveHelper.getInstance();

		KmsDataKeySaveService db = new KmsDKSaveDBImpl(dks);
        KmsSave kmsSave = dks.getKmsSave();
        if (Objects.isNull(kmsSave)) {
            throw new Exception(ResManager.loadKDString("读取方案为空，请到【密钥管理-数据密钥存储方案】中设置。", "KmsDataKeySaveService_1", "bos-mc-core"));
        }
		Map<Integer, byte[]> subKeys = new HashMap<>(db.loadDistribute(dataKeyId, kmsSave.getDbSources()));
		int door = kmsSave.getDoor();
		if (subKeys.size() < door) {
			throw new Exception(String.format(
					ResManager.loadKDString("获取子密钥数量不足(<%1$s)。err: %2$s", "KmsDataKeySaveService_0", "bos-mc-core"),
					door, db.getErrorMessages()));
		}
		return dks.recoverDataKey(subKeys);
	}

	private static void setDistribute(DynamicObject dk, String realKey) throws Exception {
		DataKeySaveHelper dks = DataKeySaveHelper.get();
		// 启用方式生成子密钥
		dks.splitDataKey(realKey);
		KmsDataKeySaveService db = new KmsDKSaveDBImpl(dks);
		// 存子密钥
		db.saveDistribute(dk);
	}

}
