/*
 * Feeds SQL scripts to the ParserFactory parser and checks which tables each parsed statement
 * touches and what its estimator returns. estimates() gives every parsed object a single BigTable
 * built from its first table, a row count and a database type, then reads the estimate. Results
 * therefore vary only with those three inputs. The expected figures are taken as given, not
 * derived in the test.
 */
package kd.bos.mc.sql.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mc.sql.tool.scanobject.BigTable;
import kd.bos.mc.sql.tool.scanobject.SqlObject;

import org.junit.jupiter.api.Test;

class J41SqlEstimateTest {

    /**
     * The index is created on lower-case t_big. The INSERT targets a different table, and the last
     * two statements are wrapped in IF blocks.
     */
    private static final String SCRIPT = "ALTER TABLE T_BIG ADD FNEWCOL VARCHAR(50) DEFAULT ' ' NOT NULL;\n"
            + "CREATE INDEX IDX_BIG_NEW ON t_big (FNEWCOL);\n"
            + "EXEC p_AlterPK 'PK_BIG', 'T_BIG', 'FID';\n"
            + "INSERT INTO T_SMALL (FID) VALUES (1);\n"
            + "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_OTHER') "
            + "CREATE INDEX IDX_OTHER ON T_OTHER (FID);\n"
            + "IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_OLD') DROP TABLE T_OLD;";

    @Test
    void scriptOnABigTableGivesItsTablesAndTheInterpolatedCost() {
        List<SqlObject> objects = ParserFactory.createParser().parser(SCRIPT);

        List<String> tables = objects.stream().flatMap(o -> o.getManipulationTable().stream())
                .collect(Collectors.toList());
        // Only five objects come back: the INSERT on T_SMALL gives none, and t_big is reported as
        // T_BIG.
        assertEquals(List.of("T_BIG", "T_BIG", "T_BIG", "T_OTHER", "T_OLD"), tables);
        // 2,000,000 rows: ADD column fixed, CREATE INDEX and p_AlterPK between the 1M and 5M points, IF blocks not estimated
        assertEquals(List.of(121L, 8318L, 46242L, 0L, 0L), estimates(objects, "mysql", 2_000_000));
        // The same five statements give smaller figures for postgres at the same row count.
        assertEquals(List.of(26L, 756L, 2475L, 0L, 0L), estimates(objects, "postgres", 2_000_000));
    }

    @Test
    void alterColumnFlagsPickTheirModelAndOtherDatabasesCostNothing() {
        // The same column is changed with the flags 1110, 0100 and 0011, then a column and an
        // index are dropped.
        List<SqlObject> objects = ParserFactory.createParser().parser(
                "EXEC p_AlterColumn 'T_BIG', 'FNAME', 'NVARCHAR(100)', ' ', '1110';"
                        + "EXEC p_AlterColumn 'T_BIG', 'FNAME', 'NVARCHAR(100)', ' ', '0100';"
                        + "EXEC p_AlterColumn 'T_BIG', 'FNAME', 'NVARCHAR(100)', ' ', '0011';"
                        + "ALTER TABLE T_BIG DROP COLUMN FOLD;"
                        + "DROP INDEX IDX_BIG_NEW ON T_BIG;");
        assertEquals(List.of("T_BIG", "T_BIG", "T_BIG", "T_BIG", "T_BIG"), objects.stream()
                .flatMap(o -> o.getManipulationTable().stream()).collect(Collectors.toList()));
        // 50,000 rows lie below the first point: interpolated from (0, 0); fixed costs stay fixed
        assertEquals(List.of(676L, 688L, 22L, 633L, 18L), estimates(objects, "mysql", 50_000));
        // For oracle, every statement estimates to 0.
        assertEquals(List.of(0L, 0L, 0L, 0L, 0L), estimates(objects, "oracle", 50_000));
    }

    @Test
    void unreadableScriptIsRefused() {
        assertThrows(RuntimeException.class, () -> ParserFactory.createParser().parser("ALTER TABLE ;"));
    }

    private static List<Long> estimates(List<SqlObject> objects, String dbType, long rows) {
        return objects.stream().map(o -> {
            // Each object needs at least one table, because get(0) is taken. The size string is
            // fixed at 1G and the first argument is null.
            BigTable table = new BigTable(null, o.getManipulationTable().get(0), "db", BigInteger.valueOf(rows), "1G");
            table.setDataBaseType(dbType);
            o.setBigTables(Collections.singletonList(table));
            return o.estimator().longValue();
        }).collect(Collectors.toList());
    }
}
