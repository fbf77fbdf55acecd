package kd.bos.mc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.mc.MCAddress;
import kd.bos.mc.MCDBAddress;
import kd.bos.mc.MCDBType;
import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.utils.Tools;

import org.junit.jupiter.api.Test;

/**
 * Rules the jobs rest on: version order, address parsing, path checks, JDBC URLs.
 */
class CommonRulesTest {

    @Test
    void compareVersionIsNumericPerSegmentAndBothEntryPointsAgree() {
        String[][] cases = {{"1.10", "1.9"}, {"6.0", "6.0.0"}, {"5.9.9", "6.0"}, {"6.0.1", "6.0"},
                {"10.0", "9.99"}, {"6.0.1-SNAPSHOT", "6.0.1"}, {"", "0"}};
        int[] expected = {1, 0, -1, 1, 1, 0, 0};
        for (int i = 0; i < cases.length; i++) {
            String a = cases[i][0];
            String b = cases[i][1];
            assertEquals(expected[i], Tools.compareVersion(a, b), a + " vs " + b);
            assertEquals(-expected[i], Tools.compareVersion(b, a), b + " vs " + a);
            assertEquals(Tools.compareVersion(a, b), kd.bos.mc.common.utils.Tools.compareVersion(a, b));
        }
        // callers test "== -1" and use it as a Comparator
        List<String> versions = Arrays.asList("6.0.9", "6.0.10", "5.12");
        assertEquals("6.0.10", versions.stream().max(Tools::compareVersion).get());
    }

    @Test
    void addressesParseHostPortProtocolAndDropPath() {
        List<MCAddress> zk = MCAddress.convert("10.0.0.1:2181, 10.0.0.2:2182/kingdee/root");
        assertEquals(2, zk.size());
        assertEquals("10.0.0.2", zk.get(1).getHost());
        assertEquals(2182, zk.get(1).getPort());
        assertNull(zk.get(0).getProtocol());

        MCAddress es = MCAddress.convert("https://es.local:9200").get(0);
        assertEquals("https", es.getProtocol());
        assertEquals("es.local", es.getHost());
        assertEquals(9200, es.getPort());
        assertEquals(80, new MCAddress("http://127.0.0.1/").getPort());

        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert("10.0.0.1"));
        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert("10.0.0.1:abc"));
        assertThrows(IllegalArgumentException.class, () -> MCAddress.convert(" "));
    }

    @Test
    void pathRulesRejectCommandCharacters() {
        assertTrue(CommonUtils.isLegalDirPath("/kingdee/static/"));
        assertTrue(CommonUtils.isLegalDirPath("D:\\kingdee\\static"));
        assertFalse(CommonUtils.isLegalDirPath("kingdee/static"));
        assertFalse(CommonUtils.isLegalDirPath("/kingdee/../etc"));
        assertTrue(CommonUtils.isIllegalPath("/tmp/a;rm -rf /"));
        assertTrue(CommonUtils.isIllegalPath("/tmp/a && b"));
        assertFalse(CommonUtils.isIllegalPath("/tmp/a.b/c"));
    }

    @Test
    void jdbcUrlsFollowTheSchemaRulesOfEachType() throws Exception {
        List<MCDBAddress> one = MCDBAddress.convertNormalMode("127.0.0.1", 5432);
        // 共享模式：数据源实例为库名，分库实例为模式
        assertEquals("jdbc:postgresql://127.0.0.1:5432/ierp?currentSchema=dc01_sys",
                MCDBType.POSTGRES_SHARED.getURL(one, "ierp", "dc01_sys"));
        assertEquals("jdbc:oracle:thin:@//127.0.0.1:5432/orcl", MCDBType.ORACLE.getURL(one, "orcl", "dc01_sys"));
        assertEquals(MCDBType.POSTGRES, MCDBType.getByDbName("POSTGRES"));
        assertThrows(Exception.class, () -> MCDBType.MYSQL.checkInvalidUrl(
                "jdbc:mysql://127.0.0.1:3306/a?autoDeserialize=true"));
        MCDBType.H2.checkInvalidUrl(MCDBType.H2.getURL(one, "", "dc01_sys"));
    }
}
