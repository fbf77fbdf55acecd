/*
 * Stand-in for the host's kd.bos.login.LoginClientEnum: the kind of client a user logged in from
 * (part of the key under which a login's session id is cached).
 */
package kd.bos.login;

public enum LoginClientEnum {
    WEB
}
