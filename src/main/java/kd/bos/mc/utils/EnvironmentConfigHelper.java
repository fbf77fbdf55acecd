/*
 * Resolves one environment's connection settings for the Redis session store and the message queue
 * from the configuration tables. Per-environment values come from t_mc_conf joined to
 * t_mc_commonconf by property id, while shared defaults come from t_mc_commonconf alone. Both
 * batch lookups return maps pre-filled with an empty EnvConfig per key, so callers can read any
 * requested key without null checks. The two inner supplier classes are non-static, so they reuse
 * the outer envId and query methods, and each public getter just runs one supplier.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.RedisService;
import kd.bos.mc.utils.redis.RedisConnectionComposer;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 环境参数配置辅助类
 *
 */
public class EnvironmentConfigHelper {

    private static final Logger logger = LoggerBuilder.getLogger(EnvironmentConfigHelper.class);

    public EnvironmentConfigHelper(long envId) {
        this.envId = envId;
    }

    /**
     * Environment row id, set once by the constructor and bound as the first parameter of every
     * environment-scoped query.
     */
    private long envId;

    public String getRedisSessionConnection() {
        return getConnection(new RedisSessionSupplier());
    }

    public MQConfig getMQConnection() {
        return getConnection(new MQConnectionSupplier());
    }

    /**
     * Runs the supplier on the calling thread with no caching, so every getter call reissues its
     * database queries.
     */
    private <T> T getConnection(Supplier<T> supplier) {
        return supplier.get();
    }

    public Map<String, EnvConfig> getConfigs(String[] keys) {
        String sql = "select tmc.fvalue as value, tmc.fconfproperty as id, tmc2.fnumber as number " +
                " from t_mc_conf tmc " +
                " left join t_mc_commonconf tmc2 on tmc2.FID = tmc.fconfproperty " +
                " where tmc.fid = ? and tmc2.fnumber in (" + join(keys) +
                ");";
        // Pre-filling means a key with no row maps to the shared empty EnvConfig (null value)
        // instead of being absent; duplicate keys in the array make Collectors.toMap throw
        // IllegalStateException.
        Map<String, EnvConfig> res = Arrays.stream(keys).collect(Collectors.toMap(k -> k, k -> EnvConfig.getEmpty()));
        // Parameter layout matches the SQL: envId fills the fid placeholder, then the keys in
        // order fill the IN placeholders, e.g. keys {a, b} give {envId, a, b}.
        Object[] params = new Object[keys.length + 1];
        params[0] = envId;
        System.arraycopy(keys, 0, params, 1, keys.length);
        return DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                // Rows overwrite the pre-filled entry by number; if several rows share a number,
                // the last one read wins.
                res.put(rs.getString("number"), new EnvConfig(rs.getLong("id"), rs.getString("number"), rs.getString("value")));
            }
            return res;
        });
    }

    public EnvConfig getConfig(String key) {
        String sql = "select tmc.fvalue as value, tmc.fconfproperty as id, tmc2.fnumber as number " +
                "from t_mc_conf tmc " +
                " left join t_mc_commonconf tmc2 on tmc2.FID = tmc.fconfproperty " +
                " where tmc.fid = ? and tmc2.fnumber = ?;";

        // Only the first matching row is used; no row gives the shared empty config rather than
        // null.
        return DB.query(DBRoute.base, sql, new Object[]{envId, key}, rs -> {
            if (rs.next()) {
                return new EnvConfig(rs.getLong("id"), rs.getString("number"), rs.getString("value"));
            } else {
                return EnvConfig.getEmpty();
            }
        });
    }

    /**
     * Reads shared defaults by number with no environment filter, also capturing the encryption
     * flag and parent id that the environment query does not select.
     */
    public Map<String, EnvConfig> getCommonConfig(String[] keys) {
        String sql = "SELECT FID, FNUMBER, FVALUE, FPARENT,FISENCRYPT FROM T_MC_COMMONCONF WHERE FNUMBER IN (" + join(keys) + ");";
        Map<String, EnvConfig> res = Arrays.stream(keys).collect(Collectors.toMap(k -> k, k -> EnvConfig.getEmpty()));
        // Keys are copied into an Object[] because the query takes an Object array of bind values,
        // one per IN placeholder.
        return DB.query(DBRoute.base, sql, Arrays.copyOf(keys, keys.length, Object[].class), rs -> {
            while (rs.next()) {
                EnvConfig config = new EnvConfig(rs.getLong("FID"), rs.getString("FNUMBER"), rs.getString("FVALUE"));
                config.setEncrypted(rs.getBoolean("FISENCRYPT"));
                config.setPid(rs.getString("FPARENT"));
                res.put(rs.getString("FNUMBER"), config);
            }

            return res;
        });
    }

    // 为每个参数生成一个 SQL 占位符
    private String join(String[] keys) {
        // Three keys yield "?,?,?", so the placeholder count always equals keys.length.
        return Arrays.stream(keys).map(k -> "?").collect(Collectors.joining(","));
    }

    /**
     * Builds the Redis session connection string, preferring a Redis server record linked to the
     * environment and otherwise assembling it from configuration parameters.
     */
    private class RedisSessionSupplier implements Supplier<String> {

        public static final String REDIS_SESSION = "redis.serversForSession";
        public static final String REDIS_SESSION_IP_PORT = "redis.serversForSession.ip_port";
        public static final String REDIS_SESSION_MODE = "redis.serversForSession.mode";
        public static final String REDIS_MODE = "redis.mode";

        /**
         * The same four numbers are queried from both the environment table and the common table.
         */
        public final String[] REDIS_SESSION_KEYS = new String[]{
                REDIS_SESSION,
                REDIS_SESSION_IP_PORT,
                REDIS_SESSION_MODE,
                REDIS_MODE
        };

        @Override
        public String get() {
            // A zero id, returned when the environment row is missing or its column is SQL NULL,
            // selects the parameter path.
            long sessionId = getRedisSessionId();
            // The unqualified getConnection here resolves to this class's getConnection(long),
            // because the inner declaration hides the outer generic one.
            return sessionId == 0 ? getConnectionFromParams() : getConnection(sessionId);
        }

        public String getConnectionFromParams() {
            Map<String, EnvConfig> configs = getConfigs(REDIS_SESSION_KEYS);
            EnvConfig session = configs.get(REDIS_SESSION);
            // 如果session客户会专门设置一份，就不用redis.mode了
            if (StringUtils.isNotEmpty(session.getValue())) {
                return session.getValue();
            }

            // Common values are fetched only when the environment has no full session string of
            // its own.
            Map<String, EnvConfig> commonConfig = getCommonConfig(REDIS_SESSION_KEYS);
            EnvConfig commonSession = commonConfig.get(REDIS_SESSION);
            EnvConfig urlConfig = configs.get(REDIS_SESSION_IP_PORT);
            EnvConfig commonUrlConfig = commonConfig.get(REDIS_SESSION_IP_PORT);

            String mode = getRedisSessionMode(commonConfig, configs);

            // The environment's ip_port wins when non-empty; otherwise the common ip_port is used,
            // even if that is also empty.
            String url = StringUtils.isEmpty(urlConfig.getValue()) ? commonUrlConfig.getValue() : urlConfig.getValue();
            // Only the common session value is treated as a template; an environment-level session
            // string is returned unchanged above.
            return translate(commonSession.getValue(), url, mode);
        }

        public String getConnection(long id) {
            // Delegates to RedisService and RedisConnectionComposer to turn the linked Redis
            // record into a connection string.
            return RedisConnectionComposer.getConnection(RedisService.queryOne(id));
        }

        public long getRedisSessionId() {
            String sql = "select fredissession from t_mc_environment where fid = ?;";

            return DB.query(DBRoute.base, sql, new Object[]{envId}, rs -> {
                if (rs.next()) {
                    return rs.getLong("fredissession");
                } else {
                    return 0L;
                }
            });
        }

        /**
         * Precedence, highest first: environment session mode, environment redis.mode, common
         * session mode, common redis.mode, then the literal "redis". E.g. with only the common
         * redis.mode set to "cluster", the result is "cluster".
         */
        private String getRedisSessionMode(Map<String, EnvConfig> commonConfig, Map<String, EnvConfig> configs) {
            final EnvConfig sessionModeConfig = configs.get(REDIS_SESSION_MODE);
            final EnvConfig modeConfig = configs.get(REDIS_MODE);

            final EnvConfig commonSessionModeConfig = commonConfig.get(REDIS_SESSION_MODE);
            final EnvConfig commonModeConfig = commonConfig.get(REDIS_MODE);

            if (StringUtils.isNotEmpty(sessionModeConfig.getValue())) {
                return sessionModeConfig.getValue();
            } else if (StringUtils.isNotEmpty(modeConfig.getValue())) {
                return modeConfig.getValue();
            } else if (StringUtils.isNotEmpty(commonSessionModeConfig.getValue())) {
                return commonSessionModeConfig.getValue();
            } else if (StringUtils.isNotEmpty(commonModeConfig.getValue())) {
                return commonModeConfig.getValue();
            } else {
                return "redis";
            }
        }

        /**
         * An empty template gives the empty string, so no connection string is built without a
         * common session template.
         */
        private String translate(String session, String url, String mode) {
            if (StringUtils.isEmpty(session)) {
                return StringUtils.getEmpty();
            }

            // The check is a plain substring test on the key text. A template containing
            // {{redis.serversForSession.mode}} gets that placeholder filled; any other template
            // gets {{redis.mode}} filled. ip_port is replaced in both cases, e.g.
            // "{{redis.serversForSession.ip_port}}?m={{redis.mode}}" with url "host:6379" and mode
            // "redis" becomes "host:6379?m=redis".
            if (session.contains(REDIS_SESSION_MODE)) {
                return session.replace("{{redis.serversForSession.ip_port}}", url).replace("{{redis.serversForSession.mode}}", mode);
            } else {
                return session.replace("{{redis.serversForSession.ip_port}}", url).replace("{{redis.mode}}", mode);
            }
        }

    }

    /**
     * Builds the message-queue settings either from one properties-format string stored under
     * mq.server or from six separate mq.server.* parameters.
     */
    private class MQConnectionSupplier implements Supplier<MQConfig> {
        public static final String MQ_SERVER = "mq.server";

        /**
         * Keys inside the properties-format mq.server value, read by translate(Properties).
         */
        public static final String MS_TYPE = "type";
        public static final String MS_HOST = "host";
        public static final String MS_PORT = "port";
        public static final String MS_USER = "user";
        public static final String MS_PASSWORD = "password";
        public static final String MS_VHOST = "vhost";

        /**
         * Parameter numbers used when the settings are stored one per row.
         */
        public static final String MQ_SERVER_TYPE = "mq.server.type";
        public static final String MQ_SERVER_VHOST = "mq.server.vhost";
        public static final String MQ_SERVER_IP = "mq.server.ip";
        public static final String MQ_SERVER_PORT = "mq.server.port";
        public static final String MQ_SERVER_USER = "mq.server.user";
        public static final String MQ_SERVER_PSD = "mq.server.password";

        public final String[] MQ_SERVER_KEYS = new String[]{
                MQ_SERVER_TYPE, MQ_SERVER_VHOST, MQ_SERVER_IP, MQ_SERVER_PORT, MQ_SERVER_USER, MQ_SERVER_PSD
        };


        @Override
        public MQConfig get() {
            // 如果客户单独配置了属性格式的整体参数，就使用这个参数
            EnvConfig config = getConfig(MQ_SERVER);
            // A non-empty mq.server value takes over completely, and the separate parameters are
            // then not queried.
            if (StringUtils.isNotEmpty(config.getValue())) {
                Properties prop = new Properties();
                try {
                    // Parsed by java.util.Properties rules, so lines such as "port=5672" become
                    // entries; a read failure is logged and yields the shared empty MQConfig.
                    prop.load(new StringReader(config.getValue()));
                    return translate(prop);
                } catch (IOException e) {
                    logger.error("load mq config error.", e);
                    return MQConfig.getEmpty();
                }
            }
            // 如果客户是配置每个参数，就用这个
            Map<String, EnvConfig> configs = getConfigs(MQ_SERVER_KEYS);
            // Each missing parameter maps to an empty config whose null value merge treats as
            // absent.
            return merge(new MQConfig(), configs);
        }

        /**
         * Fills the given config from parameter values. Type keeps its default unless set, and
         * port falls back to 15672 when absent. A non-numeric port makes Integer.parseInt throw
         * NumberFormatException out of get().
         */
        private MQConfig merge(MQConfig mqConfig, Map<String, EnvConfig> configs) {
            String type = get(configs, MQ_SERVER_TYPE);
            if (type != null) {
                mqConfig.setType(type);
            }
            mqConfig.setVhost(get(configs, MQ_SERVER_VHOST));
            mqConfig.setIp(get(configs, MQ_SERVER_IP));
            String portVal = get(configs, MQ_SERVER_PORT);
            int port = portVal == null ? 15672 : Integer.parseInt(portVal);
            mqConfig.setPort(port);
            mqConfig.setUser(get(configs, MQ_SERVER_USER));
            String psd = get(configs, MQ_SERVER_PSD);
            // Decoded only when Encrypters reports the value as encrypted, so plain-text passwords
            // pass through unchanged.
            if (psd != null && Encrypters.isEncrypted(psd)) {
                psd = Encrypters.decode(psd);
            }
            mqConfig.setPsd(psd);

            return mqConfig;
        }

        /**
         * Returns null both for a missing key and for a present key with a null value, so callers
         * need a single null check.
         */
        private String get(Map<String, EnvConfig> configs, String key) {
            EnvConfig envConfig = configs.get(key);
            if (envConfig != null && envConfig.getValue() != null) {
                return envConfig.getValue();
            }
            return null;
        }

        /**
         * Follows the same field rules as merge but reads the properties keys; absent keys leave
         * host, user and vhost null.
         */
        private MQConfig translate(Properties prop) {
            MQConfig mqConfig = new MQConfig();
            String type = prop.getProperty(MS_TYPE);
            if (type != null) {
                mqConfig.setType(type);
            }
            mqConfig.setIp(prop.getProperty(MS_HOST));
            String portVal = prop.getProperty(MS_PORT);
            mqConfig.setPort(portVal == null ? 15672 : Integer.parseInt(portVal));
            mqConfig.setUser(prop.getProperty(MS_USER));
            String psd = prop.getProperty(MS_PASSWORD);
            if (psd != null && Encrypters.isEncrypted(psd)) {
                psd = Encrypters.decode(psd);
            }
            mqConfig.setPsd(psd);
            mqConfig.setVhost(prop.getProperty(MS_VHOST));
            return mqConfig;
        }
    }

    /**
     * Connection settings handed to callers; type defaults to rabbitmq and port stays 0 until set.
     */
    public static class MQConfig {
        public static final String RABBIT_MQ = "rabbitmq";

        /**
         * One shared instance is returned on every parse failure, so callers receive the same
         * object each time.
         */
        private static MQConfig EMPTY = new MQConfig();

        public static MQConfig getEmpty() {
            return EMPTY;
        }

        private String type = RABBIT_MQ;
        private String user;
        private String ip;
        private int port;
        private String vhost;
        private String psd;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public String getVhost() {
            return vhost;
        }

        public void setVhost(String vhost) {
            this.vhost = vhost;
        }

        public String getPsd() {
            return psd;
        }

        public void setPsd(String psd) {
            this.psd = psd;
        }
    }

    /**
     * One configuration row holding the property id, its number as key and its value; common-table
     * rows also carry the parent id and encryption flag.
     */
    static class EnvConfig {
        private long id;
        private String key;
        private String value;
        private String pid;
        private boolean isEncrypted;

        /**
         * Shared placeholder with id 0 and a null key and value, used for every missing key across
         * all lookups.
         */
        private static EnvConfig EMPTY = new EnvConfig();

        public static EnvConfig getEmpty() {
            return EMPTY;
        }

        /**
         * Private, so EMPTY is the only instance created without arguments.
         */
        private EnvConfig() {
        }

        public EnvConfig(long id, String key, String value) {
            this.id = id;
            this.key = key;
            this.value = value;
        }

        public void setPid(String pid) {
            this.pid = pid;
        }

        public String getPid() {
            return pid;
        }

        public boolean isEncrypted() {
            return isEncrypted;
        }

        public void setEncrypted(boolean encrypted) {
            isEncrypted = encrypted;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        public long getId() {
            return id;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
