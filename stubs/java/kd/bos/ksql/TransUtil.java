/*
 * Stand-in for the host's kd.bos.ksql.TransUtil: KSQL to database dialect translation. Here the SQL
 * is already in the target dialect (the stand-in databases take it as written), so it is returned as is,
 * except two KSQL spellings that H2 does not take: the NCLOB type becomes VARCHAR (read back as text, as a
 * dialect's text type is) and the literal {ts'...'} becomes TIMESTAMP '...'.
 */
package kd.bos.ksql;

import kd.bos.ksql.formater.FormatOptions;

public class TransUtil {

    public static String translate(String ksql, int dbType, FormatOptions options) {
        return ksql.replaceAll("(?i)\\bNCLOB\\b", "VARCHAR").replaceAll("\\{ts\\s*('[^']*')\\}", "TIMESTAMP $1");
    }
}
