/*
 * Records one validation run: the job it belongs to, which check ran, its outcome state and error,
 * how long it took and when it finished. Only the job id, type number and type name are set at
 * construction; the rest start empty and are filled through setters.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.io.Serializable;
import java.util.Date;

import kd.bos.mc.common.entity.ErrorCode;

public class ValidateJob implements Serializable {

    private static final long serialVersionUID = -5165353696531690794L;

    private long jobId;
    /**
     * 校验类型编号
     */
    private String typeNumber;
    /**
     * 校验类型
     */
    private String type;
    /**
     * 校验结果状态
     */
    private String state;
    /**
     * This is the ErrorCode from kd.bos.mc.common.entity, not the kd.bos.exception one that
     * ValidateCategory and ValidateType throw with, so the two are not interchangeable.
     */
    private ErrorCode errorCode;
    /**
     * 消耗时长
     */
    private long costTime;
    private Date finishTime;

    /**
     * state, errorCode and finishTime stay null until their setters are called, so readers must
     * handle a job with no result yet; costTime is set to 0, the same as a long field's default.
     */
    public ValidateJob(long jobId, String typeNumber, String type) {
        this.jobId = jobId;
        this.typeNumber = typeNumber;
        this.type = type;
        this.costTime = 0;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getTypeNumber() {
        return typeNumber;
    }

    public void setTypeNumber(String typeNumber) {
        this.typeNumber = typeNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }
}
