/*
 * Serializable type for one confirmation item; it declares no fields of its own.
 */
package kd.bos.mc.upgrade.entity.confirm;

import java.io.Serializable;

/**
 * 升级确认页面的一项确认内容
 */
public class ConfirmContent implements Serializable {

    private static final long serialVersionUID = -1192367305716282851L;
}
