/*
 * Mutable record of a database task run for a data center: status, log text with a tag, and
 * create, modify and consume times.
 */
package kd.bos.mc.mode;

import java.util.Date;

/**
 * 数据库执行任务
 */
public class DataBaseTask {

    /**
     * Boxed Long ids stay null until set, so unboxing an unset id throws NullPointerException.
     */
    private Long id;
    /**
     * Status is free text; this class checks no values.
     */
    private String status;
    private Long dataCenterId;
    private String logs;
    private String logsTag;
    /**
     * Dates are stored by reference, so mutating the passed Date later also changes this task's
     * value.
     */
    private Date createTime;
    private Date modifyTime;
    private Date consumeTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(Long dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getLogs() {
        return logs;
    }

    public void setLogs(String logs) {
        this.logs = logs;
    }

    public String getLogsTag() {
        return logsTag;
    }

    public void setLogsTag(String logsTag) {
        this.logsTag = logsTag;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getConsumeTime() {
        return consumeTime;
    }

    public void setConsumeTime(Date consumeTime) {
        this.consumeTime = consumeTime;
    }
}
