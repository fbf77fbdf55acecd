/*
 * Checks service degradation rule records before an operation runs, collecting fatal errors rather
 * than stopping at the first one. For a record not loaded from the database, required fields are
 * checked according to its entry method: type and button name for the select method, key and
 * methodName parameters for the input method. Only on the save operation are each record's start
 * and end times checked and new records rejected when ForBiddenService reports a matching rule.
 */
package kd.bos.mc.tenant.serviceforbidden;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mc.entity.ServiceForbiddenEntity;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.util.StringUtils;

public class ServiceForbiddenValidator extends AbstractValidator {


    private static final String SAVE = "save";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only the first entity in the batch gets the required-field checks, while customValidate
        // loops over every entity.
        DynamicObject dataEntity = dataEntities[0].getDataEntity();
        //是否编辑
        boolean isEdited = isEdited(dataEntity);
        // Records loaded from the database skip the required-field checks, and an entry method
        // matching neither enum value adds no errors.
        if (!isEdited) {
            String entryMethod = dataEntity.getString("entrymethod");
            if (ServiceForbiddenEntity.EntryMethodEnum.SELECT.getValue().equals(entryMethod)) {
                String type = dataEntity.getString("type");
                if (StringUtils.isEmpty(type)) {
                    addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“类型”。", "ServiceForbiddenValidator_0", "bos-mc-core", new Object[0]));
                }
                String funName = dataEntity.getString("funname");
                if (StringUtils.isEmpty(funName)) {
                    addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“按钮名称”。", "ServiceForbiddenValidator_1", "bos-mc-core", new Object[0]));
                }
            }
            if (ServiceForbiddenEntity.EntryMethodEnum.INPUT.getValue().equals(entryMethod)) {
                String funKeyParams = dataEntity.getString("funkeyparams");
                if (StringUtils.isEmpty(funKeyParams)) {
                    addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“功能参数-key”。", "ServiceForbiddenValidator_2", "bos-mc-core", new Object[0]));
                }
                String funMethodNameParams = dataEntity.getString("funmethodnameparams");
                if (StringUtils.isEmpty(funMethodNameParams)) {
                    addFatalErrorMessage(dataEntities[0], ResManager.loadKDString("请填写“功能参数-methodName”。", "ServiceForbiddenValidator_3", "bos-mc-core", new Object[0]));
                }
            }
        }
        // Any operation key other than "save" gets only the field checks above.
        if (SAVE.equals(this.getOperateKey())) {
            customValidate();
        }
    }

    private void customValidate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // One timestamp is taken before the loop, so every record is compared against the same
        // instant.
        Date d = new Date();

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date starttime = dataEntity.getDate("starttime");
            Date endtime = dataEntity.getDate("endtime");
            // A record missing either time skips all later checks, including the duplicate lookup.
            if (starttime == null || endtime == null) {
                continue;
            }
            // Date.after is strict, so an end time exactly equal to now still passes.
            if (d.after(endtime)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("失效时间不能早于当前时间。", "ServiceForbiddenValidator_4", "bos-mc-core", new Object[0]));
            }
            // Equal start and end times pass this check.
            if (starttime.after(endtime)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("生效时间必须在失效时间之前。", "ServiceForbiddenValidator_5", "bos-mc-core", new Object[0]));
            }

            ServiceForbiddenInfo forbiddenInfo = ServiceForbiddenInfo.transform(dataEntity);

            //是否编辑
            boolean isEdited = isEdited(dataEntity);
            // The time errors above do not stop this lookup, so one record can collect several
            // errors.
            if (!isEdited && ForBiddenService.checkExists(forbiddenInfo)) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("已存在相同服务的降级规则。", "ServiceForbiddenValidator_6", "bos-mc-core", new Object[0]));
            }

        }
    }

    /**
     * 编辑状态
     */
    private boolean isEdited(DynamicObject dynamicObject) {
        // True means the entity state marks the record as read from the database.
        return dynamicObject.getDataEntityState().getFromDatabase();
    }

}
