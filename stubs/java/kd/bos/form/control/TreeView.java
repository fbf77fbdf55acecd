/*
 * Stand-in for the host's kd.bos.form.control.TreeView: a tree control holding the nodes added to it
 * (with their children) by id, the expanded and unchecked ids, and the ids the user selected (TreeState).
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

public class TreeView extends Control {

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final Set<String> unchecked = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        if (node.getChildren() != null) {
            node.getChildren().forEach(this::addNode);
        }
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void uncheckNode(String nodeId) {
        unchecked.add(nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        nodeIds.forEach(nodes::remove);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** The nodes now in the tree, by id. */
    public Map<String, TreeNode> getNodes() {
        return nodes;
    }

    public Set<String> getUnchecked() {
        return unchecked;
    }

    /** The ids the user has selected in the tree (the host fills the list). */
    public static class TreeState {

        private final List<String> selectedNodeId = new ArrayList<>();

        public List<String> getSelectedNodeId() {
            return selectedNodeId;
        }
    }
}
