/*
 * Serializable holder that ties a validator number to a category, a product number and the list of
 * validation types it covers. Every field is set and read through plain accessors with no checks,
 * so any of them may be null.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.io.Serializable;
import java.util.List;

public class Validator implements Serializable {

    private static final long serialVersionUID = -7646291433921112677L;

    private String number;

    private ValidateCategory category;

    private String productNumber;

    /**
     * The list is stored and returned as the same reference, so the caller and this object share
     * and can change one list.
     */
    private List<ValidateType> validateTypes;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public ValidateCategory getCategory() {
        return category;
    }

    public void setCategory(ValidateCategory category) {
        this.category = category;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public List<ValidateType> getValidateTypes() {
        return validateTypes;
    }

    public void setValidateTypes(List<ValidateType> validateTypes) {
        this.validateTypes = validateTypes;
    }
}
