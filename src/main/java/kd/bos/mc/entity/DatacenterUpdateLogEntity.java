/*
 * String constants for the data-center upgrade log entity, naming its task, log, user, data
 * center, script and execution fields. Compare each constant's key value, not just its name, when
 * matching a stored field.
 */
package kd.bos.mc.entity;

/**
 *
 * @Deacription: 数据中心升级记录实体
 */
public class DatacenterUpdateLogEntity {

    public static final String ENTITY_NAME = "mc_datacenter_update_log";
    public static final String TASK_ID = "version";
    public static final String LOG_ID = "userid";
    public static final String DATACENTER_ID = "datacenterid";//数据中心
    public static final String SCRIPT_NAME = "scriptname";//脚本名称
    public static final String USER_ID = "logid";//用户id
    public static final String EXECUTE_NUMBER = "excutenumber";//执行次序
    public static final String START_TIME = "starttime";//开始时间
    public static final String FINISH_TIME = "finishtime";//完成时间
    public static final String PROGRESS = "progress";//执行进度
    public static final String STATE = "state";//执行状态
    public static final String LOG = "log";//执行日志
    public static final String EXECUTE_PARAMS = "executeparams";//入参
    public static final String VERSION = "taskid";//版本号
    public static final String ID = "id";
    public static final String PROCESS_CODE = "processcode";//错误代码
    public static final String COST_TIME = "costtime";//耗时（单位：秒）
    public static final String STATUS = "status";//状态
}
