/*
 * Checks the common-config tree: saving one leaf with a deep path creates the group nodes above
 * it, and levels and group prefixes are derived from that path. Duplicate lookup only matches
 * configs with the same number under the same group prefix, excluding the given id.
 */
package kd.bos.mc.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

import org.junit.jupiter.api.Test;

/**
 * 公共配置的重复校验规则：同路径同编码的分组、同一分组前缀下同编码的配置
 */
class CommonConfRulesTest {

    @Test
    void duplicatesAreFoundOnlyUnderTheSameGroupPrefix() {
        String tag = "rule" + System.nanoTime();
        Map<String, String> leaf = new HashMap<>();
        leaf.put("parent", "/root/" + tag + "/g1/g2/g3/g4");
        leaf.put("path", "/root/" + tag + "/g1/g2/g3/g4");
        leaf.put("number", tag + ".key");
        leaf.put("value", "v");
        // Saving a single leaf is expected to create groups g1 to g4 along its path.
        CommonConfService.save(Collections.singletonList(leaf));

        DynamicObject key = CommonConfService.getByNumber(tag + ".key");
        DynamicObject g4 = CommonConfService.getNode(Long.parseLong(key.getString("parent")));
        assertEquals("g4", g4.getString("number"));
        long g4Id = CommonConfService.getIdByParentAndNumber(g4.getString("parent"), "g4");

        // 分组路径前缀只取路径的前 5 段
        assertEquals("/root/" + tag + "/g1/g2", CommonConfService.getGroupPathPrefix(key.getString("id")));
        assertEquals(5, CommonConfService.getLevel(String.valueOf(g4Id)));
        // The root node counts as level 1, so g4, four groups below it, is level 5.
        assertEquals(1, CommonConfService.getLevel("root_id"));

        // Passing the key's own id excludes it, so no other duplicate exists.
        assertNull(CommonConfService.getOtherSame(tag + ".key", true, key.getLong("id"), "/root/" + tag));
        // Id 0 excludes nothing, so the key itself is found.
        assertEquals(key.getLong("id"), CommonConfService.getOtherSame(tag + ".key", true, 0L, "/root/" + tag).getLong("id"));
        assertNull(CommonConfService.getOtherSame(tag + ".key", true, 0L, "/root/other"));
        assertTrue(CommonConfService.hasChildren(String.valueOf(g4Id)));
        assertFalse(CommonConfService.hasChildren(key.getString("id")));
    }
}
