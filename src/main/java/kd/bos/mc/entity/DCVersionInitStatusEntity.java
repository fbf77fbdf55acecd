/*
 * String constants for the entity that records each data center's version-initialization status
 * and when it was created.
 */
package kd.bos.mc.entity;

public class DCVersionInitStatusEntity {
    public static final String ENTITY_NAME = "mc_dcversion_status";

    public static final String DCID = "dcid";
    public static final String INIT_STATUS = "initstatus";
    public static final String CREATE_TIME = "createtime";
}
