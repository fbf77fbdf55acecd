package kd.bos.mc.datacenter;

import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.YzjCompany;

public interface DataCenterBuilder {

    /**
     * 组装 tenant 信息
     * @param name
     * @return
     * @throws Exception
     */
    DataCenterBuilder createTenant(String name) throws Exception;

    /**
     * 组装云之家 信息
     * @param yzjCompany
     * @return
     * @throws Exception
     */
    DataCenterBuilder createYzjCompany(YzjCompany yzjCompany)throws Exception;

    /**
     * 组装数据库模板信息，其中模板中推荐库信息也要组装
     * @param templateId
     * @return
     * @throws Exception
     */
    DataCenterBuilder createDbCenterTemplate(Long templateId)throws Exception;

    /**
     * 组装库信息
     * @param dataBaseId
     * @return
     * @throws Exception
     */
    DataCenterBuilder createDataBase(Long dataBaseId)throws Exception;

    /**
     * 设置是否默认
     * @param isDefault
     * @return
     * @throws Exception
     */
    DataCenterBuilder isDefault(Boolean isDefault)throws Exception;

    /**
     * 设置是否启用
     * @param enable
     * @return
     * @throws Exception
     */
    DataCenterBuilder isEnable(Boolean enable)throws Exception;

    DataCenter create() throws Exception;

}
