/*
 * Stand-in for the host's kd.bos.entity.tree.TreeNode: a node of a tree (parent id, id, text, opened flag)
 * with its child nodes.
 */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this(parentid, id, text, false);
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
        this.isOpened = isOpened;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** The child nodes, null while there are none. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        nodes.forEach(this::addChild);
    }

    /** The ids from this node down to the node of the given id (both included); empty if it is not below. */
    public List<String> getChildPath(String targetId) {
        List<String> path = new ArrayList<>();
        if (id.equals(targetId)) {
            path.add(id);
            return path;
        }
        if (children != null) {
            for (TreeNode child : children) {
                List<String> sub = child.getChildPath(targetId);
                if (!sub.isEmpty()) {
                    path.add(id);
                    path.addAll(sub);
                    return path;
                }
            }
        }
        return path;
    }
}
