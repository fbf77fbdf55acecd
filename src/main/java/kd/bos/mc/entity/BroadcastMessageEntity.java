/*
 * String constants for the broadcast-history entity and its fields: cluster, title, message code
 * and text, send and end times, and target data centers.
 */
package kd.bos.mc.entity;

public class BroadcastMessageEntity {

    public static final String ID = "id";
    public static final String CLUSTER_ID = "clusterid";
    public static final String TITLE = "title";
    /**
     * Unlike most entity names in this package, this one has no "mc_" prefix.
     */
    public static final String ENTITY_NAME = "broadcast_history";
    public static final String MSG_CODE = "msgcode";
    public static final String MESSAGE = "message";
    public static final String SEND_TIME = "sendtime";
    public static final String END_TIME = "endtime";
    public static final String DATACENTERS = "datacenters";
    /**
     * The v_ keys are names of their own, distinct from the unprefixed ones. For example,
     * V_MESSAGE is "v_message" while MESSAGE is "message".
     */
    public static final String V_DELETE_MSG = "v_delete";
    public static final String V_CLUSTER = "v_cluster";
    public static final String V_DATACENTERS = "v_datacenters";
    public static final String V_MESSAGE = "v_message";

}
