/*
 * Stand-in for the host's kd.bos.ksql.formater.FormatOptions: the (empty) output options that
 * TransUtil.translate is given.
 */
package kd.bos.ksql.formater;

public class FormatOptions {
}
