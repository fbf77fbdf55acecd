/*
 * Stand-in for the host's kd.bos.lang.Lang: the languages a request can run in.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US
}
