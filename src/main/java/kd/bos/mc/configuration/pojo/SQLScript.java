/*
 * Immutable description of one SQL script file: its name, type, target data center, relative path,
 * and the separator used to split it into statements.
 */
package kd.bos.mc.configuration.pojo;

import kd.bos.util.StringUtils;

public class SQLScript {
    // 源脚本名称
    private final String name;
    // 脚本类型
    private final String sqlType;
    // 切割脚本的分隔符，为空时默认使用英文分号
    private final String separator;
    // 需要执行的数据中心
    private final String dbKey;
    // 对应的脚本文件相对路径
    private final String filePath;

    public SQLScript(String name, String sqlType, String separator, String dbKey, String filePath) {
        this.name = name;
        this.sqlType = sqlType;
        // An empty separator becomes a semicolon, so getSeparator never hands back an empty value;
        // for example "" yields ";" while "GO" is kept as given.
        this.separator = StringUtils.isEmpty(separator) ? ";" : separator;
        this.dbKey = dbKey;
        this.filePath = filePath;
    }

    public String getName() {
        return name;
    }

    public String getSqlType() {
        return sqlType;
    }

    public String getSeparator() {
        return separator;
    }

    public String getDbKey() {
        return dbKey;
    }

    public String getFilePath() {
        return filePath;
    }
}
