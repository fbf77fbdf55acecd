/*
 * Reads upgrade records for the self data center from the base database route: a product's
 * version, a machine's login details, and a self-configuration value by key. Each method runs one
 * parameterized query and maps only the first row of the result. The single instance is reached
 * through getInstance, and no state is kept between calls.
 */
package kd.bos.mc.upgrade.self;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.Constants;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Machine;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 自升级DAO
 *
 */
public class SelfUpgradeDao {

    private static final Logger logger = LoggerBuilder.getLogger(SelfUpgradeDao.class);

    private static final String REPAIR_SQL_NAME = "kd_mc_repair_bos_miss_tables.sql";

    private SelfUpgradeDao() {
    }

    /**
     * The instance is created when Holder is first loaded, on the first getInstance call, and
     * class initialization guarantees it is created once.
     */
    private static class Holder {
        static SelfUpgradeDao instance = new SelfUpgradeDao();
    }

    public static SelfUpgradeDao getInstance() {
        return Holder.instance;
    }

    public String getVersion(String prodNum) {
        String sql = "SELECT FVERSION FROM T_MC_DATACENTERVERSIONS WHERE FDATACENTERID = ? AND FPRODUCTNUMBER = ? ;";
        // With no matching row the result is an empty string, while the other two queries return
        // null.
        return DB.query(DBRoute.base, sql, new Object[]{Constants.MC_SELF_DATACENTER_ID, prodNum}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("FVERSION");
            }
            return StringUtils.getEmpty();
        });
    }

    public Machine getMachineById(long id) {
        String sql = "SELECT FID, FLOGINUSER, FLOGINPASSWORD, FIP, FPORT, FUSEKEYFILE, FKEYFILE FROM T_MC_MACHINE WHERE FID = ? ";
        return DB.query(DBRoute.base, sql, new Object[]{id}, rs -> {
            if (rs.next()) {
                rs.getLong("FID");
                String user = rs.getString("FLOGINUSER");
                String psd = rs.getString("FLOGINPASSWORD");
                String ip = rs.getString("FIP");
                // FPORT is read as text and parsed, so a null or non-numeric value throws
                // NumberFormatException from inside the query callback.
                int port = Integer.parseInt(rs.getString("FPORT"));
                boolean isUseKeyFile = rs.getBoolean("FUSEKEYFILE");
                String keyFile = rs.getString("FKEYFILE");
                // The first argument joins IP and port with no separator, e.g. ip "h" and port 22
                // give "h22".
                return new Machine(ip + port, ip, port, user, psd, isUseKeyFile, keyFile);
            }
            return null;
        });
    }

    public String querySelfConfig(String key) {
        // Only zh_CN rows match. Because the WHERE clause tests L.FKEY, rows with no localized
        // match are dropped, so the LEFT JOIN acts like an inner join.
        String sql = " SELECT FVALUE FROM T_MC_SELFCONF CONF LEFT JOIN T_MC_SELFCONF_L L ON CONF.FID = L.FID  WHERE FLOCALEID = 'zh_CN' AND L.FKEY = ? ;";
        return DB.query(DBRoute.base, sql, new Object[]{key}, rs -> {
            if (rs.next()) {
                return rs.getString("FVALUE");
            }
            return null;
        });
    }

}
