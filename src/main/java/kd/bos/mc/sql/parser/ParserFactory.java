/*
 * Supplies the KSQL-based ISqlParser; each call returns a new instance.
 */
package kd.bos.mc.sql.parser;

public class ParserFactory {

    public static ISqlParser createParser() {
        return new KSqlParser();
    }
}
