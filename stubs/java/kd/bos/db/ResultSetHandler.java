/*
 * Stand-in for the host's kd.bos.db.ResultSetHandler: the callback DB.query hands the
 * JDBC ResultSet to; what it returns is the query's result.
 */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
