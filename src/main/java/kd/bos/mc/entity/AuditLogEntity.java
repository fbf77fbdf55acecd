/*
 * String constants for the audit-log entity: the user, the operation, the modified bill and
 * business object, the changed content and fields, and the client type.
 */
package kd.bos.mc.entity;

public class AuditLogEntity {

    public static final String ENTITY_NAME = "mc_audit_log";

    public static final String ID = "id";
    public static final String USER_ID = "userid";
    public static final String OP_NAME = "opname";
    public static final String OP_DESC = "opdesc";
    public static final String OP_DATE = "opdate";
    /**
     * The bill is named two ways: MODIFY_BILL_NO holds its number and MODIFY_BILL_ID holds its id.
     */
    public static final String MODIFY_BILL_NO = "modifybillno";
    public static final String BIZ_OBJ_NAME = "bizobjname";
    public static final String MODIFY_BILL_ID = "modifybillid";
    public static final String MODIFY_CONTENT = "modifycontent";
    /**
     * A separate key from MODIFY_CONTENT: "modifycontent_tag" versus "modifycontent".
     */
    public static final String MODIFY_CONTENT_TAG = "modifycontent_tag";
    public static final String MODIFY_FIELDS = "modifyfields";
    public static final String CLIENT_TYPE = "clienttype";
    public static final String BIZ_OBJ_NUMBER = "bizobjnumber";

}
