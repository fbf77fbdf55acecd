/*
 * Looks up license groups in mc_licensegroup by number or id, creates ISV groups, and fills group
 * names on license detail rows or ModuleLicenseInfo objects. Both setName variants use two passes.
 * The first collects each detail's name, keyed by group number when the group id is 0 and by id
 * otherwise. setNameByNumber and setNameById then overwrite those names with non-empty names from
 * lic_group, and the second pass writes the results back. hasIsvCode only inspects a module's
 * sub-module maps.
 */
package kd.bos.mc.service;

import com.kd.tenant.license.ModuleLicenseInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.entity.LicenseGroupEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class LicenseGroupService {

    /**
     * Loads all fields; save4IsvLicense uses a null result to decide to create a new group.
     */
    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("mc_licensegroup",
                EntityUtils.getAllFieldStr(LicenseGroupEntity.class),
                new QFilter[] { new QFilter("number", "=", number)});

    }

    /**
     * Returns 0 when no group has this number, so callers can treat 0 as not found.
     */
    public static long getIdByNumber(String number) {
        DynamicObject group = QueryServiceHelper.queryOne("mc_licensegroup",
                "id",
                new QFilter[] { new QFilter("number", "=", number)});
        if(Objects.isNull(group)) {
            return 0L;
        }
        return group.getLong("id");

    }

    /**
     * Returns an empty string when no group has this id.
     */
    public static String getName(long id) {
        DynamicObject group = QueryServiceHelper.queryOne("mc_licensegroup",
                "name",
                new QFilter[] { new QFilter("id", "=", id)});
        if(Objects.isNull(group)) {
            return StringUtils.getEmpty();
        }
        return group.getString("name");
    }

    /**
     * Returns an empty string when no group has this number.
     */
    public static String getName(String number) {
        DynamicObject group = QueryServiceHelper.queryOne("mc_licensegroup",
                "name",
                new QFilter[] { new QFilter("number", "=", number)});
        if(Objects.isNull(group)) {
            return StringUtils.getEmpty();
        }
        return group.getString("name");
    }

    /**
     * Maps found ids to their numbers; numbers with no group are simply absent. The map is sized
     * to the input count.
     */
    public static Map<Long, String> getIdNumberMap(List<String> numbers) {
        DynamicObjectCollection groups = QueryServiceHelper.query("mc_licensegroup",
                "id,number",
                new QFilter[] { new QFilter("number", "in", numbers)});
        Map<Long, String> rs = new HashMap<>(numbers.size());
        for (DynamicObject group : groups) {
            rs.put(group.getLong("id"), group.getString("number"));
        }
        return rs;
    }

    /**
     * 收集使用到的分组信息，按分组ID（group属性）和分组编码（groupnumber属性）统一查询分组名称并回填
     * @param details 明细信息
     */
    public static void setName(DynamicObjectCollection details) {
        if (details.isEmpty()) {
            return ;
        }

        // Both maps start with each detail's own name, groupname or else groupinfoname. The
        // lookups below replace it only when lic_group has a non-empty name, so the detail's own
        // name survives otherwise. With duplicate keys, the last detail's name is the one kept
        // before lookup.
        Map<String, String> groupsByNumber = new HashMap<>();
        Map<Long, String> groupsById = new HashMap<>();
        for (DynamicObject detail : details) {
            // 优先使用groupname，为空时取groupinfoname
            String name = detail.getString("groupname");
            if (StringUtils.isEmpty(name)) {
                name = detail.getString("groupinfoname");
            }
            long groupId = detail.getLong("group");
            if (0L == groupId) {
                groupsByNumber.put(detail.getString("groupnumber"), name);
            } else {
                groupsById.put(groupId, name);
            }
        }
        setNameByNumber(groupsByNumber);
        setNameById(groupsById);

        // Second pass writes the resolved name back into groupname, choosing the map by the same
        // group-id rule as the first pass.
        for (DynamicObject detail : details) {
            long groupId = detail.getLong("group");
            String name;
            if (0L == groupId) {
                name = groupsByNumber.get(detail.getString("groupnumber"));
            } else {
                name = groupsById.get(groupId);
            }
            detail.set("groupname", name);
        }
    }

    public static void setName(List details) {
        // Acts only when the first element is a ModuleLicenseInfo, and then casts every element,
        // so it assumes a homogeneous list. Here the module name serves as the group number for
        // details whose group id is 0.
        if(details.isEmpty() || !(details.get(0) instanceof ModuleLicenseInfo)) {
            return ;
        }

        Map<String, String> groupsByNumber = new HashMap<>();
        Map<Long, String> groupsById = new HashMap<>();
        for (Object o : details) {
            ModuleLicenseInfo detail = (ModuleLicenseInfo) o;

            String name = detail.getGroupName();
            long groupId = detail.getGroupId();
            if (0L == groupId) {
                groupsByNumber.put(detail.getModuleName(), name);
            } else {
                groupsById.put(groupId, name);
            }
        }
        setNameByNumber(groupsByNumber);
        setNameById(groupsById);

        for (Object o : details) {
            ModuleLicenseInfo detail = (ModuleLicenseInfo) o;
            long groupId = detail.getGroupId();
            String name;
            if (0L == groupId) {
                name = groupsByNumber.get(detail.getModuleName());
            } else {
                name = groupsById.get(groupId);
            }

            // Unlike the collection variant, an empty result falls back to an mc_licensegroup
            // query for each such detail: by module name when the group id is 0, else by id.
            if(StringUtils.isEmpty(name)) {
                name = 0L == groupId ? getName(detail.getModuleName()) : getName(groupId);
            }
            detail.setGroupName(name);
        }
    }

    /**
     * Reads every lic_group row without a filter. It replaces the value only for ids already in
     * the map and only with a non-empty name, and never adds keys; the cost follows the size of
     * lic_group, not of the map.
     */
    private static void setNameById(Map<Long, String> groups) {
        if (groups.isEmpty()) {
            return ;
        }

        DynamicObjectCollection list = QueryServiceHelper.query("lic_group", "id,name",
                null);
        for (DynamicObject data : list) {
            String name = data.getString("name");
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            long id = data.getLong("id");
            if (groups.containsKey(id)) {
                groups.put(id, name);
            }
        }
    }

    /**
     * Same scan as setNameById, matched by lic_group number instead of id.
     */
    private static void setNameByNumber(Map<String, String> groups) {
        if (groups.isEmpty()) {
            return ;
        }

        DynamicObjectCollection list = QueryServiceHelper.query("lic_group",
                "id,name,number", null);
        for (DynamicObject data : list) {
            String name = data.getString("name");
            if (StringUtils.isEmpty(name)) {
                continue;
            }
            String number = data.getString("number");
            if (groups.containsKey(number)) {
                groups.put(number, name);
            }
        }
    }

    public static DynamicObject save4IsvLicense(ModuleLicenseInfo info) {
        // The module name is the group number. A missing group is created with type 1 and a false
        // status from CommonUtils. Save runs in both cases, so an existing group is saved
        // unchanged, and the saved object is returned.
        String groupNumber = info.getModuleName();
        DynamicObject group = getByNumber(groupNumber);
        if (Objects.isNull(group)) {
            group = BusinessDataServiceHelper.newDynamicObject("mc_licensegroup");
            group.set("number", groupNumber);
            group.set("name", info.getGroupName());
            group.set("type", 1);
            group.set("status", CommonUtils.getBooleanValue(false));
        }
        SaveServiceHelper.save(new DynamicObject[]{ group });
        return group;
    }

    /**
     * 判断授权信息的子模块中是否包含ISV CODE
     */
    public static boolean hasIsvCode(ModuleLicenseInfo info) {
        // Returns false for null sub-modules. Entries that are not maps, or that lack a non-empty
        // isvCode, are ignored, and the result is true as soon as any entry carries one; the set
        // only removes duplicates.
        List subModules = info.getSubModules();
        if(Objects.isNull(subModules)) {
            return false;
        }
        // 记录多个ISV CODE信息
        Set<String> isvCodes = new HashSet<>(subModules.size());
        for (Object o : subModules) {
            if(!(o instanceof Map)) {
                continue;
            }
            Map<String, Object> module = (Map<String, Object>)o;
            if(Objects.isNull(module.get("isvCode"))) {
                continue;
            }
            String isvCode = module.get("isvCode").toString();
            if (StringUtils.isNotEmpty(isvCode)) {
                isvCodes.add(isvCode);
            }
        }
        return !isvCodes.isEmpty();
    }
}
