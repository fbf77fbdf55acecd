/*
 * Holds the single ChildStep given at construction and exposes it through childStep().
 */
package kd.bos.mc.upgrade;

/**
 * 单个环节执行记录
 */
public class StepProgressRecord {

    private final ChildStep childStep;

    public StepProgressRecord(ChildStep childStep) {
        this.childStep = childStep;
    }


    public ChildStep childStep() {
        return childStep;
    }

}
