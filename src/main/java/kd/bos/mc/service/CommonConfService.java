/*
 * Reads and writes the tree of common configuration entries in common_conf_entity, where each row
 * has a number, a parent id stored as text, a path and an isleaf flag. Most methods are single
 * queries by number, parent or id. getLeaves4Save and deleteNode walk the tree recursively through
 * the parent field. save(List) turns flat rows with slash-separated parent paths into nested maps
 * keyed by node number. It then saves them top-down in a new transaction, so each group's id
 * becomes the parent of its children. getLevel counts ancestors up to the "root_id" parent, and
 * listDeployNodePaths reads two levels below one given parent id with plain SQL.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.entity.CommonConfEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * @description: 配置中心公共配置
 */
public class CommonConfService {

    /**
     * Reserved keys in each nested map built by setChildren: the node's own row data, the leaf
     * rows under it, and the ordered child numbers; every other key in such a map is a child node
     * number.
     */
    private static final String KEY_NODE_DATA = "node_data";
    private static final String KEY_LEAVES_DATA = "leaves_data";
    private static final String KEY_CHILDREN_NUMBERS = "children_numbers";

    /**
     * Excluding selfId lets a node being edited not match itself, so true means another non-leaf
     * row already has this number and path.
     */
    public static boolean existsNode(long selfId, String number, String path) {
        return QueryServiceHelper.exists("common_conf_entity",
                new QFilter[]{
                        new QFilter("id", QCP.not_equals, selfId),
                        new QFilter("number", QCP.equals, number),
                        new QFilter("path", QCP.equals, path),
                        new QFilter("isleaf", QCP.equals, false)
                });
    }

    public static DynamicObject getByNumber(String number) {
        return BusinessDataServiceHelper.loadSingle("common_conf_entity",
                EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("number",QCP.equals,number)});
    }

    /**
     * 获取公共配置中心列表分组结构的树状数据分组路径前缀
     *
     * @param nodeId 节点ID
     */
    public static String getGroupPathPrefix(String nodeId) {
        // An empty node id falls back to node id 0.
        if (StringUtils.isEmpty(nodeId)) {
            nodeId = "0";
        }
        DynamicObject node = getNode(Long.parseLong(nodeId));
        String parentPath = node.getString("path");
        if (!parentPath.endsWith("/")) {
            parentPath = parentPath + "/";
        }
        // Appends the node's own number, so path "/a/b" with number "c" gives "/a/b/c".
        parentPath = parentPath + node.getString("number");
        // A path starting with "/" splits with an empty first element, so keeping five elements
        // keeps the leading slash plus four levels: "/a/b/c/d/e" splits to ["", a, b, c, d, e] and
        // joins back to "/a/b/c/d"; shorter paths stay whole.
        Object[] prefixes = ArrayUtils.subarray(parentPath.split("/"), 0, 5);
        return Arrays.stream(prefixes).map(String::valueOf).collect(Collectors.joining("/"));
    }

    public static DynamicObject getOtherSame(String number, boolean isLeaf, long selfId, String pathPrefix) {
        DynamicObjectCollection sameConfigs = QueryServiceHelper.query("common_conf_entity",
                "id,parent,path",
                new QFilter[]{
                        new QFilter("number", QCP.equals, number),
                        new QFilter("isleaf", QCP.equals, isLeaf),
                        new QFilter("id", QCP.not_equals, selfId),
                });
        if (sameConfigs.isEmpty()) {
            return null;
        }

        for (DynamicObject cf : sameConfigs) {
            String leafPath = cf.getString("path");
            // Returns the first same-number, same-leaf-flag row under the prefix; the added "/"
            // stops prefix "/a/b" from matching a path "/a/bc".
            if (leafPath.startsWith(pathPrefix + "/")) {
                return cf;
            }
        }
        return null;
    }


    public static DynamicObjectCollection getLeaves(String nodeId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("isleaf", QCP.equals, true));
        // An empty nodeId drops the parent filter, so the leaves of the whole tree are returned.
        if (StringUtils.isNotEmpty(nodeId)) {
            filters.add(new QFilter("parent", QCP.equals, nodeId));
        }
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,name,value,parent,inheritnature,isencrypt,mcuse",
                filters.toArray(new QFilter[0]));
    }

    /**
     * Appends to the caller's list, depth first, every row below nodeId, both leaves and groups,
     * with each group added before its descendants.
     */
    public static void getLeaves4Save(List<DynamicObject> leaves, String nodeId) {
        DynamicObject[] data = BusinessDataServiceHelper.load("common_conf_entity",
                "id,isleaf,path",
                new QFilter[]{new QFilter("parent", QCP.equals, nodeId)});
        for (DynamicObject leaf : data) {
            leaves.add(leaf);
            if (!leaf.getBoolean("isleaf")) {
                long id = leaf.getLong("id");
                // The id goes back in as text because parent is stored as a string.
                getLeaves4Save(leaves, String.valueOf(id));
            }
        }

    }

    public static DynamicObjectCollection get4Import() {
        return QueryServiceHelper.query("common_conf_entity",
                "number,name,inheritnature,value,isleaf,isencrypt,path", null);
    }

    public static DynamicObject[] get4Import(List<String> numbers) {
        return BusinessDataServiceHelper.load("common_conf_entity",
                "number,name,inheritnature,value,isleaf,isencrypt,path",
                new QFilter[]{new QFilter("number", QCP.in, numbers)});
    }

    /**
     * Matches on both number and path, since numbers alone can repeat in different branches; 0 is
     * returned when nothing matches.
     */
    public static long getParentId4Import(String parentNumber, String parentPath) {
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "id",
                new QFilter[]{new QFilter("number", QCP.equals, parentNumber),
                        new QFilter("path", QCP.equals, parentPath)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    public static long getIdByParentAndNumber(String parent, String number) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", QCP.equals, parent));
        // An empty number drops the number filter, so the id of whichever child queryOne returns
        // is used; 0 when the parent has no child.
        if (StringUtils.isNotEmpty(number)) {
            filters.add(new QFilter("number", QCP.equals, number));
        }
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity",
                "id", filters.toArray(new QFilter[0]));
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    public static String getValueByNumber(String number) {
        return getValueByNumber(number, StringUtils.getEmpty());
    }

    public static String getValueByNumber(String number, String defaultValue) {
        // Looks up by number alone across the whole tree; defaultValue covers only a missing row,
        // not a null stored value.
        DynamicObject data = QueryServiceHelper.queryOne("common_conf_entity", "value",
                new QFilter[]{new QFilter("number", QCP.equals, number)});
        if (Objects.isNull(data)) {
            return defaultValue;
        }
        return data.getString("value");
    }

    public static DynamicObjectCollection getValuesByParentNumber(String number) {
        DynamicObject parent = QueryServiceHelper.queryOne("common_conf_entity", "id",
                new QFilter[]{new QFilter("number", QCP.equals, number)});
        // A missing parent number yields an empty collection instead of a query on a null id.
        if (Objects.isNull(parent)) {
            return new DynamicObjectCollection();
        }
        String parentId = parent.getString("id");

        return QueryServiceHelper.query("common_conf_entity", "number,value",
                new QFilter[]{new QFilter("parent", QCP.equals, parentId)});
    }

    public static DynamicObject getNode(long nodeId) {
        return QueryServiceHelper.queryOne("common_conf_entity", "number,parent,path",
                new QFilter[]{new QFilter("id", QCP.equals, nodeId)});
    }

    public static DynamicObject[] get4Update() {
        return BusinessDataServiceHelper.load("common_conf_entity", "id,number,parent,isleaf,path",
                null);
    }

    public static DynamicObjectCollection get4Deploy() {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent,isleaf,path,value",
                null);
    }

    public static DynamicObjectCollection getNodes(Set<Long> nodeIds) {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent",
                new QFilter[]{new QFilter("id", QCP.in, nodeIds)});
    }

    public static DynamicObjectCollection getNodesByNumber(Set<String> numbers) {
        return QueryServiceHelper.query("common_conf_entity",
                "id,number,parent",
                new QFilter[]{
                        new QFilter("number", QCP.in, numbers),
                        new QFilter("isleaf",QCP.in,Boolean.FALSE)
                });
    }

    public static boolean hasChildren(String parent) {
        return QueryServiceHelper.exists("common_conf_entity",
                new QFilter[]{new QFilter("parent", QCP.equals, parent)});
    }


    /**
     * 递归删除节点
     */
    public static void deleteNode(long nodeId) {
        // Deletes the node, then finds rows whose parent is its id and deletes each of those the
        // same way, depth first.
        DeleteServiceHelper.delete("common_conf_entity",
                new QFilter[]{new QFilter("id", QCP.equals, nodeId)});
        DynamicObjectCollection children = QueryServiceHelper.query("common_conf_entity",
                "id",
                new QFilter[]{new QFilter("parent", QCP.equals, String.valueOf(nodeId))});
        if (!children.isEmpty()) {
            for (DynamicObject o : children) {
                deleteNode(o.getLong("id"));
            }
        }
    }

    public static void deleteLeaves(Set<Long> nodeIds) {
        DeleteServiceHelper.delete("common_conf_entity", new QFilter[]{new QFilter("id", QCP.in, nodeIds)});
    }

    /**
     * Upserts leaf values under parentId and changes the given map: each matched key is removed,
     * and whatever remains afterwards becomes a new row.
     */
    public static void saveKmsConfig(Map<String, Object> configs, long parentId) {
        final Date now = new Date();
        DynamicObject[] rs4Update = BusinessDataServiceHelper.load("common_conf_entity",
                EntityUtils.getAllFieldStr(CommonConfEntity.class),
                new QFilter[]{new QFilter("parent", QCP.equals, String.valueOf(parentId))});

        // 修改属性
        for (DynamicObject data : rs4Update) {
            String number = data.getString("number");
            // Only existing rows whose number maps to a non-null value get the new value and
            // modify time; remove takes the value and marks the key as handled in one step.
            if (Objects.nonNull(configs.get(number))) {
                data.set("value", configs.remove(number));
                data.set("modifytime", now);
            }
        }
        SaveServiceHelper.save(rs4Update);
        Set<Map.Entry<String, Object>> entries = configs.entrySet();
        List<DynamicObject> rs4Save = new ArrayList<>(entries.size());
        // 新增属性
        for (Map.Entry<String, Object> entry : entries) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
            data.set("number", entry.getKey());
            data.set("name", entry.getKey());
            data.set("value", entry.getValue());
            data.set("isleaf", true);
            data.set("parent", String.valueOf(parentId));
            data.set("mcuse", "1");
            data.set("inheritnature", 2);
            data.set("createtime", now);
            data.set("modifytime", now);
            data.set("status", "C");
            data.set("enable", "1");
            rs4Save.add(data);
        }
        SaveServiceHelper.save(rs4Save.toArray(new DynamicObject[0]));
    }

    public static int getLevel(String id) {
        // "root_id" is level 1; any other id is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        if ("root_id".equals(id)) {
            return 1;
        }
        String selectedFields = "id,parent";
        Map<Object, DynamicObject> cache = BusinessDataServiceHelper.loadFromCache("common_conf_entity", selectedFields, null);
        return countLevel(cache, Long.parseLong(id));
    }

    /**
     * Walks parent links upward: a row whose parent is "root_id", or an id not in the cache,
     * counts 1, and each further step adds 1, so node C under B under "root_id" gives 2.
     */
    private static int countLevel(Map<Object, DynamicObject> cache, long currId) {
        DynamicObject object = cache.get(currId);
        if (object != null) {
            String pid = object.getString("parent");
            if ("root_id".equals(pid)) {
                return 1;
            }

            return countLevel(cache, Long.parseLong(pid)) + 1;
        }
        return 1;

    }

    /**
     * @param data 要保存的数据, 将会舍去属性路径前面的'root'字符串
     *             <ul>
     *             <li>每个map以number, name, value等为属性, 以及parent为属性路径</li>
     *             </ul>
     */
    public static void save(List<Map<String, String>> data) {
        if (data.isEmpty()) {
            return;
        }
        Map<String, Object> tree = new LinkedHashMap<>();
        for (Map<String, String> d : data) {
            // Strips the first "/root" and an optional slash: parent "/root/a/b" becomes "a/b",
            // which is split to [a, b], so the row becomes a leaf in group b inside group a; a
            // path of just "/root" is skipped.
            String path = d.get("parent").replaceFirst("/root([/]?)", StringUtils.getEmpty());
            if (StringUtils.isEmpty(path)) {
                continue;
            }
            setChildren(tree, path.split("/"), d);
        }
        // Runs in a new transaction that is marked for rollback and rethrown on any exception, so
        // a failing save leaves no rows from this batch.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                save(tree, "root_id");
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 设置某个节点的子节点
     *
     * @param tree    树状数据
     * @param numbers 递归需要设置的节点编码
     * @param data    设置的具体数据
     */
    private static void setChildren(Map<String, Object> tree, Object[] numbers, Map<String, String> data) {
        // Stops once every path element has been consumed.
        if (numbers.length == 0) {
            return;
        }
        String number = (String) numbers[0];
        // 根据编码从当前节点取出子节点, 若无则新建
        Object child = tree.get(number);
        // A group not yet seen is created with default row data, and its number is appended to the
        // ordered child list, so later rows with the same path reuse it and saving keeps
        // first-seen order.
        if (Objects.isNull(child)) {
            child = new HashMap<String, Object>();
            ((Map) child).put(KEY_NODE_DATA, getParentData(number));
            tree.put(number, child);

            // 保存子节点编码, 用于按顺序递归保存子节点
            Object o2 = tree.get(KEY_CHILDREN_NUMBERS);
            if (Objects.isNull(o2)) {
                o2 = new ArrayList<String>();
                tree.put(KEY_CHILDREN_NUMBERS, o2);
            }
            ((List) o2).add(number);
        }

        // At the last path element the row joins that group's leaf list; the recursive call below
        // then gets an empty array and returns at once.
        if (numbers.length == 1) {
            List<Map<String, String>> leaves = (List<Map<String, String>>) ((Map) child).get(KEY_LEAVES_DATA);
            if (Objects.isNull(leaves)) {
                leaves = new ArrayList<>();
                ((Map) child).put(KEY_LEAVES_DATA, leaves);
            }
            leaves.add(data);
        }
        // 剩余的属性路径, 开始递归子节点
        setChildren((Map<String, Object>) child, ArrayUtils.remove(numbers, 0), data);
    }

    /**
     * 构造属性对象, 用于将树状结构数据中的节点属性保存到数据库(使用于当前节点无数据)
     *
     * @param number 节点编码
     */
    private static Map<String, String> getParentData(String number) {
        // Default row for a group built from a path: name equals number, empty value,
        // inheritnature "2", isencrypt "0", and no path, so getSaveConfig writes a null path for
        // such groups.
        Map<String, String> map = new HashMap<>();
        map.put("name", number);
        map.put("number", number);
        map.put("value", StringUtils.getEmpty());
        map.put("inheritnature", "2");
        map.put("isencrypt", "0");
        return map;
    }

    /**
     * 递归遍历树形数据并且保存配置节点
     *
     * @param tree   树状结构数据
     * @param parent 父节点ID
     */
    private static void save(Map<String, Object> tree, String parent) {
        // One timestamp is shared by every row saved in this call.
        long now = System.currentTimeMillis();
        // 父级数据
        Object nodeObj = tree.remove(KEY_NODE_DATA);
        // 叶子节点数据
        Object leafObj = tree.remove(KEY_LEAVES_DATA);

        // Tested after both reserved keys are removed, so an empty map means the node has no child
        // groups.
        boolean last = tree.isEmpty();
        if (Objects.nonNull(nodeObj)) {
            // 保存父级节点
            Map<String, String> data1 = (Map) nodeObj;
            DynamicObject dy = getSaveConfig(data1, parent, false, now);
            SaveServiceHelper.save(new DynamicObject[]{dy});
            // 设置子节点的父ID
            parent = dy.getString("id");
        }

        if (Objects.nonNull(leafObj)) {
            // 保存叶子节点
            List<Map<String, String>> dataList = (List<Map<String, String>>) leafObj;
            List<DynamicObject> data4Save = new ArrayList<>(dataList.size());
            for (Map<String, String> data1 : dataList) {
                data4Save.add(getSaveConfig(data1, parent, true, now));
            }
            SaveServiceHelper.save(data4Save.toArray(new DynamicObject[0]));
        }

        if (last) {
            return;
        }
        // 非叶子节点继续递归
        List<Object> childrenNumbers = (List<Object>) tree.get(KEY_CHILDREN_NUMBERS);
        // Child groups are saved in the order setChildren recorded them.
        for (Object number : childrenNumbers) {
            Object val = tree.get(number.toString());
            Map<String, Object> child = (Map<String, Object>) val;
            save(child, parent);
        }
    }

    /**
     * Copies number, name, value, inheritnature, isencrypt and path from the map as strings, and
     * sets status "C", enable "1" and both times to now.
     */
    public static DynamicObject getSaveConfig(Map<String, String> data, String parent, boolean isLeaf, long now) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("common_conf_entity");
        dy.set("number", data.get("number"));
        dy.set("name", data.get("name"));
        dy.set("value", data.get("value"));
        dy.set("inheritnature", data.get("inheritnature"));
        dy.set("isencrypt", data.get("isencrypt"));
        dy.set("path", data.get("path"));
        dy.set("isleaf", isLeaf);
        dy.set("parent", parent);
        dy.set("status", "C");
        dy.set("createtime", now);
        dy.set("modifytime", now);
        dy.set("enable", "1");
        return dy;
    }

    /**
     * 获取当前配置ID绑定的集群
     *
     * @param id 配置ID
     */
    public static DynamicObject[] getInheritedClusters(long id) {
        // Loads the environment rows that have an entry whose confproperty is this configuration
        // id.
        return BusinessDataServiceHelper.load("mc_environment_entity", "id,number,name", new QFilter[]{new QFilter("entryentity.confproperty", QCP.equals, id)});
    }

    /**
     * Returns "parentNumber/childNumber" for each grandchild of the fixed parent row, so child "x"
     * under first-level node "a" gives "a/x".
     */
    public static List<String> listDeployNodePaths() {
        String queryFirstChild = "SELECT FID, FNUMBER FROM T_MC_COMMONCONF TMC WHERE FPARENT = '606411542828681216';";
        Map<Long, String> firstChild = DB.query(DBRoute.base, queryFirstChild, resultSet -> {
            // First-level numbers are keyed by id so that the parent ids from the second query can
            // be mapped back to them.
            final Map<Long, String> res = new HashMap<>(8);
            while (resultSet.next()) {
                res.put(resultSet.getLong("fid"), resultSet.getString("fnumber"));
            }
            return res;
        });

        // Each id is quoted because the parent column is compared as text.
        String param = firstChild.keySet().stream().map(e -> "'" + e + "'").collect(Collectors.joining(","));

        String querySecondChild = "SELECT FID, FNUMBER, FPARENT FROM T_MC_COMMONCONF TMC WHERE FPARENT IN (" + param + ");";

        return DB.query(DBRoute.base, querySecondChild, resultSet -> {
            final List<String> res = new LinkedList<>();
            while (resultSet.next()) {
                // Reads the text parent id as a long so it matches the first-level map's keys.
                long parent = resultSet.getLong("FPARENT");
                String number = resultSet.getString("FNUMBER");
                String pNumber = firstChild.get(parent);
                res.add(pNumber + "/" + number);
            }
            return res;
        });
    }
}
