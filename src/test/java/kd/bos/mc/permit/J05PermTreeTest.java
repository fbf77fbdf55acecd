/*
 * PermTreeUtil keeps a chosen-permission TreeView and a list of node ids in PageCache in step with
 * each other. The tree has one fixed root with cluster and tenant group nodes below it, and
 * operation nodes named group#op below those. The cache lists the group and operation ids but
 * never the root.
 */
package kd.bos.mc.permit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mc.permit.type.PermType;
import kd.bos.mvc.cache.PageCache;

import org.junit.jupiter.api.Test;

/** 权限树：已分配树与页面缓存随添加、移除权限而变。 */
class J05PermTreeTest {

    private static final String CLUSTER = PermTreeUtil.CLUSTER_NODE_ID;
    private static final String TENANT = PermTreeUtil.TENANT_NODE_ID;

    @Test
    void addedAndRemovedPermissionsMoveBetweenTreeAndCache() {
        // A page id made unique by nanoTime gives each test an empty cache.
        PageCache pageCache = new PageCache("j05page" + System.nanoTime());
        TreeView chosen = new TreeView("chosentree");
        PermTreeUtil util = new PermTreeUtil("j05user", pageCache, chosen);

        // Initialising with two codes builds the root, both groups and both operations in tree
        // order, and the cache holds everything except the root.
        util.initCurrPermNodes(List.of("cluster#view", "tenant#view"));
        assertEquals(List.of(PermTreeUtil.CURR_ROOT_NODE_ID, CLUSTER, "cluster#view", TENANT, "tenant#view"),
                List.copyOf(chosen.getNodes().keySet()));
        assertEquals(List.of(CLUSTER, "cluster#view", TENANT, "tenant#view"), util.getCacheNodeIds());

        // 左树勾选的节点加入已分配树
        util.addPerm(List.of(node("cluster#deploy", CLUSTER, "发布"), node("tenant#view", TENANT, "查看")));
        assertEquals(CLUSTER, chosen.getNodes().get("cluster#deploy").getParentid());
        assertTrue(chosen.getUnchecked().contains("cluster#deploy"));
        // tenant#view is already present and is not added twice, and the new cluster#deploy is
        // appended at the end and left unchecked.
        assertEquals(List.of(CLUSTER, "cluster#view", TENANT, "tenant#view", "cluster#deploy"), util.getCacheNodeIds());

        // The root and cluster#view are both selected. removePerm drops only cluster#view, keeping
        // the root in the tree and the CLUSTER group in the cache.
        chosen.getTreeState().getSelectedNodeId().addAll(List.of(PermTreeUtil.CURR_ROOT_NODE_ID, "cluster#view"));
        util.removePerm();
        assertEquals(List.of(CLUSTER, TENANT, "tenant#view", "cluster#deploy"), util.getCacheNodeIds());
        assertTrue(chosen.getNodes().containsKey(PermTreeUtil.CURR_ROOT_NODE_ID));

        // removeTenantTreeNode removes the TENANT group together with everything under it from
        // both the tree and the cache.
        util.removeTenantTreeNode();
        assertEquals(List.of(CLUSTER, "cluster#deploy"), util.getCacheNodeIds());
        assertEquals(List.of(PermTreeUtil.CURR_ROOT_NODE_ID, CLUSTER, "cluster#deploy"), List.copyOf(chosen.getNodes().keySet()));

        // Afterwards only the root node remains in the tree, and the cache is empty.
        util.removeAllChosenNodes();
        assertTrue(util.getCacheNodeIds().isEmpty());
        assertEquals(List.of(PermTreeUtil.CURR_ROOT_NODE_ID), List.copyOf(chosen.getNodes().keySet()));
    }

    @Test
    void firstPermissionOfAGroupBringsItsGroupNode() {
        TreeView chosen = new TreeView("chosentree");
        PermTreeUtil util = new PermTreeUtil("j05user", new PageCache("j05page" + System.nanoTime()), chosen);
        util.initCurrPermNodes(List.of());
        assertEquals(List.of(), util.getCacheNodeIds());

        // The missing TENANT group is added under the root and opened, but the cache records only
        // the operation. This differs from initCurrPermNodes, which also lists group ids.
        util.addPerm(List.of(node("tenant#delete", TENANT, "删除")));
        TreeNode group = chosen.getNodes().get(TENANT);
        assertEquals(PermTreeUtil.CURR_ROOT_NODE_ID, group.getParentid());
        assertTrue(group.isIsOpened());
        assertEquals(List.of("tenant#delete"), util.getCacheNodeIds());
    }

    @Test
    void permTypeTreeAndDescriptions() {
        TreeNode root = PermType.getTreeNodes();
        // The root has two group children with 6 and 3 operation nodes in that order.
        assertEquals(List.of(6, 3), List.of(root.getChildren().get(0).getChildren().size(), root.getChildren().get(1).getChildren().size()));
        assertEquals("发布", PermType.getDescFromCode("cluster#deploy"));
        // An unknown code gives the description ERROR and maps to PermType.ERROR instead of
        // failing.
        assertEquals(List.of("删除", "ERROR"), PermType.getDescFromCode(List.of("tenant#delete", "nosuch#op")));
        assertEquals(PermType.ERROR, PermType.fromCode("nosuch#op"));
    }

    /**
     * Builds the id, parentid and text map that addPerm reads for each checked node.
     */
    private static Map<String, Object> node(String id, String parentId, String text) {
        return Map.of("id", id, "parentid", parentId, "text", text);
    }
}
