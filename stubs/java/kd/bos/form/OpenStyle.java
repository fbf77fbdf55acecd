/*
 * Stand-in for the host's kd.bos.form.OpenStyle: how a form is opened (its ShowType).
 */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
