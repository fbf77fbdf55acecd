/*
 * Holds the config packs to be packaged together with optional carry info listing the data center
 * ids to package for. The pack list is fixed at construction, while the carry info is set later
 * and stays null until then.
 */
package kd.bos.mc.configuration.pojo;

import java.util.List;

import kd.bos.mc.mode.ConfigPack;

/**
 * 配置项
 */
public class Configuration {

    /**
     * 打包使用的ConfigPack集合
     */
    private final List<ConfigPack> configPacks;

    /**
     * 指定的数据中心ID集合供打包时使用
     */
    private ConfigurationCarryInfo configurationCarryInfo;

    public Configuration(List<ConfigPack> configPacks) {
        this.configPacks = configPacks;
    }

    public List<ConfigPack> getConfigPacks() {
        return configPacks;
    }

    public ConfigurationCarryInfo getConfigurationCarryInfo() {
        return configurationCarryInfo;
    }

    public void setConfigurationCarryInfo(ConfigurationCarryInfo configurationCarryInfo) {
        this.configurationCarryInfo = configurationCarryInfo;
    }
}
