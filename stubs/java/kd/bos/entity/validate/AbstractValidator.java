/*
 * Stand-in for the host's kd.bos.entity.validate.AbstractValidator: an operation validator. The host's
 * operation hands it the operation key and the data entities being saved (initialize), runs validate()
 * and refuses the operation when fatal messages were added; the messages are kept for the caller to read.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private String operateKey;
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private final List<String> errorMessages = new ArrayList<>();

    /** what the host's operation does before validate(): the operation key and the entities it works on */
    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        errorMessages.clear();
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.add(message);
    }

    /** the fatal messages of the last run; the host refuses the operation when there is any */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
