/*
 * Database key with an id, a name and a number.
 */
package kd.bos.mc.mode;

import java.util.Objects;

/**
 * 分库标识（数据库模板中的库标识）
 */
public class DbKey {

    private Long id;
    private String name;
    private String number;

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Equality uses only id and number, so keys that differ only in name are equal; for example,
     * id 1 with number sys and names A and B.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DbKey dbKey = (DbKey) o;
        return Objects.equals(id, dbKey.id) && Objects.equals(number, dbKey.number);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields as equals, so equal keys land in the same hash bucket; null
        // fields are allowed.
        return Objects.hash(id, number);
    }
}
