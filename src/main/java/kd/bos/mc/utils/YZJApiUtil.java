/*
 * Calls a remote HTTP API at a caller-given host and turns its JSON reply into plain values.
 * getYzj posts the data and rejects empty replies and replies whose success field is false;
 * otherwise it returns the data field. createYzjCompany uses getYzj to create a company and copies
 * the returned eid and key into a YzjCompany. Failures inside getYzj reach the caller as a
 * KDException.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class YZJApiUtil {
	
	private static final Logger LOGGER = LoggerBuilder.getLogger(YZJApiUtil.class);
	

	/**
	 * 调用云之家接口数据
	 * @param yzjhost
	 * @param api
	 * @param appJson
	 * @param header
	 * @param data
	 * @return
	 * @throws KDException
	 */
	private static Object getYzj(String yzjhost, String api, boolean appJson, Map<String, String> header, Map<String, Object> data) throws KDException {
		try{
			String url = yzjhost + api;
			LOGGER.info(String.format(ResManager.loadKDString("调用云之家的URL请求= %1$s ,appJson=%2$s,参数为= %3$s,", "YZJApiUtil_3", "bos-mc-core",  new Object[]{}), url, appJson, data ==null? "":data.toString()));
			String resp ="";
			// appJson selects HttpClientUtils.postAppJson instead of HttpClientUtils.post.
			if(appJson) {
				resp = HttpClientUtils.postAppJson(url, header, data);
			}else {
				resp = HttpClientUtils.post(url, header, data);
			}
			LOGGER.info(String.format(ResManager.loadKDString("调用云之家数据：%s", "YZJApiUtil_4", "bos-mc-core",  new Object[]{}), resp));
			// An empty reply is reported with error code 605, together with the URL and
			// parameters.
			if(StringUtils.isEmpty(resp)) {
				ErrorCode error = 
						new ErrorCode(String.valueOf(605),String.format(ResManager.loadKDString("调用云之家失败,无有效数据。URL:%1$s，参数:%2$s", "YZJApiUtil_0", "bos-mc-core",  new Object[]{}), url, data == null ? "":data.toString()));
				throw new KDException(error);
			}
			Map<String, Object> response = JSONUtils.cast(resp, HashMap.class, true);
			//判断响应数据
			if(response.get("success") != null && (response.get("success") instanceof Boolean)
					 && !(boolean)response.get("success")) {
				ErrorCode error = new ErrorCode(String.valueOf(605), String.format(ResManager.loadKDString("调用云之家数据失败,原因:%s", "YZJApiUtil_1", "bos-mc-core",  new Object[]{}), response.get("error")));
				throw new KDException(error);
			}
			// This is null when the reply has no data field.
			return response.get("data");
		}catch (KDException ex){
			throw ex;
		}catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
			throw new KDException(e,new ErrorCode("1",  ResManager.loadKDString("失败", "YZJApiUtil_2", "bos-mc-core",  new Object[]{})), new Object[] {String.format("api=%s",api)});
		}
	}
	
	/**
	 * 调用云之家新建企业接口
	 * @return
	 */
	public static YzjCompany createYzjCompany(String yzjhostUrl, Map<String, Object> data) {
		YzjCompany company = null;
		Object obj = getYzj(yzjhostUrl, "/openaccess/input/createCompany", true, null, data);
		// A null data field yields null, so callers must check the result; a non-null value is
		// cast to a map of the reply's fields.
		if(obj != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>)obj; 
			company = new YzjCompany();
			// A missing eid or key leaves that field unset rather than failing.
			if(dataMap.get("eid") != null) {
				company.setEid((String)dataMap.get("eid"));
			}
			if(dataMap.get("key") != null) {
				company.setKeyFile((String)dataMap.get("key"));	
			}
		}
		return company;
	}
}
