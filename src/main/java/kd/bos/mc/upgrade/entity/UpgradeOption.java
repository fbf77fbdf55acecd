/*
 * Describes the upgrade settings as pairs of a short option name and a property key, each with a
 * default value and an optional list of allowed values. getUpgradeOptions builds the table from
 * short name to option, and getNegateOptions inverts it into property key to short name. Both
 * tables are built once into static constants when the class loads. The inverse table is built
 * from OPTIONS, so it can only be built after OPTIONS exists.
 */
package kd.bos.mc.upgrade.entity;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeOption implements Serializable {

    private static final long serialVersionUID = 1041622958774156341L;

    /**
     * Built once at class load; calling getUpgradeOptions directly returns a separate new map with
     * new option objects each time.
     */
    public static final Map<String, UpgradeOption> OPTIONS = UpgradeOption.getUpgradeOptions();
    /**
     * Must stay below OPTIONS: static fields initialize in textual order, and getNegateOptions
     * reads OPTIONS, which would still be null if this line came first.
     */
    public static final Map<String, String> NEGATE_OPTIONS = UpgradeOption.getNegateOptions();

    /**
     * options key
     */
    private String key;

    /**
     * 默认值
     */
    private String defValue;

    /**
     * 所有的值选项
     */
    private List<String> valueRange;

    /**
     * Keeps the given list reference rather than a copy, so options built from one list share it.
     */
    public UpgradeOption(String key, String defValue, List<String> valueRange) {
        this.key = key;
        this.defValue = defValue;
        this.valueRange = valueRange;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public List<String> getValueRange() {
        return valueRange;
    }

    public void setValueRange(List<String> valueRange) {
        this.valueRange = valueRange;
    }

    public static Map<String, UpgradeOption> getUpgradeOptions() {
        // Every true/false option gets this same list instance, so changing one option's value
        // range changes all of them.
        List<String> booleanValues = Lists.newArrayList("true", "false");
        Map<String, UpgradeOption> options = new HashMap<>(15);
        options.put("upgrade_appstore", new UpgradeOption("mc.upgrade.appstore", "true", booleanValues));
        options.put("upgrade_static_resource", new UpgradeOption("mc.upgrade.staticresource", "true", booleanValues));
        options.put("cluster_restart", new UpgradeOption("mc.upgrade.clusterrestart", "1", Lists.newArrayList("0", "1")));
        options.put("jar_hotswap", new UpgradeOption("mc.upgrade.jarhotswap", "false", booleanValues));
        options.put("upgrade_datacenter", new UpgradeOption("mc.upgrade.datacenter", "true", booleanValues));
        options.put("upgrade_metadata", new UpgradeOption("mc.upgrade.metadata", "true", booleanValues));
        options.put("max_q", new UpgradeOption("mc.upgrade.maxq", "3", Lists.newArrayList("3", "5", "10")));
        // These free-form entries carry a null range, while cus_options carries an empty list, so
        // callers reading getValueRange may get either.
        options.put("dm_timeout", new UpgradeOption("mc.upgrade.dmtimeout", "4800000", null));
        options.put("priority_dm_tag", new UpgradeOption("mc.upgrade.prioritydm", "", null));
        options.put("ignore_failed", new UpgradeOption("mc.upgrade.ignorefailed", "false", booleanValues));
        options.put("rebuild_parallel_size", new UpgradeOption("mc.upgrade.rebuildparallelsize", "5", Lists.newArrayList("5", "10", "15")));
        options.put("jar_verify", new UpgradeOption("mc.upgrade.jarverify", "false", booleanValues));
        options.put("validate_before_upgrade", new UpgradeOption("mc.validate.before.upgrade", "true", booleanValues));
        options.put("split_dc_upgrade", new UpgradeOption("mc.upgrade.splitdcupgrade", "false", booleanValues));
        options.put("disableRebuild", new UpgradeOption("mc.upgrade.disablerebuild", "false", booleanValues));
        options.put("cus_options", new UpgradeOption("mc.upgrade.cus_options", "", new ArrayList<>()));
        options.put("rebuild_metadata_timeout", new UpgradeOption("mc.upgrade.rebuild_metadata_timeout", "90", null));
        options.put("apps_restart_timeout", new UpgradeOption("mc.upgrade.apps_restart_timeout", "10", null));
        return options;
    }

    /**
     * Maps each property key back to its short name, for example "mc.upgrade.maxq" to "max_q".
     */
    public static Map<String, String> getNegateOptions() {
        Map<String, String> negateOptions = new HashMap<>(OPTIONS.size());
        for (Map.Entry<String, UpgradeOption> entry : OPTIONS.entrySet()) {
            String value = entry.getKey();
            String key = entry.getValue().getKey();
            // Two options with the same property key would keep only the later one, in HashMap
            // iteration order.
            negateOptions.put(key, value);
        }
        return negateOptions;
    }
}
