/*
 * Exercises CommonConfService and ConfCompareService against the stored config tree and diff
 * tables. The first test imports leaves by slash-separated parent paths and checks that the
 * missing intermediate nodes are created and linked, that the lookups and the deploy listing read
 * them back, and that deleting a subtree removes its descendants. The second test adds nodes level
 * by level with saveKmsConfig, where a repeat save updates existing children. The third stores
 * per-file diffs in two shapes: flat maps, and per-environment pairs that are merged into one row.
 * All tests share the TAG prefix so their rows stay apart from other data.
 */
package kd.bos.mc.service;

import static kd.bos.mc.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.TestData;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class J18CommonConfigTest {

    /**
     * One nanoTime-based prefix per class keeps node numbers and file names unique across runs.
     */
    private static final String TAG = "j18" + System.nanoTime();

    /**
     * Builds one import row; "path" repeats "parent", the display name repeats the number, and
     * isencrypt is passed through as the string flag "0" or "1".
     */
    private static Map<String, String> conf(String parent, String number, String value, String encrypt) {
        Map<String, String> map = new HashMap<>();
        map.put("parent", parent);
        map.put("path", parent);
        map.put("number", number);
        map.put("name", number);
        map.put("value", value);
        map.put("inheritnature", "1");
        map.put("isencrypt", encrypt);
        return map;
    }

    @Test
    void treeImportedFromPathsIsReadBackForDeploy() {
        String props = TAG + ".properties";
        // Only leaves are listed; the nodes TAG and TAG.properties exist only as segments of the
        // parent paths, and save must create them.
        CommonConfService.save(Arrays.asList(
                conf("/root/" + TAG + "/" + props, TAG + ".a", "1", "0"),
                conf("/root/" + TAG + "/" + props, TAG + ".b", "2", "1"),
                conf("/root/" + TAG, TAG + ".c", "3", "0")));

        // Nodes are fetched by number, so the checks below depend on TAG-based numbers being
        // unique.
        DynamicObject top = CommonConfService.getByNumber(TAG);
        DynamicObject node = CommonConfService.getByNumber(props);
        DynamicObject leaf = CommonConfService.getByNumber(TAG + ".a");
        assertEquals("root_id", top.getString("parent"));
        assertEquals(top.getString("id"), node.getString("parent"));
        assertEquals(node.getString("id"), leaf.getString("parent"));
        assertTrue(leaf.getBoolean("isleaf"));
        // The chain is root_id -> TAG -> TAG.properties -> TAG.a, so the leaf sits at level 3.
        assertEquals(3, CommonConfService.getLevel(leaf.getString("id")));
        assertEquals("2", CommonConfService.getValueByNumber(TAG + ".b"));
        // A number with no row returns the caller's default instead of null.
        assertEquals("dft", CommonConfService.getValueByNumber(TAG + ".none", "dft"));
        assertEquals(2, CommonConfService.getLeaves(node.getString("id")).size());
        // TAG has two direct children, the TAG.properties node and leaf TAG.c; the two leaves
        // under TAG.properties are not counted here.
        assertEquals(2, CommonConfService.getValuesByParentNumber(TAG).size());

        Map<String, DynamicObject> deploy = new HashMap<>();
        // Deploy rows are re-keyed by number so one leaf can be checked without relying on row
        // order.
        for (DynamicObject row : CommonConfService.get4Deploy()) {
            deploy.put(row.getString("number"), row);
        }
        assertEquals(node.getString("id"), deploy.get(TAG + ".b").getString("parent"));
        // TAG.b was imported with isencrypt "1", yet the deploy row still carries "2".
        assertEquals("2", deploy.get(TAG + ".b").getString("value"));

        // Deleting the top node also removes the intermediate node and its leaves.
        CommonConfService.deleteNode(top.getLong("id"));
        assertNull(CommonConfService.getByNumber(TAG + ".a"));
        assertNull(CommonConfService.getByNumber(props));
    }

    @Test
    void deployNodePathsAreTheTwoLevelsBelowTheConfigRoot() {
        // LinkedHashMap keeps insertion order, and later x.properties is expected as the first
        // child.
        Map<String, Object> first = new LinkedHashMap<>();
        first.put(TAG + "-app", "");
        // The first call adds the app node directly under the config root; its id is then looked
        // up by parent id and number.
        CommonConfService.saveKmsConfig(first, TestData.configRoot().getLong("id"));
        long appId = CommonConfService.getIdByParentAndNumber(String.valueOf(TestData.CONFIG_ROOT_ID), TAG + "-app");
        Map<String, Object> second = new LinkedHashMap<>();
        second.put("x.properties", "");
        CommonConfService.saveKmsConfig(second, appId);

        // A deploy node path joins the two names below the config root with a slash.
        assertTrue(CommonConfService.listDeployNodePaths().contains(TAG + "-app/x.properties"));

        // 已有属性更新值，新属性新增
        second.put("x.properties", "v2");
        second.put("y.properties", "v3");
        // Saving again under the same parent updates x.properties in place and adds only
        // y.properties, which leaves two children rather than three.
        CommonConfService.saveKmsConfig(second, appId);
        assertEquals(2, CommonConfService.getLeaves(String.valueOf(appId)).size());
        assertEquals("v2", CommonConfService.getValuesByParentNumber(TAG + "-app").get(0).getString("value"));
    }

    @Test
    void configDiffsAreKeptPerFileWithMaskedSecretsAndTheirClusters() {
        String file = TAG + "-hash";
        // A modify diff of an encrypted key; both old and new values must come back masked.
        Map<String, Object> diff = new HashMap<>();
        diff.put("compare", "modify");
        diff.put("number", "db.password");
        diff.put("value", "new-secret");
        diff.put("oldvalue", "old-secret");
        diff.put("isencrypt", Boolean.TRUE);
        // A copy of the diff with a new number, no encryption and no oldvalue; its stored oldvalue
        // column is expected to read back as the submitted value.
        Map<String, Object> added = new HashMap<>(diff);
        added.put("number", "db.user");
        added.put("isencrypt", Boolean.FALSE);
        added.remove("oldvalue");
        ConfCompareService.save(file, Arrays.asList(diff, added));

        Map<String, DynamicObject> rows = new HashMap<>();
        ConfCompareService.get4Import(file).forEach(r -> rows.put(r.getString("number"), r));
        assertEquals("******", rows.get("db.password").getString("oldvalue"));
        assertEquals("******", rows.get("db.password").getString("newvalue"));
        assertEquals("new-secret", rows.get("db.user").getString("oldvalue"));

        List<Long> envs = new ArrayList<>();
        Map<Long, String> envNumbers = new HashMap<>();
        Map<Long, List<Pair<String, String>>> compare = new HashMap<>();
        // Two environments get the same diff for redis.timeout; only the environment segment of
        // the path differs.
        for (String number : new String[]{TAG + "e1", TAG + "e2"}) {
            DynamicObject env = save("mc_environment_entity", "number", number);
            Pair<String, String> pair = new Pair<>("/mc/" + number + "/cfg/redis.timeout", "30");
            pair.setConfigNumber("redis.timeout");
            pair.setModifyType("add");
            envs.add(env.getLong("id"));
            envNumbers.put(env.getLong("id"), number);
            compare.put(env.getLong("id"), Arrays.asList(pair));
        }
        String file2 = file + "2";
        // The per-environment overload replaces the environment segment with "root" and merges
        // equal diffs. The two inputs therefore become one row with path "/mc/root/cfg" whose
        // environments collection holds both ids.
        ConfCompareService.save(file2, envs, compare, envNumbers);
        DynamicObjectCollection diffs = ConfCompareService.get4Import(file2);
        assertEquals(1, diffs.size());
        assertEquals("/mc/root/cfg", diffs.get(0).getString("path"));
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle("mc_conf_compare", "id,environments",
                new QFilter[]{new QFilter("file", "=", file2)});
        assertEquals(2, loaded.getDynamicObjectCollection("environments").size());

        // Deleting by file name removes only that file's rows; file2 keeps its single row.
        ConfCompareService.delete(file);
        assertTrue(ConfCompareService.get4Import(file).isEmpty());
        assertEquals(1, ConfCompareService.get4Import(file2).size());
    }
}
