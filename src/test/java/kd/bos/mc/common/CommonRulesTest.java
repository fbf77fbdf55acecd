/*
 * Checks two shared rules. Tools.compareVersion orders dotted versions by numeric segment, gives
 * the opposite sign when its arguments are swapped, and agrees between the two Tools classes.
 * MCAddress.convert splits comma-separated host:port lists, keeps an optional protocol and rejects
 * entries without a usable port.
 */
package kd.bos.mc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;

import kd.bos.mc.MCAddress;
import kd.bos.mc.utils.Tools;

import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on: version order and address parsing.
 */
class CommonRulesTest {

    @Test
    void compareVersionIsNumericPerSegmentAndBothEntryPointsAgree() {
        // "1.10" is newer than "1.9" because 10 > 9 as numbers. Missing trailing segments count as
        // zero ("6.0" equals "6.0.0"), a -SNAPSHOT suffix does not change the order, and "" equals
        // "0".
        String[][] cases = {{"1.10", "1.9"}, {"6.0", "6.0.0"}, {"5.9.9", "6.0"}, {"6.0.1", "6.0"},
                {"10.0", "9.99"}, {"6.0.1-SNAPSHOT", "6.0.1"}, {"", "0"}};
        int[] expected = {1, 0, -1, 1, 1, 0, 0};
        for (int i = 0; i < cases.length; i++) {
            String a = cases[i][0];
            String b = cases[i][1];
            assertEquals(expected[i], Tools.compareVersion(a, b), a + " vs " + b);
            // Swapping the arguments must flip the sign. This works only because every expected
            // value is exactly -1, 0 or 1.
            assertEquals(-expected[i], Tools.compareVersion(b, a), b + " vs " + a);
            assertEquals(Tools.compareVersion(a, b), kd.bos.mc.common.utils.Tools.compareVersion(a, b));
        }
        // callers test "== -1" and use it as a Comparator
        List<String> versions = Arrays.asList("6.0.9", "6.0.10", "5.12");
        // String order would pick "6.0.9" as the largest; numeric order picks "6.0.10".
        assertEquals("6.0.10", versions.stream().max(Tools::compareVersion).get());
    }

    @Test
    void addressesParseHostPortProtocolAndDropPath() {
        // Spaces after the comma are trimmed and the trailing /kingdee/root path is dropped. A
        // protocol-less entry has a null protocol.
        List<MCAddress> zk = MCAddress.convert("127.0.0.1:2181, 127.0.0.2:2182/kingdee/root");
        assertEquals(2, zk.size());
        assertEquals("127.0.0.2", zk.get(1).getHost());
        assertEquals(2182, zk.get(1).getPort());
        assertNull(zk.get(0).getProtocol());

        MCAddress es = MCAddress.convert("https://es.local:9200").get(0);
        assertEquals("https", es.getProtocol());
        assertEquals("es.local", es.getHost());
        assertEquals(9200, es.getPort());
        // An http URL with no port gets port 80.
        assertEquals(80, new MCAddress("http://127.0.0.1/").getPort());

        // Without a protocol the port is required. A bare host, a non-numeric port and a blank
        // string are all rejected.
        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert("127.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert("127.0.0.1:abc"));
        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert(" "));
    }
}
