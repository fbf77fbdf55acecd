/*
 * Wraps records for the DATA1 HTTP interface. The constructor fixes the log type and database name
 * and requires a table name. setRequestBody wraps each string value in a message envelope, and
 * send posts the envelope and checks the errcode in the reply. setRequestBody must be called
 * before send, and each call replaces the previous body.
 */
package kd.bos.mc.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * DataOne服务，提供DataOne中间层HTTP接口调用方法
 */
public class DataOne {

	/**
	 * 日志类型
	 */
	private String logType;

	/**
	 * 数据库名称
	 */
	private String dbName;

	/**
	 * 表名
	 */
	private String tableName;

	/**
	 * 请求体
	 */
	private JSONObject requestBody;

	private static final Logger LOGGER = LoggerBuilder.getLogger(DataOne.class);

	/**
	 * A null or empty table name is rejected with a localized message.
	 */
	public DataOne(String tableName) throws Exception {
		if (StringUtils.isEmpty(tableName)) {
			throw new Exception(ResManager.loadKDString("表名为空，请检查", "DataOne_0", "bos-mc-core",
					new Object[] {}));
		}
		this.logType = DataConstants.LOG_TYPE_COSMIC;
		this.dbName = DataConstants.DB_NAME_COSMIC;
		this.tableName = tableName;
	}

	public JSONObject getRequestBody() {
		return requestBody;
	}


	/**
	 * Builds {logtype, data:[{logtype, message:{dbname, tablename, ctime, keyvalue}}]} with one
	 * data entry per value, and all entries share one timestamp. With no values, the data array is
	 * empty.
	 */
	public void setRequestBody(String... values) {
		JSONObject res = new JSONObject();
		res.put(DataKeys.LOG_TYPE, this.logType);
		// [] 部分
		JSONArray list = new JSONArray();
		long currentTime = new Date().getTime();
		for (String value : values) {
			JSONObject data = new JSONObject();
			data.put(DataKeys.LOG_TYPE, this.logType);
			// {} 部分
			JSONObject msg = new JSONObject();
			msg.put(DataKeys.DB_NAME, this.dbName);
			msg.put(DataKeys.TABLE_NAME, this.tableName);
			msg.put(DataKeys.CTIME, String.valueOf(currentTime));
			msg.put(DataKeys.KEY_VALUE, value);

			data.put(DataKeys.MESSAGE, msg);
			list.add(data);
		}
		res.put(DataKeys.DATA, list);

		this.requestBody = res;
	}

	public void send(String api) throws Exception {
		if (Objects.isNull(this.requestBody)) {
			throw new Exception("Request body not found, setRequestBody before sending.");
		}
		LOGGER.info(String.format("Uploading to DATA1：%s", requestBody.toJSONString()));
		int dataApiTimeout = DataApiService.DATA_API_TIMEOUT;
		String resp = HttpClientUtils.postjson(api,
				null,
				requestBody.toJSONString(),
				dataApiTimeout,
				dataApiTimeout);
		// Line breaks are removed from the response before it is logged.
		LOGGER.info(String.format("Uploaded to DATA1：%s", resp.replaceAll("[\r\n]", "")));
		JSONObject json = JSONObject.parseObject(resp);
		// 状态code
		Object code = json.get("errcode");
		// Only a present, non-zero errcode counts as an error; a reply without errcode, or with
		// errcode 0, counts as success.
		if (Objects.nonNull(code) && !code.equals(0)) {
			throw new Exception("Get errors from response:" + json.get("description"));
		}
	}
}
