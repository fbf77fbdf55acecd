/*
 * Enumerates license kinds, each with a localized short value and a longer description loaded
 * through MultiLangEnumBridge. DataApiService reports getValue() as the license type.
 * getValue4DataOne maps the numeric type stored on a formal license to either the temporary or the
 * official value.
 */
package kd.bos.mc.data;

import kd.bos.multilang.MultiLangEnumBridge;

/**
 * description: Type of license
 */
public enum LicenseType {
	/**
	 * 正式
	 */
	OFFICIAL(new MultiLangEnumBridge("正式", "LicenseType_0", "bos-mc-core"),
			new MultiLangEnumBridge("正式许可", "LicenseType_1", "bos-mc-core")),

	/**
	 * 临时
	 */
	TEMPORARY(new MultiLangEnumBridge("临时", "LicenseType_2", "bos-mc-core"),
			new MultiLangEnumBridge("临时许可", "LicenseType_3", "bos-mc-core")),

	/**
	 * POC uses the same resource for both value and description, so both return the same text.
	 */
	POC(new MultiLangEnumBridge("poc", "LicenseType_4", "bos-mc-core"),
			new MultiLangEnumBridge("poc", "LicenseType_4", "bos-mc-core")),

	/**
	 * 轻量版
	 */
	LIGHTWEIGHT(new MultiLangEnumBridge("轻量版", "LicenseType_5", "bos-mc-core"),
			new MultiLangEnumBridge("轻量版许可", "LicenseType_6", "bos-mc-core"));

	private final MultiLangEnumBridge valueBridge;

	private final MultiLangEnumBridge descBridge;

	LicenseType(MultiLangEnumBridge valueBridge, MultiLangEnumBridge descBridge) {
		this.valueBridge = valueBridge;
		this.descBridge = descBridge;
	}

	public String getValue() {
		return valueBridge.loadKDString();
	}

	public String getDesc() {
		return descBridge.loadKDString();
	}

	/**
	 * 将License type映射为上报DataOne的许可类型值
	 *
	 * @param licenseType 2 临时；其它 正式
	 */
	public static String getValue4DataOne(int licenseType) {
		// Only the code 2 maps to temporary; every other number, including unknown ones, is
		// reported as official.
		if (licenseType == 2) {
			return LicenseType.TEMPORARY.getValue();
		}
		return LicenseType.OFFICIAL.getValue();
	}
}
