/*
 * Stand-in for the host's kd.bos.dataentity.entity.OrmLocaleValue: the value of a multi-language
 * text field of a DynamicObject (language -> text).
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;
}
