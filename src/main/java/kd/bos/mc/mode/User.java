/*
 * Read-only user view copied from a record's number, name and phone fields.
 */
package kd.bos.mc.mode;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * MC 用户（mc_user）
 */
public class User {

    // 用户名（登录名）
    private String name;
    // 姓名
    private String trueName;
    private String phone;

    /**
     * @param user mc_user 记录，可为空
     */
    public User(DynamicObject user) {
        // A null record leaves all three fields null instead of failing, so each getter may return
        // null.
        if (Objects.nonNull(user)) {
            this.name = user.getString("number");
            this.trueName = user.getString("name");
            this.phone = user.getString("phone");
        }
    }

    public String getName() {
        return name;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getPhone() {
        return phone;
    }
}
