/*
 * Describes tenant categories in two groups: cloud kind (public, private) and environment
 * (standard, poc, test, dev). A cloud kind and an environment are joined with a hyphen into the
 * tenant_type value sent to DATA1. getValue prefers a type configured in SystemParam, then derives
 * one from the license source, and otherwise defaults to private-standard. isPublic reads the same
 * system parameter.
 */
package kd.bos.mc.data;

import kd.bos.mc.common.utils.SystemParam;
import kd.bos.mc.license.LicenseSource;
import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

/**
 * description: 租户类型
 */
public enum TenantType {

	/**
	 * 公有云
	 */
	PUBLIC("public", new MultiLangEnumBridge("公有云", "TenantType_0", "bos-mc-core")),

	/**
	 * 私有云
	 */
	PRIVATE("private", new MultiLangEnumBridge("私有云", "TenantType_1", "bos-mc-core")),

	STANDARD("standard", new MultiLangEnumBridge("正式环境", "TenantType_2", "bos-mc-core")),

	POC("poc", new MultiLangEnumBridge("POC环境", "TenantType_3", "bos-mc-core")),

	TEST("test", new MultiLangEnumBridge("测试环境", "TenantType_4", "bos-mc-core")),

	DEV("dev", new MultiLangEnumBridge("开发环境", "TenantType_5", "bos-mc-core"));

	private String value;

	private MultiLangEnumBridge descBridge;

	private static final String SEPARATOR = "-";

	TenantType(String value, MultiLangEnumBridge descBridge) {
		this.value = value;
		this.descBridge = descBridge;
	}

	public String getValue() {
		return value;
	}

	public String getDesc() {
		return descBridge.loadKDString();
	}

	/**
	 * 公有云-[TEST、dev]
	 * <br>
	 * 私有云-[standard、poc]
	 *
	 * @param prefix 版本的前缀 例如：公有云、私有云
	 * @param detail 具体细分类型： 例如：standard、poc
	 */
	public static String getValue4DataOne(TenantType prefix, TenantType detail) {
		// Example: PUBLIC and TEST give "public-test". Any pair is accepted, with no check of
		// which group each constant belongs to.
		return prefix.getValue() + SEPARATOR + detail.getValue();
	}

	public static String getDefaultValue() {
		return getValue4DataOne(PRIVATE, STANDARD);
	}

	/**
	 * A non-empty configured type is returned as is, without being checked against these
	 * constants. Otherwise a license source from public certification gives public-test, and any
	 * other source gives private-standard.
	 */
	public static String getValue(LicenseSource ls) {
		String type = SystemParam.getTenantType();
		if (StringUtils.isNotEmpty(type)) {
			return type;
		}

		// 租户来源为平台认证，映射为-公有云- TEST
		if (ls.isFromPublic()) {
			return getValue4DataOne(PUBLIC, TEST);
		}

		return getDefaultValue();
	}

	/**
	 * 判断是否为公有云。
	 *
	 * @return true 公有云，false 非公有云
	 */
	public static boolean isPublic() {
		String property = SystemParam.getTenantType();
		// Only the configured parameter is checked, not the license source. So when the parameter
		// is empty, a tenant that getValue maps to public-test still reports false here.
		return property != null && property.startsWith(PUBLIC.getValue());
	}

}
