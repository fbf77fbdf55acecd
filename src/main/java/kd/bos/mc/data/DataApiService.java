/*
 * Builds one tenant record as JSON and uploads it to the DATA1 tenants table through DataOne. The
 * license fields come from the formal license found by the tenant's product instance code.
 * Temporary license data is used instead when that code is empty, when no formal license is found,
 * or when the formal license is past its expiry date. setLicenseInfo fills the license fields once
 * per record. Any exception is logged and swallowed, so callers never see an upload failure.
 */
package kd.bos.mc.data;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.service.LicenseService;
import kd.bos.mc.utils.TmpLicenseUtils;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * description: Data API Service
 */
public class DataApiService {

	/**
	 * Shared with DataOne.send, which passes this value as both timeout arguments to
	 * HttpClientUtils.postjson.
	 */
	static final int DATA_API_TIMEOUT = 3000;

	private static final Logger LOGGER = LoggerBuilder.getLogger(DataApiService.class);

	/**
	 * Send {@link Tenant} to remote server <u>DATA1</u>.
	 */
	public static void sendTenant(Tenant tenant) {
		try {
			JSONObject res = new JSONObject();

			res.put(DataKeys.TENANT_ID, tenant.getBillNo());
			res.put(DataKeys.COMPANY, tenant.getName());
			res.put(DataKeys.SOFTWARE_NUMBER, tenant.getSignature());
			res.put(DataKeys.TENANT_TYPE, TenantType.getValue(tenant.getLicenseSource()));

			// The creation time is sent as a string of epoch milliseconds.
			res.put(DataKeys.CTIME, String.valueOf(new Date().getTime()));

			String productCode;
			String prodnstCode = StringUtils.getEmpty();
			// When the tenant has no product instance code, prodnstCode keeps its initial value
			// and the temporary license path below is taken.
			if (StringUtils.isNotEmpty(tenant.getProdnstCode())) {
				prodnstCode = tenant.getProdnstCode();
				productCode = tenant.getProdnstCode();
				// 正式许可
				DynamicObject lic = LicenseService.getLicenseByProductCode(productCode);
				if (Objects.nonNull(lic)) {
					Date expDate = lic.getDate("expdate");
					// 大于过期时间，去临时授权信息
					if (Objects.nonNull(expDate) && new Date().after(expDate)) {
						setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
					} else {
						setLicenseInfo(res, lic, LicenseType.OFFICIAL);
					}
				} else {
					// license信息为空，则取临时授权信息
					setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
				}
			} else {
				setLicenseInfo(res, TmpLicenseUtils.get4DataOne(tenant.getId()), LicenseType.TEMPORARY);
			}
			// The instance code is sent Base64-encoded, using the platform default charset.
			res.put(DataKeys.INSTANCE_NUMBER, Base64.getEncoder().encodeToString(prodnstCode.getBytes(Charset.defaultCharset())));
			// 这里不允许值为null
			if (Objects.isNull(res.get(DataKeys.LIC_CREATE_TIME))) {
				res.put(DataKeys.LIC_CREATE_TIME, StringUtils.getEmpty());
			}
			if (Objects.isNull(res.get(DataKeys.LIC_DISABLE_TIME))) {
				res.put(DataKeys.LIC_DISABLE_TIME, StringUtils.getEmpty());
			}
			if (Objects.isNull(res.get(DataKeys.LIC_TYPE))) {
				res.put(DataKeys.LIC_TYPE, StringUtils.getEmpty());
			}
			// The whole tenant record is serialized to a single string and becomes the keyvalue of
			// one envelope entry.
			DataOne dataOne = new DataOne(DataConstants.TABLE_NAME_TENANTS);
			dataOne.setRequestBody(res.toJSONString());
			dataOne.send(DataConstants.getApi4Tenants());
		} catch (Exception e) {
			LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	/**
	 * Writes the three license fields only on its first call for a record: once license_type is
	 * present, it returns at once. Formal licenses use activedate and expdate and map the numeric
	 * type through LicenseType.getValue4DataOne. Temporary licenses use activetime and exptime and
	 * always report TEMPORARY's value. When the license is null, all three fields become empty
	 * strings.
	 */
	private static void setLicenseInfo(JSONObject res, DynamicObject lic, LicenseType type) {
		if (Objects.nonNull(res.get(DataKeys.LIC_TYPE))) {
			return;
		}
		boolean isStdLicense = type == LicenseType.OFFICIAL;
		String licenseType = StringUtils.getEmpty();
		String licenseCreateTime = StringUtils.getEmpty();
		String licenseDisableTime = StringUtils.getEmpty();
		if (Objects.nonNull(lic)) {
			// The dates are written as strings of epoch milliseconds.
			licenseCreateTime = String.valueOf(lic.getDate(isStdLicense ? "activedate" : "activetime").getTime());
			licenseDisableTime = String.valueOf(lic.getDate(isStdLicense ? "expdate" : "exptime").getTime());
			licenseType = isStdLicense ? LicenseType.getValue4DataOne(lic.getInt("type")) : type.getValue();
		}
		res.put(DataKeys.LIC_CREATE_TIME, StringUtils.isEmpty(licenseCreateTime) ? StringUtils.getEmpty() : licenseCreateTime);
		res.put(DataKeys.LIC_DISABLE_TIME, StringUtils.isEmpty(licenseDisableTime) ? StringUtils.getEmpty() : licenseDisableTime);
		res.put(DataKeys.LIC_TYPE, licenseType);
	}
}
