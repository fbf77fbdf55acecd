/*
 * Reads and writes data center records together with the database rows, company rows and version
 * rows that hang off each center, all through static helpers on a class that cannot be
 * instantiated. Plain lookups go through QueryServiceHelper, while full entities come from
 * BusinessDataServiceHelper. createDC2Dyn turns one full center entity into a DataCenter model and
 * loads its company row and database rows along the way. saveDataCenter writes in a fixed order:
 * the center row first so its id exists, then the audit log entry, then the company and database
 * rows keyed by that id, and last the tenant-wide default flag. Other methods map centers to
 * tenants, clusters, names and product versions, and deleteDBDataCenterById removes a center and
 * its child rows inside a new transaction.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.auditlog.BizModifyDirtyManager;
import kd.bos.mc.auditlog.Log;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.service.CosmicInformationServiceHelper;
import kd.bos.mc.entity.DBInstanceEntity;
import kd.bos.mc.entity.DatacenterEntity;
import kd.bos.mc.entity.YZJCompanyEntity;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.entity.UpgradeDcInfo;
import kd.bos.mc.utils.DataDesensitizedUtil;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.SqlHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.mc.version.DisplayNameWrapper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.mc.version.pojo.IndustryVersion;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;

/**
 * Every member is static and the constructor is private, so callers use the class only as a set of
 * functions over the mc_datacenter_entity tables.
 */
public class DataCenterService {
	private static final Logger LOGGER = LoggerBuilder.getLogger(DataCenterService.class);
	/**
	 * Gives the label for one version row: its displayname, or its version when displayname is
	 * empty. A row with displayname "" and version "5.0" gives "5.0". getDataCenters uses it to
	 * fill each center's display-name map.
	 */
	private static DisplayNameWrapper<DynamicObject> displayNameWrapper = (o) -> StringUtils
			.isEmpty(o.getString("displayname")) ? o.getString("version") : o.getString("displayname");

	/**
	 * Lists the center columns passed to the audit log call in saveDataCenter. createtime,
	 * modifytime and datawarehouse are written on save but do not appear here.
	 */
	private static final String[] monitorFields = new String[]{"tenantid", "name", "number", "adminphone",
			"adminemail", "userphone", "outsystemflag", "version", "dbrule", "logintype", "ssoplugin", "isdefault",
			"dbreadonly", "isdtsenable", "enable", "dbstatus", "status", "issynchorized", "dcdomain", "eslogids",
			"iseslogenable", "olapids", "olapbudget", "eslogarchiveinfo", "escluster", "hasynchronized"};

	private DataCenterService() {
	}

	/**
	 * Returns id, number, name and tenantid for the given ids. An id with no row just has no
	 * entry, so the result can be shorter than the input. getDCNames builds on this.
	 */
	public static DynamicObjectCollection get(List<Long> dcIds) {
		return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,tenantid",
				new QFilter[]{new QFilter("id", "in", dcIds)});
	}

	/**
	 * Reports whether some other center already uses this number. Passing the center's own id
	 * excludes that record, so re-saving an existing center does not count as a clash with itself.
	 * For example, number "DC01" with centerId 5 is true only if a center other than 5 holds
	 * "DC01". An empty number returns false without a query.
	 */
	public static boolean isExistNumber(String number, Long centerId) {
		if (StringUtils.isEmpty(number)) {
			return false;
		} else {
			List<QFilter> qFilters = new ArrayList(10);
			qFilters.add(new QFilter("number", "=", number));
			if (Objects.nonNull(centerId)) {
				qFilters.add(new QFilter("id", "!=", centerId));
			}

			return QueryServiceHelper.exists("mc_datacenter_entity", qFilters.toArray(new QFilter[0]));
		}
	}

	/**
	 * True only when the center with this id belongs to tenantId. Callers can use it to check that
	 * a center id really is under a given tenant.
	 */
	public static boolean isExistTenant(long id, long tenantId) {
		return QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter("id", "=", id),
				new QFilter("tenantid", "=", tenantId)});
	}

	/**
	 * Loads every center of the tenant, enabled or not, as full entities that carry only id,
	 * enable and name.
	 */
	public static DynamicObject[] getDataCenters4Tenant(long tenantId) {
		return BusinessDataServiceHelper.load("mc_datacenter_entity", "id,enable,name",
				new QFilter[]{new QFilter("tenantid", "=", tenantId)});
	}

	/**
	 * Loads one center with every field declared on DatacenterEntity. getDataCenterById treats a
	 * null result as "not found".
	 */
	public static DynamicObject getDataCenter(long dataCenterId) {
		return BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", EntityUtils.getAllFieldStr(DatacenterEntity.class),
				new QFilter[]{new QFilter("id", "=", dataCenterId)});
	}

	/**
	 * A null id returns null before any query. Otherwise the loaded entity is converted with
	 * createDC2Dyn.
	 */
	public static DataCenter getDataCenterById(Long dataCenterId) {
		if (Objects.isNull(dataCenterId)) {
			return null;
		} else {
			DynamicObject data = getDataCenter(dataCenterId);
			return Objects.isNull(data) ? null : createDC2Dyn(data);
		}
	}

	/**
	 * Copies one center entity into a DataCenter model. Flag columns such as isdefault are read as
	 * strings and turned into booleans by CommonUtils.getBoolean, which pairs with
	 * CommonUtils.getBooleanValue in saveDataCenter. Two more loads run per center, one for the
	 * company row and one for the database rows, so converting N centers costs 2N extra loads.
	 */
	private static DataCenter createDC2Dyn(DynamicObject data) {
		DataCenter dc = new DataCenter();
		dc.setCenterId(Long.valueOf(data.getLong("id")));
		dc.setDcName(data.getString("name"));
		dc.setCode(data.getString("number"));
		dc.setAdminPhone(data.getString("adminphone"));
		dc.setAdminEmail(data.getString("adminemail"));
		dc.setUserPhone(data.getString("userphone"));
		dc.setOutSystemFlag(data.getString("outsystemflag"));
		dc.setVersion(data.getString("version"));
		dc.setLoginType(data.getString("logintype"));
		dc.setSsoPlugin(data.getString("ssoplugin"));
		dc.setDbRule(data.getString("dbrule"));
		dc.setDefault(CommonUtils.getBoolean(data.getString("isdefault")));
		dc.setSynchronize(CommonUtils.getBoolean(data.getString("issynchorized")));
		dc.setEnable(CommonUtils.getBoolean(data.getString("enable")));
		dc.setHasSynchronize(CommonUtils.getBoolean(data.getString("hasynchronized")));
		dc.setTenantId(Long.valueOf(data.getLong("tenantid")));
		dc.setCreateTime(data.getDate("createtime"));
		dc.setModifyTime(data.getDate("modifytime"));
		dc.setDbReadOnly(CommonUtils.getBoolean(data.getString("dbreadonly")));
		dc.setDtsEnable(CommonUtils.getBoolean(data.getString("isdtsenable")));
		dc.setDcDomain(data.getString("dcdomain"));
		dc.setEsLogIds(data.getString("eslogids"));
		dc.setEsCluster(Long.valueOf(data.getLong("escluster")));
		dc.setEsLogEnable(Boolean.valueOf(data.getBoolean("iseslogenable")));
		// olapids, olapbudget and datawarehouse are reference fields. Only the id of the
		// referenced object is kept, and the model field stays unset when the reference is empty.
		// The olap id is kept as a string, which saveDataCenter writes back, or writes null when
		// it is empty.
		DynamicObject olap = data.getDynamicObject("olapids");
		if (Objects.nonNull(olap)) {
			dc.setOlapIds(String.valueOf(olap.getLong("id")));
		}

		DynamicObject olapBudget = data.getDynamicObject("olapbudget");
		if (Objects.nonNull(olapBudget)) {
			dc.setOlapBudget(Long.valueOf(olapBudget.getLong("id")));
		}

		DynamicObject dw = data.getDynamicObject("datawarehouse");
		if (Objects.nonNull(dw)) {
			dc.setDataWarehouse(Long.valueOf(dw.getLong("id")));
		}

		dc.setEsLogArchiveInfo(data.getString("eslogarchiveinfo"));
		// Must run after setCenterId above, because the company lookup filters on the center id
		// held by the model.
		dc.setYzjCompany(getYzjCompanyByDataCenter(dc));
		// Loads every database row whose datacenterid matches. The list keeps the order in which
		// the rows are loaded.
		DynamicObject[] dbSources = BusinessDataServiceHelper.load("mc_datacenter_db_entity",
				EntityUtils.getAllFieldStr(DBInstanceEntity.class),
				new QFilter[]{new QFilter("datacenterid", "=", dc.getCenterId())});
		List<DataBase> dbList = new ArrayList(10);
		DynamicObject[] sources = dbSources;
		int length = dbSources.length;

		for(int i = 0; i < length; ++i) {
			DynamicObject dbSource = sources[i];
			dbList.add(createDataBaseByDyn(dbSource));
		}

		dc.setDataBaseList(dbList);
		return dc;
	}

	/**
	 * Maps one database row into a DataBase. The dbid column holds a delimited id list that
	 * CommonUtils.getSplitArray splits, and saveDBInfo writes it back with getStringFormIDList.
	 */
	private static DataBase createDataBaseByDyn(DynamicObject dynamicObject) {
		DataBase dataBase = new DataBase();
		dataBase.setDcId(Long.valueOf(dynamicObject.getLong("datacenterid")));
		dataBase.setDbId(Long.valueOf(dynamicObject.getLong("dbsource")));
		dataBase.setDbinstance(dynamicObject.getString("dbinstance"));
		dataBase.setDbschema(dynamicObject.getString("dbschema"));
		dataBase.setDbName(dynamicObject.getString("dbname"));
		dataBase.setIds(CommonUtils.getSplitArray(dynamicObject.getString("dbid")));
		dataBase.setReadOnly(dynamicObject.getBoolean("readonly"));
		dataBase.setBlueGreen(dynamicObject.getBoolean("bluegreen"));
		dataBase.setLoadfactor(dynamicObject.getString("loadfactor"));
		dataBase.setArchiveDb(dynamicObject.getBoolean("archivedb"));
		// db_split holds numbers joined by commas, as written by saveDBInfo; "3,7" comes back here
		// as the list [3, 7]. When the column is null, the split list keeps whatever default
		// DataBase gives it.
		String split = dynamicObject.getString("db_split");
		if (split != null) {
			dataBase.setSplitList(Tools.getPKLongList(split));
		}

		return dataBase;
	}

	/**
	 * Same as the two-argument form with enabledOnly false, so disabled centers are included.
	 */
	public static List<DataCenter> getDataCenterListByTenantID(Long tenantId) {
		return getDataCenterListByTenantID(tenantId, false);
	}

	/**
	 * Returns full DataCenter models for a tenant, newest createtime first. A null tenant id gives
	 * an empty list without querying. enabledOnly adds the condition enable = "1".
	 */
	public static List<DataCenter> getDataCenterListByTenantID(Long tenantId, boolean enabledOnly) {
		List<DataCenter> list = new ArrayList(10);
		if (Objects.isNull(tenantId)) {
			return list;
		} else {
			List<QFilter> filters = new ArrayList();
			filters.add(new QFilter("tenantid", "=", tenantId));
			if (enabledOnly) {
				filters.add(new QFilter("enable", "=", "1"));
			}

			DynamicObject[] data = BusinessDataServiceHelper.load("mc_datacenter_entity", EntityUtils.getAllFieldStr(DatacenterEntity.class), filters.toArray(new QFilter[0]), "createtime desc");
			if (Objects.isNull(data)) {
				return list;
			} else {
				DynamicObject[] dataCenterObjects = data;
				int length = data.length;

				for(int i = 0; i < length; ++i) {
					DynamicObject dataCenterObject = dataCenterObjects[i];
					// Each center goes through createDC2Dyn, which adds two loads per center.
					list.add(createDC2Dyn(dataCenterObject));
				}

				return list;
			}
		}
	}

	/**
	 * Returns the ids of the tenant's enabled centers as strings. compareDCVersions parses them
	 * back with Long.parseLong. When nothing matches, the method returns the empty list created at
	 * the start.
	 */
	public static List<String> getEnableDCIdListByTenantId(long tenantId) {
		List<String> res = new ArrayList();
		DynamicObjectCollection query = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("enable", "=", "1")});
		if (!query.isEmpty()) {
			res = (List)query.stream().map((o) -> {
				return String.valueOf(o.getLong("id"));
			}).collect(Collectors.toList());
		}

		return res;
	}

	/**
	 * Runs plain SQL on the base route: it selects the ids of centers whose fenable is '1' and
	 * whose ftenantid is in the given list, with the in-list built by SqlBuilder.appendIn.
	 * Collecting into a set merges duplicate ids.
	 */
	public static Set<Long> getEnableDCIdsByTenantIds(List<Long> tenantIds) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fid from t_mc_datacenter ");
		sql.append("where fenable = '1' and ");
		sql.appendIn("ftenantid", tenantIds.toArray());
		DataSet data = DB.queryDataSet("getEnableDCIdsByTenantIds", DBRoute.base, sql);
		Throwable error = null;

		Set<Long> emptyResult;
		try {
			// A null or empty DataSet falls through to a new empty set. Both exits still pass
			// through the finally block.
			if (data != null && !data.isEmpty()) {
				Set<Long> dcIds = new HashSet();
				Iterator iterator = data.iterator();

				while(iterator.hasNext()) {
					Row datum = (Row)iterator.next();
					dcIds.add(datum.getLong("fid"));
				}

				Set<Long> found = dcIds;
				return found;
			}

			emptyResult = new HashSet(0);
		} catch (Throwable e) {
			error = e;
			throw e;
		} finally {
			// Closes the DataSet on every path. If the body threw, a failure during close is
			// attached to the original exception as suppressed instead of replacing it.
			if (data != null) {
				if (error != null) {
					try {
						data.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					data.close();
				}
			}

		}

		return emptyResult;
	}

	/**
	 * Loads the one company row linked to the center by datacenterid and copies its fields.
	 * Returns null when dc is null or no row exists, and createDC2Dyn stores that null as the
	 * center's company.
	 */
	private static YzjCompany getYzjCompanyByDataCenter(DataCenter dc) {
		if (Objects.isNull(dc)) {
			return null;
		} else {
			DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_yzjcompany_entity", EntityUtils.getAllFieldStr(YZJCompanyEntity.class),
					new QFilter[]{new QFilter("datacenterid", "=", dc.getCenterId())});
			if (Objects.isNull(data)) {
				return null;
			} else {
				YzjCompany yzjCompany = new YzjCompany();
				yzjCompany.setTenantId(Long.valueOf(data.getLong("tenantid")));
				yzjCompany.setCompanyName(data.getString("companyname"));
				yzjCompany.setEid(data.getString("eid"));
				yzjCompany.setYzjurl(data.getString("yzjurl"));
				yzjCompany.setKeyFile(data.getString("keyfile"));
				yzjCompany.setYzjWeb(data.getString("yzjweb"));
				yzjCompany.setYzjOrg(data.getString("yzjorgno"));
				return yzjCompany;
			}
		}
	}

	/**
	 * Upserts a center. The existing row is reused when centerId is set and found; otherwise a new
	 * entity is created. Every call sets dbstatus and status to "C" and stamps modifytime. After
	 * the row is saved, the steps run in this order: audit log, company row, database rows,
	 * default flag. A null dc returns without doing anything.
	 */
	public static void saveDataCenter(final DataCenter dc, long tenantId) {
		if (null == dc) {
			return;
		}

		// The tenant is written into the model because saveYZJInfo and the default-flag reset
		// below read it from dc.
		dc.setTenantId(tenantId);
		DynamicObject data = null;
		if (Objects.nonNull(dc.getCenterId())) {
			data = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", EntityUtils.getAllFieldStr(DatacenterEntity.class),
					new QFilter[]{new QFilter("id", "=", dc.getCenterId())});
		}

		// Only a new record gets tenantid and createtime. An existing row keeps its stored
		// tenantid, even when the tenantId argument differs from it.
		if (null == data) {
			data = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_entity");
			data.set("tenantid", tenantId);
			data.set("createtime", new Date());
		}

		data.set("name", dc.getDcName());
		data.set("number", dc.getCode());
		data.set("adminphone", dc.getAdminPhone());
		data.set("adminemail", dc.getAdminEmail());
		data.set("userphone", dc.getUserPhone());
		data.set("outsystemflag", dc.getOutSystemFlag());
		data.set("version", dc.getVersion());
		data.set("dbrule", dc.getDbRule());
		data.set("logintype", dc.getLoginType());
		data.set("ssoplugin", dc.getSsoPlugin());
		data.set("isdefault", CommonUtils.getBooleanValue(dc.isDefault()));
		data.set("dbreadonly", CommonUtils.getBooleanValue(dc.isDbReadOnly()));
		data.set("isdtsenable", CommonUtils.getBooleanValue(dc.isDtsEnable()));
		data.set("enable", CommonUtils.getBooleanValue(dc.isEnable()));
		data.set("dbstatus", "C");
		data.set("status", "C");
		data.set("issynchorized", CommonUtils.getBooleanValue(dc.isSynchronize()));
		data.set("dcdomain", dc.getDcDomain());
		data.set("eslogids", dc.getEsLogIds());
		data.set("iseslogenable", CommonUtils.getBooleanValue(dc.isEsLogEnable()));
		// An empty olap id is stored as null, so the reference is cleared instead of being set to
		// an empty value.
		data.set("olapids", StringUtils.isEmpty(dc.getOlapIds()) ? null : dc.getOlapIds());
		data.set("olapbudget", dc.getOlapBudget());
		data.set("datawarehouse", dc.getDataWarehouse());
		data.set("eslogarchiveinfo", dc.getEsLogArchiveInfo());
		data.set("escluster", dc.getEsCluster());
		data.set("hasynchronized", CommonUtils.getBooleanValue(dc.isHasSynchronize()));
		data.set("modifytime", new Date());
		// The save happens first because the center id copied back into the model after the audit
		// call comes from this saved object, and the company and database rows are keyed by that
		// id.
		SaveServiceHelper.save(new DynamicObject[]{data});
		//处理脱敏逻辑 开始
		data.set("adminphone", DataDesensitizedUtil.desensitizedPhoneNumber(dc.getAdminPhone()));
		// Both phones are masked only on the in-memory object after the save. The audit entry
		// therefore sees masked values while the stored row keeps the numbers as given.
		data.set("userphone", DataDesensitizedUtil.desensitizedPhoneNumber(dc.getUserPhone()));
		// Writes an audit entry for the saved object over monitorFields. The Log callbacks change
		// the cached comparison object and file the entry under the owning tenant record instead
		// of the center.
		MCAduitLog.customOp(
			new Log(){
				// Blanks both phone fields on the cached object as well, so neither side of the
				// audit comparison carries a phone value.
				@Override public DynamicObject customCacheObject(DynamicObject cacheObj){
					cacheObj.set("adminphone","");
					cacheObj.set("userphone","");
					return cacheObj;
				}

				// Loads the tenant from cache using the tenantId parameter. The entry's business
				// object number and name then come from the tenant's entity type, and its bill id
				// and bill number come from the tenant's primary key and BizModifyDirtyManager.
				@Override public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo){
					DynamicObject tenant = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tenantId), "mc_tenants");
					String bizNumber = tenant.getDataEntityType().getName();
					MainEntityType entityType = EntityMetadataCache.getDataEntityTypeNoCache(bizNumber);
					auditLogInfo.setBizobjnumber(bizNumber);
					auditLogInfo.setBizobjname(entityType.getDisplayName().toString());
					auditLogInfo.setModifybillid(String.valueOf(tenant.getPkValue()));
					auditLogInfo.setModifybillno(BizModifyDirtyManager.getBillNo(tenant));
					return auditLogInfo;
				}

			},
			new DynamicObject[] {data},false,monitorFields
		);
		//处理脱敏逻辑 结束
		dc.setCenterId(data.getLong("id"));
		// For a new center, these two calls depend on the id copied back just above. With that id,
		// the company and database rows link to the freshly assigned id.
		saveYZJInfo(dc);
		saveDBInfo(dc);
		// Only saving a default center touches the other centers. Saving a non-default center
		// leaves every other center's flag as it was.
		if (!dc.isDefault()) {
			return;
		} else {
			// Sets isdefault on every center of the tenant so that only this one is true, then
			// writes them all in one update. For example, with centers 1, 2 and 3 and center 2
			// saved as default, 1 becomes false, 2 true and 3 false.
			DynamicObject[] dcs = BusinessDataServiceHelper.load("mc_datacenter_entity", "id,isdefault",
					new QFilter[]{new QFilter("tenantid", "=", dc.getTenantId())});
			DynamicObject[] dcArray = dcs;
			int length = dcs.length;

			for(int i = 0; i < length; ++i) {
				final DynamicObject d = dcArray[i];
				long dcId = d.getLong("id");
				// getCenterId returns a Long and dcId is a primitive long, so equals boxes dcId
				// and compares the two values.
				d.set("isdefault", CommonUtils.getBooleanValue(dc.getCenterId().equals(dcId) && dc.isDefault()));
			}

			SaveServiceHelper.update(dcs);
		}
	}

	/**
	 * Replaces the center's database rows: it deletes all existing rows for the center id, then
	 * inserts one row per DataBase, each saved on its own. A null list leaves the center with no
	 * database rows at all.
	 */
	private static void saveDBInfo(DataCenter dc) {
		if (Objects.isNull(dc)) {
			return;
		} else {
			DeleteServiceHelper.delete("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "=", dc.getCenterId())});
			List<DataBase> dbList = dc.getDataBaseList();
			if (Objects.isNull(dbList)) {
				return;
			} else {
				Iterator iterator = dbList.iterator();

				while(iterator.hasNext()) {
					final DataBase db = (DataBase)iterator.next();
					DynamicObject src = BusinessDataServiceHelper.newDynamicObject("mc_datacenter_db_entity");
					src.set("datacenterid", dc.getCenterId());
					src.set("dbsource", db.getDbId());
					src.set("dbinstance", db.getDbinstance());
					src.set("dbschema", db.getDbschema());
					src.set("dbname", db.getDbName());
					src.set("loadfactor", db.getLoadfactor());
					src.set("defaultproperties", db.getDefaultproperties());
					// The id list is joined by getStringFormIDList, the counterpart of
					// getSplitArray in createDataBaseByDyn.
					src.set("dbid", CommonUtils.getStringFormIDList(db.getIds()));
					src.set("readonly", db.isReadOnly());
					// getSplitList must be non-null here. [3, 7] becomes "3,7" and an empty list
					// becomes "".
					String dbSplit = db.getSplitList().stream().map(String::valueOf).collect(Collectors.joining(","));
					src.set("db_split", dbSplit);
					src.set("bluegreen", db.isBlueGreen());
					src.set("archivedb", db.isArchiveDb());
					SaveServiceHelper.save(new DynamicObject[]{src});
				}

			}
		}
	}

	/**
	 * Upserts the company row for the center. A missing row is created and bound to the tenant and
	 * center. The company fields change only when the model carries a company; otherwise only
	 * modifydate is touched. After a save, the center therefore always has a company row, even an
	 * empty one.
	 */
	private static void saveYZJInfo(DataCenter dc) {
		if (Objects.isNull(dc)) {
			return;
		} else {
			DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_yzjcompany_entity", EntityUtils.getAllFieldStr(YZJCompanyEntity.class),
					new QFilter[]{new QFilter("datacenterid", "=", dc.getCenterId())});
			if (Objects.isNull(data)) {
				data = BusinessDataServiceHelper.newDynamicObject("mc_yzjcompany_entity");
				data.set("tenantid", dc.getTenantId());
				data.set("datacenterid", dc.getCenterId());
			}

			YzjCompany yzjCompany = dc.getYzjCompany();
			if (yzjCompany != null) {
				data.set("companyname", yzjCompany.getCompanyName());
				data.set("eid", yzjCompany.getEid());
				data.set("keyfile", yzjCompany.getKeyFile());
				data.set("yzjurl", yzjCompany.getYzjurl());
				data.set("yzjweb", yzjCompany.getYzjWeb());
				data.set("yzjorgno", yzjCompany.getYzjOrg());
			}

			data.set("modifydate", new Date());
			SaveServiceHelper.save(new DynamicObject[]{data});
		}
	}

	/**
	 * False when no center has this id. Otherwise returns the stored flag.
	 */
	public static boolean hasSynchronized(long id) {
		DynamicObject data = QueryServiceHelper.queryOne("mc_datacenter_entity", "hasynchronized",
				new QFilter[]{new QFilter("id", "=", id)});
		if (Objects.isNull(data)) {
			return false;
		} else {
			return data.getBoolean("hasynchronized");
		}
	}

	/**
	 * Stores the given string without converting it. A missing center is ignored.
	 */
	public static void updateHasSynchronized(long dcId, String hasSynchronized) {
		DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "hasynchronized",
				new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.nonNull(data)) {
			data.set("hasynchronized", hasSynchronized);
			SaveServiceHelper.save(new DynamicObject[]{data});
		}
	}

	/**
	 * Resolves the cluster's tenants through TenantService, then collects the ids of their enabled
	 * centers. The enable test accepts either Boolean.TRUE or the string "true". An empty tenant
	 * list returns an empty list without a center query.
	 */
	public static List<Long> getEnableDCIDByClusterID(Long clusterId) {
		List<Long> tenantIds = TenantService.getTenantIds(clusterId);
		List<Long> ids = new ArrayList(50);
		if (tenantIds.isEmpty()) {
			return ids;
		} else {
			DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{new QFilter("tenantid", "in", tenantIds), new QFilter("enable", "=", Boolean.TRUE).or(new QFilter("enable", "=", Boolean.TRUE.toString()))});
			if (!col.isEmpty()) {
				col.forEach((obj) -> {
					ids.add(obj.getLong("id"));
				});
			}

			return ids;
		}
	}

	/**
	 * Joins the enabled ids into a comma string for getDataCenters, which splits it again. For ids
	 * [11, 12] the builder holds "11,12," and the substring drops the final comma to give "11,12".
	 * The list is known to be non-empty here, so the substring length is never negative.
	 */
	public static List<DataCenter> getEnableDCByClusterID(Long clusterId) {
		List<Long> enableDCIDs = getEnableDCIDByClusterID(clusterId);
		List<DataCenter> dataCenters = new ArrayList(50);
		if (enableDCIDs.isEmpty()) {
			return dataCenters;
		} else {
			StringBuilder sb = new StringBuilder();
			Iterator iterator = enableDCIDs.iterator();

			while(iterator.hasNext()) {
				Long dcIds = (Long)iterator.next();
				sb.append(dcIds).append(',');
			}

			return getDataCenters(clusterId, sb.substring(0, sb.toString().length() - 1), true);
		}
	}

	/**
	 * Maps every enabled center of the cluster to its recorded version of the product number. A
	 * center with no version row, or with a null version, gets the default: "3.0.000" when
	 * needDefault is true, otherwise an empty string. For example, with ids 1 and 2 and only
	 * center 1 recorded at "5.0", the result is {1: "5.0", 2: "3.0.000"}.
	 */
	public static Map<Long, String> getDCVersion(Long clusterId, String number, boolean needDefault) {
		List<Long> dcIds = getEnableDCIDByClusterID(clusterId);
		HashMap<Long, String> res = new HashMap(16);
		String defaultVer = needDefault ? "3.0.000" : StringUtils.getEmpty();
		if (dcIds.isEmpty()) {
			return res;
		} else {
			DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_versions", "version,datacenterid", new QFilter[]{new QFilter("productnumber", "=", number), new QFilter("datacenterid", "in", dcIds)});
			col.forEach((obj) -> {
				// If several rows exist for one center, the last one read wins because put
				// replaces the earlier value.
				String s = res.put(obj.getLong("datacenterid"), Optional.ofNullable(obj.getString("version")).orElse(defaultVer));
			});
			Iterator iterator = dcIds.iterator();

			while(iterator.hasNext()) {
				Long dcId = (Long)iterator.next();
				if (!res.containsKey(dcId)) {
					res.put(dcId, defaultVer);
				}
			}

			return res;
		}
	}

	/**
	 * Returns names in query order. Ids without a row are dropped, so the result can be shorter
	 * than dcIds.
	 */
	public static List<String> getDCNames(List<Long> dcIds) {
		DynamicObjectCollection dcs = get(dcIds);
		return dcs.isEmpty() ? new ArrayList() : (List)dcs.stream().map((dc) -> {
			return dc.getString("name");
		}).collect(Collectors.toList());
	}

	/**
	 * Builds a map from center id to name. Ids without a row get no entry.
	 */
	public static Map<Long, String> getDCNameMap(List<Long> dcIds) {
		DynamicObjectCollection dcs = QueryServiceHelper.query("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("id", "in", dcIds)});
		Map<Long, String> rs = new HashMap();
		if (dcs.isEmpty()) {
			return rs;
		} else {
			Iterator iterator = dcs.iterator();

			while(iterator.hasNext()) {
				DynamicObject dc = (DynamicObject)iterator.next();
				rs.put(dc.getLong("id"), dc.getString("name"));
			}

			return rs;
		}
	}

	/**
	 * Returns an empty string when no center has this id.
	 */
	public static String getDCName(Long dcId) {
		DynamicObject obj = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.nonNull(obj)) {
			return obj.getString("name");
		} else {
			return StringUtils.getEmpty();
		}
	}

	/**
	 * Returns light DataCenter models for the centers under an environment, optionally limited to
	 * a comma list of ids and to enabled centers. Each model also gets the center's current
	 * product versions and display names, keyed by product number. This costs one version query
	 * per center. A null envId, an environment without tenants, or no matching rows all give an
	 * empty list.
	 */
	public static List<DataCenter> getDataCenters(Long envId, String dcIdStr, boolean enableOnly) {
		List<DataCenter> res = new ArrayList(16);
		if (envId == null) {
			return res;
		} else {
			// When BGUtils reports the green side as current, the lookup switches to the blue
			// cluster id. Tenants are then resolved against that cluster.
			boolean currentGreen = BGUtils.isCurrentGreen(envId);
			if (currentGreen) {
				envId = BGUtils.getBlueClusterId(envId);
			}

			List<Long> tenantIds = TenantService.getTenantIds(envId);
			if (tenantIds.isEmpty()) {
				return res;
			} else {
				ArrayList qFilters = new ArrayList(10);
				qFilters.add(new QFilter("tenantid", "in", tenantIds));
				if (StringUtils.isNotEmpty(dcIdStr)) {
					// Each part is parsed with Long.valueOf, which does not trim, so "1, 2" throws
					// NumberFormatException on " 2".
					String[] dcIdArr = dcIdStr.split(",");
					List<Long> dcIds = new ArrayList(dcIdArr.length);
					String[] idParts = dcIdArr;
					int partCount = dcIdArr.length;

					for(int i = 0; i < partCount; ++i) {
						String s = idParts[i];
						dcIds.add(Long.valueOf(s));
					}

					qFilters.add(new QFilter("id", "in", dcIds));
				}

				if (enableOnly) {
					// As in getEnableDCIDByClusterID, enable matches either the Boolean or its
					// string form "true".
					qFilters.add((new QFilter("enable", "=", Boolean.TRUE)).or(new QFilter("enable", "=", Boolean.TRUE.toString())));
				}

				String selectProperties = "id,name,number,version,dbstatus,isdefault,tenantid,ssoplugin,enable,logintype";
				DynamicObject[] data = BusinessDataServiceHelper.load("mc_datacenter_entity", selectProperties, (QFilter[])qFilters.toArray(new QFilter[0]));
				if (data != null && data.length != 0) {
					DynamicObject[] rows = data;
					int rowCount = data.length;

					for(int i = 0; i < rowCount; ++i) {
						DynamicObject d = rows[i];
						DataCenter dataCenter = new DataCenter();
						dataCenter.setCenterId(d.getLong("id"));
						dataCenter.setDcName(d.getString("name"));
						dataCenter.setCode(d.getString("number"));
						dataCenter.setVersion(d.getString("version"));
						dataCenter.setEnable(d.getBoolean("enable"));
						dataCenter.setDefault(d.getBoolean("isdefault"));
						dataCenter.setTenantId(d.getLong("tenantid"));
						dataCenter.setSsoPlugin(d.getString("ssoplugin"));
						dataCenter.setLoginType(d.getString("logintype"));
						// The product versions recorded for this center fill two maps, one mapping
						// each product number to its version and one to its display name.
						DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(dataCenter.getCenterId());
						if (CollectionUtils.isNotEmpty(currentVersions)) {
							currentVersions.forEach((v) -> {
								dataCenter.getVersions().put(v.getString("productnumber"), v.getString("version"));
								dataCenter.getDisplayName().put(v.getString("productnumber"), displayNameWrapper.getDisplayName(v));
							});
						}

						res.add(dataCenter);
					}

					return res;
				} else {
					return res;
				}
			}
		}
	}

	/**
	 * Groups centers by tenant number. It parses the comma list, loads id and tenantid, and
	 * resolves the tenant number once per row. For example, "1,2,3", where 1 and 2 belong to
	 * tenant A and 3 to tenant B, gives {A: {1, 2}, B: {3}}. Ids without a row are left out. dcIds
	 * must be non-null and all of its parts numeric.
	 */
	public static Map<String, Set<Long>> sortDCIds(String dcIds) {
		Map<String, Set<Long>> res = new HashMap(16);
		String[] dcIdsArr = dcIds.split(",");
		List<Long> list = new ArrayList(dcIdsArr.length);
		String[] idParts = dcIdsArr;
		int partCount = dcIdsArr.length;

		for(int i = 0; i < partCount; ++i) {
			String s = idParts[i];
			list.add(Long.valueOf(s));
		}

		DynamicObjectCollection col = QueryServiceHelper.query("mc_datacenter_entity", "id,tenantid", new QFilter[]{new QFilter("id", "in", list)});
		Iterator iterator = col.iterator();

		while(iterator.hasNext()) {
			DynamicObject object = (DynamicObject)iterator.next();
			long tenantId = object.getLong("tenantid");
			String tenantNum = TenantService.getTenantNumByTenantId(tenantId);
			long dcId = object.getLong("id");
			if (Objects.isNull(res.get(tenantNum))) {
				res.put(tenantNum, new HashSet());
			}

			((Set)res.get(tenantNum)).add(Long.valueOf(dcId));
		}

		return res;
	}

	/**
	 * tenantId arrives as a string and is parsed with Long.parseLong, so a non-numeric value
	 * throws. The query picks the tenant's center whose isdefault is "1", returning id, number and
	 * name.
	 */
	public static DynamicObject getDefaultDataCenter(String tenantId) {
		return QueryServiceHelper.queryOne("mc_datacenter_entity", "id,number,name", new QFilter[]{new QFilter("tenantid", "=", Long.parseLong(tenantId)), new QFilter("isdefault", "=", "1")});
	}

	/**
	 * Reads the center's tenant id as a string and parses it before resolving the tenant number.
	 * Returns "" when the center does not exist.
	 */
	public static String getTenantNumByDCId(Long dcId) {
		DynamicObject query = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.nonNull(query)) {
			String tenantId = query.getString("tenantid");
			return TenantService.getTenantNumByTenantId(Long.parseLong(tenantId));
		} else {
			return "";
		}
	}

	/**
	 * Checks that each database exists and that a table exists for each of its ids, using a
	 * SqlHelper on that database's connection. A database whose connection record is missing is
	 * skipped. The first missing database or table returns false, and an empty list returns true.
	 */
	public static boolean completedDBCrate(List<DataBase> dbList) throws KDException {
		Iterator dbIterator = dbList.iterator();

		while(dbIterator.hasNext()) {
			DataBase db = (DataBase)dbIterator.next();
			DynamicObject connection = DbConnectionService.getDbConnection(db.getDbId());
			if (Objects.isNull(connection)) {
				continue;
			}

			SqlHelper sqlHelper = new SqlHelper(connection);
			if (!sqlHelper.dbExists(db)) {
				return false;
			}

			Iterator keyIterator = db.getIds().iterator();

			while(keyIterator.hasNext()) {
				String dbKey = (String)keyIterator.next();
				if (!sqlHelper.tbExists(db, dbKey)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Loads database rows for the given centers. A non-empty routeKey adds a substring match on
	 * the dbid column, so the key matches anywhere inside the stored id list. Finding no rows
	 * throws KDException with code 626 instead of returning an empty list.
	 */
	public static List<DataBase> getDataBasesByIds(List<Long> dcIds, String routeKey) throws KDException {
		List<DataBase> dbList = new ArrayList(10);
		List<QFilter> filters = new ArrayList(10);
		filters.add(new QFilter("datacenterid", "in", dcIds));
		if (StringUtils.isNotEmpty(routeKey)) {
			// "%%%s%%" turns into %key%; for example, routeKey "fi" becomes the pattern "%fi%".
			filters.add(new QFilter("dbid", "like", String.format("%%%s%%", routeKey)));
		}

		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("mc_datacenter_db_entity", EntityUtils.getAllFieldStr(DBInstanceEntity.class), filters.toArray(new QFilter[0]));
		if (!Objects.isNull(dynamicObjects) && dynamicObjects.length != 0) {
			DynamicObject[] rows = dynamicObjects;
			int length = dynamicObjects.length;

			for(int i = 0; i < length; ++i) {
				DynamicObject dynamicObject = rows[i];
				dbList.add(createDataBaseByDyn(dynamicObject));
			}

			return dbList;
		} else {
			throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("未查到相关的分库信息", "DataCenterService_0", "bos-mc-core", new Object[0])), new Object[0]);
		}
	}

	/**
	 * Builds an id-to-name map of every center in the cluster. It runs one query per tenant
	 * returned by TenantService.getTenantNum and merges the results.
	 */
	public static Map<Long, String> getIdNameMap(Long clusterId) {
		Map<Long, String> res = new HashMap();
		Map<Long, String> tenantNum = TenantService.getTenantNum(clusterId);
		Iterator iterator = tenantNum.entrySet().iterator();

		while(iterator.hasNext()) {
			Entry<Long, String> entry = (Entry)iterator.next();
			Map<Long, String> idNameMap = getIdNameMapByTenantId(entry.getKey());
			res.putAll(idNameMap);
		}

		return res;
	}

	/**
	 * Gives the same kind of map as getIdNameMap, but from one query: it joins mc_tenants through
	 * tenantid and filters on the tenant's cluster.
	 */
	public static Map<Long, String> getDcIdNameMap(long clusterId)
	{
		Map<Long,String> map = new HashMap<>();
		String selectFields = String.join(",","id","name");
		QFilter filter = new QFilter("mc_tenants.cluster","=",clusterId);
		QFilter qFilter = QFilter.join("tenantid","mc_tenants.id");
		QFilter[] filters = {filter,qFilter};
		DataSet data = QueryServiceHelper.queryDataSet("GetDcIdNameMap", "mc_datacenter_entity", selectFields, filters, null);
		// try-with-resources on an existing variable closes the DataSet when the block ends. A
		// null resource is simply not closed.
		try (data) {
			if(data != null && !data.isEmpty())
			{
				for (Row datum : data) {
					map.put(datum.getLong("id"),datum.getString("name"));
				}

			}

		}
		return map;
	}

	/**
	 * Includes every center of the tenant, enabled or not. An empty load gives an empty map.
	 */
	public static Map<Long, String> getIdNameMapByTenantId(long tenantId) {
		Map<Long, String> res = new HashMap();
		DynamicObject[] load = BusinessDataServiceHelper.load("mc_datacenter_entity", "id,name", new QFilter[]{new QFilter("tenantid", "=", tenantId)});
		if (ArrayUtils.isNotEmpty(load)) {
			DynamicObject[] rows = load;
			int length = load.length;

			for(int i = 0; i < length; ++i) {
				DynamicObject object = rows[i];
				res.put(object.getLong("id"), object.getString("name"));
			}
		}

		return res;
	}

	/**
	 * Looks a center up by name. An unknown name throws KDException with code 619 instead of
	 * returning a sentinel value.
	 */
	public static long getDCId(String dcName) {
		DynamicObject object = QueryServiceHelper.queryOne("mc_datacenter_entity", "id", new QFilter[]{new QFilter("name", "=", dcName)});
		if (Objects.isNull(object)) {
			throw new KDException(new ErrorCode(String.valueOf(619), ResManager.loadKDString("无此数据中心信息。", "DataCenterService_1", "bos-mc-core", new Object[0])), new Object[0]);
		} else {
			return object.getLong("id");
		}
	}

	/**
	 * Returns null when the center does not exist; otherwise returns the cluster of its tenant.
	 */
	public static Long getCluster(long dcId) {
		DynamicObject obj = QueryServiceHelper.queryOne("mc_datacenter_entity", "tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.nonNull(obj)) {
			long tenantId = obj.getLong("tenantid");
			return TenantService.getClusterId(tenantId);
		} else {
			return null;
		}
	}

	/**
	 * Returns only enabled centers (enable = "1"). getAllDataCenterIds below drops that condition.
	 */
	public static List<Long> getDataCenterIds(long tenantId) {
		DynamicObjectCollection ids = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("enable", "=", "1")});
		return (List)ids.stream().map((id) -> {
			return id.getLong("id");
		}).collect(Collectors.toList());
	}

	public static List<Long> getAllDataCenterIds(long tenantId) {
		DynamicObjectCollection ids = QueryServiceHelper.query("mc_datacenter_entity", "id", new QFilter[]{new QFilter("tenantid", "=", tenantId)});
		return (List)ids.stream().map((id) -> {
			return id.getLong("id");
		}).collect(Collectors.toList());
	}

	/**
	 * Returns id, number and name of the tenant's enabled centers only.
	 */
	public static DynamicObjectCollection getDataCenterBaseInfo(long tenantId) {
		return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name", new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("enable", "=", "1")});
	}

	public static DynamicObject getBaseInfo(long dcId) {
		return QueryServiceHelper.queryOne("mc_datacenter_entity", "id,number,name,tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
	}

	/**
	 * Runs the caller's filters unchanged over the center table and adds enable to the base
	 * columns.
	 */
	public static DynamicObjectCollection getBaseInfo(QFilter[] filters) {
		return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,tenantid,enable", filters);
	}

	/**
	 * False both when the center is missing and when it is disabled.
	 */
	public static boolean getDataCenterEnable(long id) {
		DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,enable", new QFilter[]{new QFilter("id", "=", id)});
		return Objects.isNull(dc) ? false : dc.getBoolean("enable");
	}

	/**
	 * Returns a JSON object that maps each tenant number to the names of the requested centers
	 * under it. For example, centers "Main" and "Test" under tenant number "t1" give
	 * {"t1":["Main","Test"]}. When no rows match, the result is an empty string rather than "{}".
	 */
	public static String getDataCenterNameWithTenantPrefix(List<String> dcIds) {
		Map<Long, List<String>> groupMap = new HashMap();
		String selectFields = "tenantid,name";
		DynamicObjectCollection collection = QueryServiceHelper.query("mc_datacenter_entity", selectFields, new QFilter[]{new QFilter("id", "in", dcIds)});
		if (collection != null && !collection.isEmpty()) {
			Iterator rowIterator = collection.iterator();

			while(rowIterator.hasNext()) {
				DynamicObject object = (DynamicObject)rowIterator.next();
				long tenantId = object.getLong("tenantid");
				groupMap.putIfAbsent(tenantId, new LinkedList());
				List<String> list = (List)groupMap.get(tenantId);
				list.add(object.getString("name"));
			}

			// Grouping by tenant id first means each tenant number is looked up once per tenant
			// rather than once per center.
			Map<String, List<String>> res = new HashMap(groupMap.size());
			Iterator entryIterator = groupMap.entrySet().iterator();

			while(entryIterator.hasNext()) {
				Entry<Long, List<String>> entry = (Entry)entryIterator.next();
				Long tenantId = entry.getKey();
				String tenantNum = TenantService.getTenantNumByTenantId(tenantId);
				res.put(tenantNum, entry.getValue());
			}

			return JSONObject.toJSONString(res);
		} else {
			return StringUtils.getEmpty();
		}
	}

	/**
	 * Deletes a center in a new transaction that stands apart from any transaction of the caller.
	 * Child rows go first (databases, company, versions) and the center row last. On success it
	 * writes a tenant log entry and returns "". On failure it marks the rollback, logs the stack
	 * trace and a failure entry, and returns the exception message.
	 */
	public static String deleteDBDataCenterById(Long centerId) {
		TXHandle h = TX.requiresNew();
		Throwable error = null;

		String result;
		try {
			DeleteServiceHelper.delete("mc_datacenter_db_entity", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
			DeleteServiceHelper.delete("mc_yzjcompany_entity", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
			DeleteServiceHelper.delete("mc_datacenter_versions", new QFilter[]{new QFilter("datacenterid", "=", centerId)});
			DeleteServiceHelper.delete("mc_datacenter_entity", new QFilter[]{new QFilter("id", "=", centerId)});
			Tools.addLog("mc_tenants", ResManager.loadKDString("删除数据中心", "DataCenterService_2", "bos-mc-core", new Object[0]), String.format(ResManager.loadKDString("删除数据中心[%s]成功。", "DataCenterService_3", "bos-mc-core", new Object[0]), centerId));
			result = "";
		} catch (Exception e) {
			// Marking the rollback undoes all four deletes together, so the center and its child
			// rows are either all kept or all removed.
			h.markRollback();
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			Tools.addLog("mc_tenants", ResManager.loadKDString("删除数据中心", "DataCenterService_2", "bos-mc-core", new Object[0]), String.format(ResManager.loadKDString("删除数据中心%s失败。", "DataCenterService_4", "bos-mc-core", new Object[0]), centerId));
			String message = e.getMessage();
			return message;
		} finally {
			// Closing the handle in finally ends the new transaction on both the success and the
			// failure path.
			if (h != null) {
				if (error != null) {
					try {
						h.close();
					} catch (Throwable closeError) {
						error.addSuppressed(closeError);
					}
				} else {
					h.close();
				}
			}

		}

		return result;
	}

	/**
	 * Lists the chosen centers for an upgrade, each with its localized name, tenant number and
	 * service URL. An empty dcIds returns an empty list without querying. A non-numeric id makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public static List<UpgradeDcInfo> getUpgradeDcInfo(String dcIds, long envId) {
		if (StringUtils.isEmpty(dcIds)) {
			return new ArrayList(0);
		} else {
			String domainUrl = EnvironmentService.getDomainUrl(envId);
			StringBuilder sql = new StringBuilder();
			// The name of the current request's language is bound to flocaleid, so only the name
			// rows of that locale join.
			String lang = RequestContext.get().getLang().name();
			// only numeric ids go into the in-clause
			String safeDcIds = Arrays.stream(dcIds.split(",")).map(String::trim).map(Long::valueOf)
					.map(String::valueOf).collect(Collectors.joining(","));
			// distinct collapses repeated rows, for example when the same id appears twice in
			// dcIds.
			sql.append(" select distinct t1.fid, t2.fname, t3.fnumber as ftenant from t_mc_datacenter t1 ");
			sql.append(" inner join t_mc_datacenter_l t2 on t2.fid = t1.fid and t2.flocaleid = ? ");
			sql.append(" inner join t_mc_tenants t3 on t3.fid = t1.ftenantid ");
			sql.append(String.format("where t1.fid in (%s) ", safeDcIds));
			DataSet data = DB.queryDataSet("getUpgradeDCInfo_0", DBRoute.base, sql.toString(), new Object[]{lang});
			Throwable error = null;

			try {
				if (data != null && !data.isEmpty()) {
					List<UpgradeDcInfo> dcInfoList = new ArrayList();
					Iterator iterator = data.iterator();

					while(iterator.hasNext()) {
						Row datum = (Row)iterator.next();
						UpgradeDcInfo dcInfo = new UpgradeDcInfo();
						String dcId = datum.getString("fid");
						dcInfo.setId(dcId);
						dcInfo.setName(datum.getString("fname"));
						String tenant = datum.getString("ftenant");
						dcInfo.setTenant(tenant);
						// Puts the tenant number in place of {tenantCode} in the environment's URL
						// template, then passes the result through CommonUtils.getStringToHtml.
						String url = CommonUtils.getStringToHtml(domainUrl.replace("{tenantCode}", tenant));
						dcInfo.setServiceUrl(url);
						dcInfoList.add(dcInfo);
					}

					List<UpgradeDcInfo> found = dcInfoList;
					return found;
				}

				List<UpgradeDcInfo> emptyResult = new ArrayList(0);
				return emptyResult;
			} catch (Throwable e) {
				error = e;
				throw e;
			} finally {
				// Closes the DataSet on every exit, attaching a close failure as suppressed when
				// the body has already thrown.
				if (data != null) {
					if (error != null) {
						try {
							data.close();
						} catch (Throwable closeError) {
							error.addSuppressed(closeError);
						}
					} else {
						data.close();
					}
				}

			}
		}
	}

	/**
	 * Moves a center to another tenant by rewriting only the center row. The company row keeps its
	 * own tenantid. A missing center is a no-op.
	 */
	public static void updateTenantId(long dcId, long targetTenantId) {
		DynamicObject dc = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "id,tenantid", new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.isNull(dc)) {
			return;
		} else {
			dc.set("tenantid", targetTenantId);
			SaveServiceHelper.save(new DynamicObject[]{dc});
		}
	}

	/**
	 * Returns 0 both when the center is missing and when no channel is stored.
	 */
	public static long getMsgChannel(long dcId) {
		DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,msgchannel", new QFilter[]{new QFilter("id", "=", dcId)});
		return Objects.isNull(dc) ? 0L : dc.getLong("msgchannel");
	}

	/**
	 * Stores the new channel id on the center. A missing center is a no-op.
	 */
	public static void updateMsgChannel(long dcId, long msgChannelId) {
		DynamicObject dc = BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "id,msgchannel", new QFilter[]{new QFilter("id", "=", dcId)});
		if (Objects.isNull(dc)) {
			return;
		} else {
			dc.set("msgchannel", msgChannelId);
			SaveServiceHelper.save(new DynamicObject[]{dc});
		}
	}

	/**
	 * A warehouse id of 0 means "none" and returns null without a query. Otherwise returns the
	 * center that references this warehouse.
	 */
	public static DynamicObject getByDataWarehouse(long dwId) {
		return 0L == dwId ? null : QueryServiceHelper.queryOne("mc_datacenter_entity", "id,number,name,tenantid", new QFilter[]{new QFilter("datawarehouse", "=", dwId)});
	}

	/**
	 * Returns every warehouse id referenced by some center, leaving out both null and 0. An id
	 * used by several centers appears once for each of them.
	 */
	public static List<Long> getUsedDataWareHouseId() {
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("mc_datacenter_entity", "datawarehouse", new QFilter[]{new QFilter("datawarehouse", "is not null", null), new QFilter("datawarehouse", "<>", 0L)});
		return (List)dynamicObjects.stream().map((ob) -> {
			return ob.getLong("datawarehouse");
		}).collect(Collectors.toList());
	}

	/**
	 * Fetches the live product versions of the given center through CosmicInformationServiceHelper
	 * and takes its cosmic_bos version. It then walks the tenant's enabled centers, which can
	 * include the given center itself, and returns true at the first one whose recorded cosmic_bos
	 * version makes Tools.compareVersion(live version, recorded version) return -1. It returns
	 * false when the live version is missing or empty, when the tenant has no enabled centers, or
	 * when no center qualifies.
	 */
	public static boolean compareDCVersions(String datacenterId, String tenantId) {
		TenantService.getClusterId(Long.parseLong(tenantId));
		List<IndustryVersion> industryVersions = CosmicInformationServiceHelper.fetchVersions(Long.valueOf(Long.parseLong(datacenterId)));
		if (CollectionUtils.isEmpty(industryVersions)) {
			return false;
		} else {
			IndustryVersion industryVersion = industryVersions.stream().filter((iv) -> {
				return "cosmic_bos".equalsIgnoreCase(iv.getProductNumber());
			}).findFirst().orElse(null);
			if (industryVersion == null) {
				return false;
			} else {
				String currentDCVersion = industryVersion.getVersion();
				if (StringUtils.isEmpty(currentDCVersion)) {
					return false;
				} else {
					List<String> enableDcIds = getEnableDCIdListByTenantId(Long.parseLong(tenantId));
					if (CollectionUtils.isEmpty(enableDcIds)) {
						return false;
					} else {
						Iterator iterator = enableDcIds.iterator();

						while(true) {
							DynamicObject versionObj;
							String cosmicVersion;
							// The do-while skips centers with no recorded cosmic_bos row. The loop
							// ends with false once the enabled ids run out.
							do {
								if (!iterator.hasNext()) {
									return false;
								}

								String dcId = (String)iterator.next();
								DynamicObjectCollection currentVersions = VersionRecordService.getCurrentVersions(Long.parseLong(dcId));
								versionObj = currentVersions.stream().filter((cv) -> {
									return "cosmic_bos".equalsIgnoreCase(cv.getString("productnumber"));
								}).findFirst().orElse(null);
							} while(versionObj == null);

							cosmicVersion = versionObj.getString("version");
							// A recorded version that is empty is skipped as well, and the scan
							// moves on to the next center.
							if (!StringUtils.isEmpty(cosmicVersion) && Tools.compareVersion(currentDCVersion, cosmicVersion) == -1) {
								return true;
							}
						}
					}
				}
			}
		}
	}
}
