/*
 * Parses SQL text into SqlObject wrappers for the statements it contains.
 */
package kd.bos.mc.sql.parser;

import java.util.List;

import kd.bos.mc.sql.tool.scanobject.SqlObject;

public interface ISqlParser {

    List<SqlObject> parser(String sql);
}
