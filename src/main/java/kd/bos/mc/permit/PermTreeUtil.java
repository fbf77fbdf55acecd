/*
 * Keeps a "chosen permissions" tree view in step with a JSON list of chosen node ids held in the
 * page cache under a key built from the page user id. initCurrPermNodes builds the tree of already
 * assigned permissions and seeds the cached list when it is still empty. addPerm copies selected
 * source nodes into the view, creating the cluster or tenant group node under the assigned root
 * when it is first needed, then merges their ids into the cache. The remove methods delete nodes
 * from the view and drop the same ids from the cached list.
 */
package kd.bos.mc.permit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.mc.permit.type.PermType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public final class PermTreeUtil {

	private final TreeView chosenTreeView;
	private final IPageCache pageCache;
	private final String pageUserId;
	
	public static final String ROOT_NODE_ID = "permit_root_node#";
	public static final String CLUSTER_NODE_ID = "permit_cluster_node#";
	public static final String TENANT_NODE_ID = "permit_tenant_node#";
	public static final String CURR_ROOT_NODE_ID = "current_root_node#";
	
	/**
	 * Tenant-branch ids: each PermType code starting with "tenant" plus the tenant group id; used
	 * to clear the whole tenant branch at once.
	 */
	private static final List<String> TENANT_NODE_IDS;
	/**
	 * Every PermType code plus both group ids; used to clear everything under the assigned root.
	 */
	private static final List<String> CLUSTER_TENANT_NODE_IDS;
	static {
		List<String> ids = Arrays.stream(PermType.values()).filter(t -> t.getCode().startsWith("tenant")).map(PermType::getCode).collect(Collectors.toList());
		ids.add(TENANT_NODE_ID);
		TENANT_NODE_IDS = ids;
		List<String> clusterTenantNodes = Arrays.stream(PermType.values()).map(PermType::getCode).collect(Collectors.toList());
		clusterTenantNodes.add(TENANT_NODE_ID);
		clusterTenantNodes.add(CLUSTER_NODE_ID);
		CLUSTER_TENANT_NODE_IDS = clusterTenantNodes;
	}
	
	
	public PermTreeUtil(String pageUserId, IPageCache pageCache, TreeView chosenTreeView) {
		this.pageUserId = pageUserId;
		this.pageCache = pageCache;
		this.chosenTreeView = chosenTreeView;
	}
	
	/**
	 * Root of the source tree; its empty parent id makes it top level, and the cluster and tenant
	 * groups hang under it.
	 */
	public static TreeNode createRootNode() {
		return new TreeNode(StringUtils.EMPTY, ROOT_NODE_ID, ResManager.loadKDString("功能权限", "PermTreeUtil_0", "bos-mc-core", new Object[0]), false);
	}
	
	public static TreeNode createClusterNode() {
		return new TreeNode(ROOT_NODE_ID, CLUSTER_NODE_ID, ResManager.loadKDString("集群管理", "PermTreeUtil_1", "bos-mc-core", new Object[0]), true);
	}
	
	public static TreeNode createTenantNode() {
		return new TreeNode(ROOT_NODE_ID, TENANT_NODE_ID, ResManager.loadKDString("租户管理", "PermTreeUtil_2", "bos-mc-core", new Object[0]), true);
	}
	
	/**
	 * Top-level root of the chosen view; every group node added by addPerm is parented to this id.
	 */
	public static TreeNode createCurrRootNode() {
		return new TreeNode(StringUtils.EMPTY, CURR_ROOT_NODE_ID, ResManager.loadKDString("已分配", "PermTreeUtil_3", "bos-mc-core", new Object[0]), false);
	}
	
	/**
	 * The tree comes from PermType.toTreeNode; the three expand calls open the root and both group
	 * nodes. The cache is seeded only when it holds nothing and the root has children, so an
	 * existing cached list is never overwritten.
	 */
	public void initCurrPermNodes(List<String> nodes) {
		TreeNode root = this.getRightTreeNode(nodes);
		this.chosenTreeView.addNode(root);
		this.chosenTreeView.expand(CURR_ROOT_NODE_ID);
		this.chosenTreeView.expand(CLUSTER_NODE_ID);
		this.chosenTreeView.expand(TENANT_NODE_ID);
		
		List<TreeNode> children = root.getChildren();
		String json = this.pageCache.get(this.getChosenCacheKey());
		if (StringUtils.isEmpty(json) && CollectionUtils.isNotEmpty(children)) {
			List<String> allChildrenIds = this.getAllChildrenIds(root);
			this.pageCache.put(this.getChosenCacheKey(), SerializationUtils.toJsonString(allChildrenIds));
		}
	}
	
	/**
	 * Depth-first, parent before its children, and the starting node is left out; for root →
	 * cluster → a, b the result is [cluster, a, b].
	 */
	private List<String> getAllChildrenIds(TreeNode node) {
		List<String> res = new ArrayList<>();
		List<TreeNode> children = node.getChildren();
		if (CollectionUtils.isNotEmpty(children)) {
			for (TreeNode child : children) {
				res.add(child.getId());
				res.addAll(this.getAllChildrenIds(child));
			}
		}
		return res;
	}
	
	private TreeNode getRightTreeNode(List<String> nodes) {
		return PermType.toTreeNode(nodes);
	}
	
	/**
	 * Each map must carry "id", "parentid" and "text". The two flags start from the cache and flip
	 * as group nodes are created, so later items in the same call see the new state.
	 */
	@SuppressWarnings("unchecked")
	public void addPerm(List<Map<String, Object>> nodes) {
		List<String> cacheNodeIds = getCacheNodeIds();
		boolean containsCluster = cacheNodeIds.contains(CLUSTER_NODE_ID);
		boolean containsTenant = cacheNodeIds.contains(TENANT_NODE_ID);
		for (Map<String, Object> node : nodes) {
			String id = (String) node.get("id");
			if (ROOT_NODE_ID.equals(id)) {
				continue;
			}
			// A group that is already present is not added again; its node is only unchecked.
			if ((containsCluster && CLUSTER_NODE_ID.equals(id)) || (containsTenant && TENANT_NODE_ID.equals(id))) {
				this.chosenTreeView.uncheckNode(id);
				continue;
			}
			String parentId = (String) node.get("parentid");
			String text = (String) node.get("text");
			// First child of a missing group: the group is created under the assigned root, then
			// the child under it. For input [x under cluster, cluster] with an empty cache, x
			// creates the group and the later cluster item hits the check above.
			if (!containsCluster && CLUSTER_NODE_ID.equals(parentId)) {
				containsCluster = true;
				TreeNode treeNode = new TreeNode(CURR_ROOT_NODE_ID, CLUSTER_NODE_ID, ResManager.loadKDString("集群管理", "PermTreeUtil_1", "bos-mc-core", new Object[0]), false);
				treeNode.setIsOpened(true);
				TreeNode childNode = new TreeNode(parentId, id, text, false);
				this.chosenTreeView.addNode(treeNode);
				this.chosenTreeView.addNode(childNode);
			} else if (!containsTenant && TENANT_NODE_ID.equals(parentId)) {
				containsTenant = true;
				TreeNode treeNode = new TreeNode(CURR_ROOT_NODE_ID, TENANT_NODE_ID, ResManager.loadKDString("租户管理", "PermTreeUtil_2", "bos-mc-core", new Object[0]), false);
				treeNode.setIsOpened(true);
				TreeNode childNode = new TreeNode(parentId, id, text, false);
				this.chosenTreeView.addNode(treeNode);
				this.chosenTreeView.addNode(childNode);
			} else if (CLUSTER_NODE_ID.equals(id)) {
				containsCluster = true;
				TreeNode treeNode = new TreeNode(CURR_ROOT_NODE_ID, CLUSTER_NODE_ID, ResManager.loadKDString("集群管理", "PermTreeUtil_1", "bos-mc-core", new Object[0]), false);
				treeNode.setIsOpened(true);
				this.chosenTreeView.addNode(treeNode);
			} else if (TENANT_NODE_ID.equals(id)) {
				containsTenant = true;
				TreeNode treeNode = new TreeNode(CURR_ROOT_NODE_ID, TENANT_NODE_ID, ResManager.loadKDString("租户管理", "PermTreeUtil_2", "bos-mc-core", new Object[0]), false);
				treeNode.setIsOpened(true);
				this.chosenTreeView.addNode(treeNode);
			} else {
				TreeNode treeNode = new TreeNode(parentId, id, text, false);
				this.chosenTreeView.addNode(treeNode);
			}
			
			// Clears the check mark on the node that was just added.
			this.chosenTreeView.uncheckNode(id);
		}
		// Passes the full input list, so skipped ids such as the root are also merged into the
		// cache.
		this.setRightTreeNodeToPageCache(nodes);
	}
	
	/**
	 * Returns an empty list when nothing is cached, so callers can call contains without a null
	 * check.
	 */
	public List<String> getCacheNodeIds() {
		String key = this.getChosenCacheKey();
		String json = this.pageCache.get(key);
		if (StringUtils.isNotEmpty(json)) {
			return SerializationUtils.fromJsonString(json, List.class);
		}
		return new ArrayList<>(0);
	}

	/**
	 * The assigned root is dropped from the selection so that it stays in the view; the other
	 * selected ids leave both the cache and the view.
	 */
	public void removePerm() {
		List<String> selectedNodes = this.chosenTreeView.getTreeState().getSelectedNodeId();
		selectedNodes.removeIf(nodeId -> CURR_ROOT_NODE_ID.equals(nodeId));
		this.clearPageCache(selectedNodes);
		this.chosenTreeView.deleteNodes(selectedNodes);
	}
	
	/**
	 * One key per page user, so each user's chosen list is cached separately.
	 */
	private String getChosenCacheKey() {
		return "userChosenTreeId#" + this.pageUserId;
	}
	
	private void setRightTreeNodeToPageCache(List<Map<String, Object>> selectedNodes) {
		String key = this.getChosenCacheKey();
		String json = this.pageCache.get(key);
		if (StringUtils.isEmpty(json)) {
			List<Object> ids = selectedNodes.stream().map(n -> n.get("id")).collect(Collectors.toList());
			this.pageCache.put(key, SerializationUtils.toJsonString(ids));
		} else {
			List<Object> cacheIds = SerializationUtils.fromJsonString(json, List.class);
			// Ids are compared as strings against the cached list, and only ids that are not
			// cached yet are appended: cache [a] plus input [a, b] gives [a, b].
			List<Object> newNodes = selectedNodes.stream().filter(n -> !cacheIds.contains(String.valueOf(n.get("id")))).map(n -> n.get("id")).collect(Collectors.toList());
			cacheIds.addAll(newNodes);
			this.pageCache.put(key, SerializationUtils.toJsonString(cacheIds));
		}
	}
	
	public void removeTenantTreeNode() {
		this.chosenTreeView.deleteNodes(TENANT_NODE_IDS);
		this.clearPageCache(TENANT_NODE_IDS);
	}
	
	public void removeAllChosenNodes() {
		this.chosenTreeView.deleteNodes(CLUSTER_TENANT_NODE_IDS);
		this.clearPageCache(CLUSTER_TENANT_NODE_IDS);
	}
	
	/**
	 * Does nothing when no list is cached; otherwise every cached id found in nodeIds is removed
	 * and the remaining list is written back.
	 */
	private void clearPageCache(List<String> nodeIds) {
		String key = this.getChosenCacheKey();
		String json = this.pageCache.get(key);
		if (StringUtils.isNotEmpty(json)) {
			List<String> cacheIds = SerializationUtils.fromJsonString(json, List.class);
			cacheIds.removeIf(nodeIds::contains);
			this.pageCache.put(key, SerializationUtils.toJsonString(cacheIds));
		}
	}

}
