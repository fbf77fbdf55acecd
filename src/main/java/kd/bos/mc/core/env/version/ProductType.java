/*
 * Names the patch package types by short string code and groups them into lists that tell other
 * code which types produce a whole-order patch file, which need their upstream and downstream
 * records checked, which are supported at all, and which hold resources exclusively. Membership is
 * tested against these exact lower-case codes, so a type string is only recognised if it matches
 * one of them character for character. The lists come from Arrays.asList, so they have a fixed
 * size and cannot have codes added or removed.
 */
package kd.bos.mc.core.env.version;

import java.util.Arrays;
import java.util.List;

public class ProductType {
    /**
     * 标准补丁包
     */
    public static final String V = "v";

    /**
     * 补开发包
     */
    public static final String R = "r";

    /**
     * 二开补丁包
     */
    public static final String EME = "eme";

    /**
     * 许可申请包
     */
    public static final String CP = "cp";

    /**
     * 单服务或app的ptc补丁包
     */
    public static final String PTC = "ptc";

    /**
     * 单服务或app的ptcm补丁包
     */
    public static final String PTCM = "ptcm";

    /**
     * 共享目录三方补丁包
     */
    public static final String THIRD = "third";
    /**
     * 多语补丁包
     */
    public static final String LANG = "lang";

    /**
     * 需要生成整单补丁文件的补丁类型
     */
    public static final List<String> SUPPORT_WHOLE_SEP_PATCH_TYPE = Arrays.asList(V, R, EME, LANG);

    /**
     * 需要校验 上下游记录 的 补丁类型
     */
    public static final List<String> NEED_CHECK_BACK_RECORD_TYPE = Arrays.asList(EME, CP, PTC);

    /**
     * 支持的补丁类型
     */
    public static final List<String> SUPPORT_PATCH_TYPE = Arrays.asList(V, R, EME, LANG, CP, THIRD, PTC, PTCM);

    /**
     * 独占资源的补丁类型
     */
    public static final List<String> EXCLUSIVE_PATCH_TYPE = Arrays.asList(CP, PTC, PTCM);
}
