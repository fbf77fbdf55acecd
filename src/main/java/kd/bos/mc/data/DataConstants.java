/*
 * Holds the DATA1 endpoint settings. The base URL, client id and secret are read from MCProperties
 * once, when the class loads. getApi4Tenants joins them into the tenant upload URL.
 */
package kd.bos.mc.data;

import kd.bos.mc.MCProperties;

public class DataConstants {

	/**
	 * 数据源地址
	 */
	public static final String API_KDCS = MCProperties.get("dataOne.url");

	/**
	 * Example: base X, id a and secret b give X?client_id=a&client_secret=b. The values are
	 * inserted without URL encoding.
	 */
	public static final String TMP_KDCS = "%s?client_id=%s&client_secret=%s";

	/**
	 * 日志类型为 cosmic
	 */
	public static final String LOG_TYPE_COSMIC = "kdcloud_cosmic_model";

	/**
	 * 数据库名
	 */
	public static final String DB_NAME_COSMIC = "kdcloud_cosmic";

	/**
	 * 表名：租户表
	 */
	public static final String TABLE_NAME_TENANTS = "t_mc_tenants";

	/**
	 * client.id和client.secret从配置文件读取，不要写到代码里
	 */
	public static final String CLIENT_ID_TENANTS = MCProperties.get("dataOne.clientId");

	public static final String CLIENT_SECRET_TENANTS = MCProperties.get("dataOne.clientSecret");

	public static String getApi4Tenants() {
		return String.format(TMP_KDCS, API_KDCS, CLIENT_ID_TENANTS, CLIENT_SECRET_TENANTS);
	}

}
