/*
 * Lists the cluster and tenant permissions, each with a localized label and a code of the form
 * area#action, plus an ERROR fallback. Code lookups scan the values in declaration order and
 * return ERROR, or its label, when nothing matches. getTreeNodes builds the full selectable tree
 * from every value, grouped by code prefix under nodes from PermTreeUtil. toTreeNode builds a tree
 * of only the given codes, adding a cluster or tenant group just when some input code falls into
 * it.
 */
package kd.bos.mc.permit.type;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mc.permit.PermTreeUtil;
import kd.bos.multilang.MultiLangEnumBridge;

public enum PermType {

    // 集群管理权限
    CLUSTER_VIEW(new MultiLangEnumBridge("查看", "PermType_0", "bos-mc-core"), "cluster#view"),
    CLUSTER_MODIFY(new MultiLangEnumBridge("修改", "PermType_1", "bos-mc-core"), "cluster#modify"),
    CLUSTER_DELETE(new MultiLangEnumBridge("删除", "PermType_2", "bos-mc-core"), "cluster#delete"),
    CLUSTER_DEPLOY(new MultiLangEnumBridge("发布", "PermType_3", "bos-mc-core"), "cluster#deploy"),
    CLUSTER_UPDATE(new MultiLangEnumBridge("升级", "PermType_4", "bos-mc-core"), "cluster#update"),
    CLUSTER_BROADCAST(new MultiLangEnumBridge("消息广播", "PermType_5", "bos-mc-core"), "cluster#broadcast"),

    // 租户管理权限
    TENANT_VIEW(new MultiLangEnumBridge("查看", "PermType_0", "bos-mc-core"), "tenant#view"),
    TENANT_MODIFY(new MultiLangEnumBridge("修改", "PermType_1", "bos-mc-core"), "tenant#modify"),
    TENANT_DELETE(new MultiLangEnumBridge("删除", "PermType_2", "bos-mc-core"), "tenant#delete"),

    /**
     * Its code starts with neither prefix, so getTreeNodes never adds it; toTreeNode shows it only
     * when a prefixed code fails to resolve.
     */
    ERROR(new MultiLangEnumBridge("ERROR", "PermType_6", "bos-mc-core"), "ERROR");

    private final MultiLangEnumBridge descBridge;

    private String code;

    PermType(MultiLangEnumBridge descBridge, String code) {
        this.code = code;
        this.descBridge = descBridge;
    }

    public String getDesc() {
        return descBridge.loadKDString();
    }

    public String getCode() {
        return code;
    }

    /**
     * Exact, case-sensitive match on the code; an unknown code such as cluster#export returns
     * ERROR, not null.
     */
    public static PermType fromCode(String code) {
        for ( PermType value : PermType.values() ) {
            if (code.equals(value.getCode())) {
                return value;
            }
        }
        return ERROR;
    }

    public static String getDescFromCode(String code) {
        for ( PermType value : PermType.values() ) {
            if (code.equals(value.getCode())) {
                return value.getDesc();
            }
        }
        return ERROR.getDesc();
    }

    /**
     * Maps each code in order, so the result has the input's size and any unknown code becomes the
     * ERROR label.
     */
    public static List<String> getDescFromCode(List<String> codes) {
        return codes.stream().map(PermType::getDescFromCode).collect(Collectors.toList());
    }

    public static TreeNode getTreeNodes() {
        TreeNode rootNode = PermTreeUtil.createRootNode();

        TreeNode clusterNode = PermTreeUtil.createClusterNode();
        TreeNode tenantNode = PermTreeUtil.createTenantNode();

        // Walks values in declaration order, so cluster children appear as view, modify, delete,
        // deploy, update, broadcast.
        for ( PermType value : values() ) {
            if (value.getCode().startsWith("tenant")) {
                tenantNode.addChild(new TreeNode("permit_tenant_node#", value.getCode(), value.getDesc(), false));
            } else if(value.getCode().startsWith("cluster")) {
                clusterNode.addChild(new TreeNode("permit_cluster_node#", value.getCode(), value.getDesc(), false));
            }
        }
        // Both groups are attached, cluster first.
        rootNode.addChild(clusterNode);
        rootNode.addChild(tenantNode);
        return rootNode;
    }

    public static TreeNode toTreeNode(List<String> nodes) {

        TreeNode root = PermTreeUtil.createCurrRootNode();

        List<TreeNode> tenantNodes = new ArrayList<>();
        List<TreeNode> clusterNodes = new ArrayList<>();

        boolean addCluster = false;
        boolean addTenant = false;
        // Children keep input order and duplicates are kept; a code starting with tenant that
        // matches no constant still gets a child, built from ERROR's code and label.
        for ( String node : nodes ) {
            if (node.startsWith("tenant")) {
                addTenant = true;
                PermType permType = PermType.fromCode(node);
                tenantNodes.add(new TreeNode("permit_tenant_node#",  permType.getCode(),permType.getDesc(),false));
            }
            if (node.startsWith("cluster")) {
                addCluster = true;
                PermType permType = PermType.fromCode(node);
                clusterNodes.add(new TreeNode("permit_cluster_node#",  permType.getCode(),permType.getDesc(),false));
            }
        }

        // Example: input [tenant#view, cluster#deploy] gives a cluster group holding deploy, then
        // a tenant group holding view, since groups are attached in this fixed order; codes with
        // neither prefix add nothing.
        if (addCluster) {
            TreeNode cNode = new TreeNode("current_root_node#",
                    "permit_cluster_node#",
                    ResManager.loadKDString("集群管理", "PermType_7", "bos-mc-core"), false);
            cNode.addChildren(clusterNodes);
            root.addChild(cNode);
        }

        if (addTenant) {
            TreeNode tNode = new TreeNode("current_root_node#",
                    "permit_tenant_node#",
                    ResManager.loadKDString("租户管理", "PermType_8", "bos-mc-core"), false);
            tNode.addChildren(tenantNodes);
            root.addChild(tNode);
        }

        return root;
    }
}
