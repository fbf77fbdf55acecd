/*
 * Picks the document number for audit logs: billno if non-empty, otherwise number, otherwise the
 * primary key as text, which is "null" when the key is null.
 */
package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * 修改单据的编号：billno，否则 number，否则主键
 */
public class BizModifyDirtyManager {

    private BizModifyDirtyManager() {
    }

    public static String getBillNo(DynamicObject data) {
        String billNo = data.getString("billno");
        if (StringUtils.isEmpty(billNo)) {
            billNo = data.getString("number");
        }
        return StringUtils.isEmpty(billNo) ? String.valueOf(data.getPkValue()) : billNo;
    }
}
