/*
 * Serializable description of one data-center database: the owning data center and database ids,
 * instance, schema and name, plus flags and lists. DbSourceService searches the ids list for a
 * database key such as sys or wfs, and an entry whose ids is null is skipped there.
 */
package kd.bos.mc.mode;

import java.io.Serializable;
import java.util.List;

/**
 * 数据中心分库信息
 */
public class DataBase implements Serializable {

    /**
     * Fixed so serialized instances stay readable across builds as long as the fields remain
     * compatible.
     */
    private static final long serialVersionUID = -6204375185907412861L;

    private Long dcId;
    private Long dbId;
    private String dbinstance;
    private String dbschema;
    private String dbName;
    private String loadfactor;
    private String defaultproperties;
    /**
     * Database keys this entry serves. DbSourceService picks the first entry in a list whose ids
     * contains the requested key, so list order decides when two entries share a key.
     */
    private List<String> ids;
    /**
     * Lists are stored as given, not copied, so later changes by the caller show through here.
     */
    private List<Long> splitList;
    /**
     * The primitive flags default to false until set.
     */
    private boolean readOnly;
    private boolean blueGreen;
    private boolean archiveDb;

    public Long getDcId() {
        return dcId;
    }

    public void setDcId(Long dcId) {
        this.dcId = dcId;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long dbId) {
        this.dbId = dbId;
    }

    public String getDbinstance() {
        return dbinstance;
    }

    public void setDbinstance(String dbinstance) {
        this.dbinstance = dbinstance;
    }

    public String getDbschema() {
        return dbschema;
    }

    public void setDbschema(String dbschema) {
        this.dbschema = dbschema;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getLoadfactor() {
        return loadfactor;
    }

    public void setLoadfactor(String loadfactor) {
        this.loadfactor = loadfactor;
    }

    public String getDefaultproperties() {
        return defaultproperties;
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public List<Long> getSplitList() {
        return splitList;
    }

    public void setSplitList(List<Long> splitList) {
        this.splitList = splitList;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isBlueGreen() {
        return blueGreen;
    }

    public void setBlueGreen(boolean blueGreen) {
        this.blueGreen = blueGreen;
    }

    public boolean isArchiveDb() {
        return archiveDb;
    }

    public void setArchiveDb(boolean archiveDb) {
        this.archiveDb = archiveDb;
    }
}
