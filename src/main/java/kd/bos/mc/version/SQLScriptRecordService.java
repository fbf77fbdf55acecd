/*
 * Checks for and records script runs in one deployment detail table on the base database route.
 */
package kd.bos.mc.version;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 查询或者记录脚本执行信息
 */
public class SQLScriptRecordService {

    public static boolean existScript(String scriptName) {

        String sql = "SELECT FFILENAME FROM T_BAS_DEPLOYINFODETAIL TBD WHERE FFILENAME = ? ;";

        // True when any row matches the name.
        return DB.query(DBRoute.base, sql, new Object[]{scriptName}, ResultSet::next);
    }

    public static void writeScriptRecord(String scriptName) {
        String sql = "INSERT INTO T_BAS_DEPLOYINFODETAIL(FDETAILID, FENTRYID, FEXECTIME, FFILENAME) VALUES (?,?,?,?) ;";
        // Each record gets a generated id, a fixed entry id of 1 and the current time.
        DB.execute(DBRoute.base, sql, new Object[]{DB.genLongId("T_BAS_DEPLOYINFODETAIL"), 1L, new Date(), scriptName});

    }
}
