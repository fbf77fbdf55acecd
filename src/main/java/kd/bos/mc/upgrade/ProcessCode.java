/*
 * Defines the steps of an upgrade run, each with a string code, a localized description and an
 * integer percent. The static lookups turn a code string back into a constant or its description,
 * and return null when nothing matches. isDcUpdate checks whether a step belongs to a fixed
 * three-step group.
 */
package kd.bos.mc.upgrade;

import kd.bos.multilang.MultiLangEnumBridge;
import kd.bos.util.StringUtils;

public enum ProcessCode {
	

	/**
	 * Each constant passes its code, a description bridge holding default text, a resource key and
	 * the bos-mc-core project, and its percent. The shown percents span 0 to 100 but do not rise
	 * in declaration order: METE_SCHEMA_UPDATE has 70 after constants with 90.
	 */
	UPGRADE_VALIDATE("upgradeValidate",new
            MultiLangEnumBridge("升级校验","ProcessCode_0",
			"bos-mc-core"), 0),
    APPSTORE_UPDATE("appstoreUpdate",new
            MultiLangEnumBridge("应用仓库更新","ProcessCode_1",
			"bos-mc-core"), 5),
    JAR_HOT_SWAP("jarHotSwap",new
            MultiLangEnumBridge("热部署","ProcessCode_2",
			"bos-mc-core"), 5),
    STATIC_RESOURCE("staticResourse",new
            MultiLangEnumBridge("静态资源更新","ProcessCode_3",
			"bos-mc-core"), 10),
    APPS_RESTART("appsRestart",new
            MultiLangEnumBridge("应用重启","ProcessCode_4",
			"bos-mc-core"), 15),
    TIPS_RESTART("tipsRestart",new
            MultiLangEnumBridge("提示重启","ProcessCode_5",
			"bos-mc-core"), 15),
    SELF_RESTART("selfRestart",new
            MultiLangEnumBridge("自升级重启","ProcessCode_6",
			"bos-mc-core"), 15),
	DATACNETER_UPDATE("datacentersUpdate",new
            MultiLangEnumBridge("数据中心升级","ProcessCode_7",
			"bos-mc-core"), 90),
    REBUILD_METADATA("rebuildMetaData",new
            MultiLangEnumBridge("重建元数据","ProcessCode_8",
			"bos-mc-core"), 90),
    AFTER_DC_UPDATE("afterDCUpdate",new
            MultiLangEnumBridge("元数据重建","ProcessCode_9",
			"bos-mc-core"), 100),
    METE_SCHEMA_UPDATE("metaAndSchemaUpdate",new
            MultiLangEnumBridge("表空间升级","ProcessCode_10",
			"bos-mc-core"), 70),
    PRE_INS_DATA_UPDATE("preInsDataUpdate",new
            MultiLangEnumBridge("预置数据升级","ProcessCode_11",
			"bos-mc-core"), 90),
    COMMON_CONF_UPDATE("commonConfUpdate",new
            MultiLangEnumBridge("公共配置项更新","ProcessCode_12",
			"bos-mc-core"), 10),
    DATA_CENTERS_UPDATE_RB("datacentersUpdateRB",new
            MultiLangEnumBridge("数据中心回滚","ProcessCode_13",
			"bos-mc-core"), 90),
    APP_STORE_UPDATE_RB("appstoreUpdateRB",new
            MultiLangEnumBridge("应用仓库回滚","ProcessCode_14",
			"bos-mc-core"), 5),
    STATIC_RESOURCE_RB("staticResourseRB",new
            MultiLangEnumBridge("静态资源回滚","ProcessCode_15",
			"bos-mc-core"), 10),
	CONFIGURE_UPDATE("configurationUpdate",new
            MultiLangEnumBridge("配置项更新","ProcessCode_16",
			"bos-mc-core"), 15),
    ;
	
    private final MultiLangEnumBridge descriptionBridge;
	private final String processCode;
	private final int percent;

	/**
	 * The argument order differs from the field order: code, bridge, then percent.
	 */
	ProcessCode(String processCode,MultiLangEnumBridge descriptionBridge,int percent) {
	    this.processCode = processCode;
		this.descriptionBridge = descriptionBridge;
		this.percent = percent;
	}
	
	public String getProcessCode() {
		return processCode;
	}
	
	public String getDescription(){
		// Resolves the text on every call, so the result follows the language in effect at call
		// time.
		return descriptionBridge.loadKDString();
	}

	public int getPercent() {
		return percent;
	}

	/**
	 * Linear scan with exact, case-sensitive matching. A null or unknown code falls through and
	 * yields null rather than throwing.
	 */
	public static String getDescription(String processCode){
		for (ProcessCode value : ProcessCode.values()) {
            if (value.processCode.equals(processCode)) {
                return value.getDescription();
            }
        }
		return null;
	}
	
	/**
	 * Only these three steps count as data center update steps. DATA_CENTERS_UPDATE_RB,
	 * REBUILD_METADATA and AFTER_DC_UPDATE are not included, so isDcUpdate returns false for them.
	 */
	private static final ProcessCode[] dcUpdateProcess = {DATACNETER_UPDATE, METE_SCHEMA_UPDATE, PRE_INS_DATA_UPDATE};

	/**
	 * 数据中心升级相关环节
	 */
	public boolean isDcUpdate() {
		for (ProcessCode updateProcess : dcUpdateProcess) {
			// Identity comparison is enough because each enum constant exists once.
			if(updateProcess == this) {
				return true;
			}
		}
		return false;
	}

	public static ProcessCode get(String processCode) {
		// A null or empty code returns null before the scan. For example, "jarHotSwap" gives
		// JAR_HOT_SWAP, while "JarHotSwap" gives null.
		if(StringUtils.isEmpty(processCode)) {
			return null;
		}
		for (ProcessCode value : ProcessCode.values()) {
			if(value.processCode.equals(processCode)) {
				return value;
			}
		}
		return null;
	}
}
