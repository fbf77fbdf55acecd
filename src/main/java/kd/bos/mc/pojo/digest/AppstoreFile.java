/*
 * Serializable digest of one app-store file: name, digest string, last-modified value and size,
 * all set through setters.
 */
package kd.bos.mc.pojo.digest;

import java.io.Serializable;

/**
 * 应用仓库文件摘要
 */
public class AppstoreFile implements Serializable {

    private static final long serialVersionUID = 7386192405562175139L;

    private String name;
    private String digest;
    /**
     * The primitive longs default to 0 until set, so an unset size or time reads as 0 rather than
     * null.
     */
    private long lastModified;
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
