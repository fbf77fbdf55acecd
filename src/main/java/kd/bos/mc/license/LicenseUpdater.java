/*
 * For one tenant, asks every data center it owns to resynchronise its license by calling a remote
 * license-update endpoint once per data center. The work runs on another thread through run(),
 * which passes the tenant id to the static update method. For each data center, the endpoint
 * address and token come from MserviceApiUtil, and the call is a GET with token and tenant-alias
 * headers. The JSON reply must carry data.isSuccess set to true. Any failure is logged and
 * recorded as an mc_license log entry, and the loop moves on to the next data center.
 */
package kd.bos.mc.license;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class LicenseUpdater implements Runnable {

	/**
	 * Set once in the constructor and only read by run().
	 */
	private long tenantId;
	private static final String UPDATE_LICENSE_API = "kapi/app/base/UpdateLicense"; // 同步许可接口
	private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseUpdater.class);

	public LicenseUpdater(long tenantId) {
		this.tenantId = tenantId;
	}

	@Override
	public void run() {
		updateLicense(tenantId);
	}

	/**
	 * 更新当前租户下所有数据中心的许可
	 */
	private static void updateLicense(long tenantId) {
		List<Long> dataCenterIds = DataCenterService.getDataCenterIds(tenantId);
		LOGGER.info(String.format(ResManager.loadKDString("开始调用苍穹同步许可接口，待同步数据中心数：%s", "LicenseUpdater_5","bos-mc-core"), dataCenterIds.size()));
		if (dataCenterIds.isEmpty()) {
			return;
		}

		// Declared outside the loop so the catch block can log the raw reply. It holds the latest
		// reply assigned in any iteration.
		String resp = StringUtils.getEmpty();
		for (Long dcId : dataCenterIds) {
			try {
				LOGGER.info(String.format(ResManager.loadKDString("尝试向数据中心[%s]调用同步许可接口", "LicenseUpdater_6","bos-mc-core"), dcId));
				JSONObject conf = MserviceApiUtil.getCosmicTokenInfo(tenantId, dcId);
				String serviceUrl = conf.getString("mserviceUrl");
				// Ensures that appending the API path yields "base/kapi/app/base/UpdateLicense"
				// rather than "basekapi/...".
				if (!serviceUrl.endsWith("/")) {
					serviceUrl = serviceUrl + "/";
				}
				Map<String, String> headers = new HashMap<>();
				headers.put("accessToken", conf.getString("accessToken"));
				headers.put("tenantAlias", conf.getString("tenantNumber"));
				resp = HttpsHelper.get(serviceUrl + UPDATE_LICENSE_API, headers, 5000);

				JSONObject json;
				try {
					json = JSONObject.parseObject(resp);
				} catch (Exception e) {
					LOGGER.info(String.format("Response from remote: %s", resp));
					throw new Exception(String.format(ResManager.loadKDString("数据转换异常。","LicenseUpdater_0","bos-mc-core")), e);
				}
				JSONObject data = json.getJSONObject("data");
				// The call counts as successful only when data.isSuccess is true. Otherwise the
				// reply's msg becomes the error text.
				if (!data.getBoolean("isSuccess")) {
					throw new Exception(String.format(ResManager.loadKDString("反调同步许可返回错误“%s”", "LicenseUpdater_1","bos-mc-core"), data.get("msg")));
				}
				LOGGER.info(String.format(ResManager.loadKDString("数据中心[%s]调用苍穹同步许可接口成功。", "LicenseUpdater_4","bos-mc-core"), dcId));
			} catch (Exception e) {
				String msg = String.format(ResManager.loadKDString("数据中心[%1$s]调用苍穹同步许可接口失败：%2$s", "LicenseUpdater_2","bos-mc-core"), dcId, e.getMessage());
				Tools.addLog("mc_license", ResManager.loadKDString("调用苍穹同步许可接口","LicenseUpdater_3","bos-mc-core"), msg);
				LOGGER.error(msg);
				LOGGER.info(String.format(ResManager.loadKDString("调用返回结果：%s", "LicenseUpdater_7","bos-mc-core"), resp));
			}
		}
	}

}
