/*
 * Catalogue of schema-change operation kinds, each with a description label and, for each
 * database, a table of sample points that pair a row count with an execution time. The shared
 * estimate method picks the MySQL or PostgreSQL samples by MCDBType and turns a row count into a
 * time. If the first point has zero rows, the time is fixed. Otherwise it is interpolated linearly
 * between the two points around the row count. Below the first point it interpolates from the
 * origin, and beyond the last points it extends the last segment.
 */
package kd.bos.mc.sql.enums;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.mc.MCDBType;

import org.apache.commons.collections.CollectionUtils;

/**
 * Every constant overrides both model methods, and estimate relies on each list being sorted by
 * ascending row count with distinct row values, since two neighbours with equal rows would make
 * the divisor zero.
 */
public enum SqlEstimateEnum implements SQLExecTimeEstimator {


    /**
     * A single zero-row entry marks a fixed cost: estimate returns 121 for MySQL and 26 for
     * PostgreSQL whatever the row count.
     */
    ALTERTABLEADDITEM("增加字段") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "121"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "26"));
        }
    },
    /**
     * Rows between two points are interpolated; for example, 300000 rows on MySQL gives 1224 +
     * (7149 - 1224) * 200000 / 400000 = 1224 + 2962 = 4186.
     */
    ALTERTABLEADDPRIMARYKEY("增加主键") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "1224"),
                    new EstimatorModel("500000", "7149"),
                    new EstimatorModel("1000000", "13323"),
                    new EstimatorModel("5000000", "145000"),
                    new EstimatorModel("10000000", "168000"),
                    new EstimatorModel("50000000", "1360000"),
                    new EstimatorModel("100000000", "2959000"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "194"),
                    new EstimatorModel("500000", "618"),
                    new EstimatorModel("1000000", "1670"),
                    new EstimatorModel("5000000", "4893"),
                    new EstimatorModel("10000000", "8951"),
                    new EstimatorModel("50000000", "40645"),
                    new EstimatorModel("100000000", "83000"));
        }
    },
    /**
     * Depends on rows on MySQL but is a fixed 13 on PostgreSQL, so one operation can take a
     * different estimation path on each database.
     */
    ALTERTABLEDROPITEM("删除字段") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "1267"),
                    new EstimatorModel("500000", "5396"),
                    new EstimatorModel("1000000", "9496"),
                    new EstimatorModel("5000000", "68000"),
                    new EstimatorModel("10000000", "76800"),
                    new EstimatorModel("50000000", "537000"),
                    new EstimatorModel("100000000", "1034000"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "13"));
        }
    },
    CREATEINDEXSQL("创建索引") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "411"),
                    new EstimatorModel("500000", "2180"),
                    new EstimatorModel("1000000", "3814"),
                    new EstimatorModel("5000000", "21830"),
                    new EstimatorModel("10000000", "22288"),
                    new EstimatorModel("50000000", "374000"),
                    new EstimatorModel("100000000", "792000"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "81"),
                    new EstimatorModel("500000", "211"),
                    new EstimatorModel("1000000", "385"),
                    new EstimatorModel("5000000", "1871"),
                    new EstimatorModel("10000000", "3557"),
                    new EstimatorModel("50000000", "16643"),
                    new EstimatorModel("100000000", "32185"));
        }
    },
    /**
     * Fixed cost on both databases; DropTableSql also selects this constant.
     */
    DROPINDEXSTMTL("删除索引") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "18"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "540"));
        }
    },
    EXEC_MODIFY_TYPE_AND_PRECISION_AND_NONNULL("修改类型、精度、非空") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "1352"),
                    new EstimatorModel("500000", "6356"),
                    new EstimatorModel("1000000", "13913"),
                    new EstimatorModel("5000000", "134000"),
                    new EstimatorModel("10000000", "141000"),
                    new EstimatorModel("50000000", "1371000"),
                    new EstimatorModel("100000000", "2895000"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "973"),
                    new EstimatorModel("500000", "5827"),
                    new EstimatorModel("1000000", "10240"),
                    new EstimatorModel("5000000", "51370"),
                    new EstimatorModel("10000000", "110000"),
                    new EstimatorModel("50000000", "508000"),
                    new EstimatorModel("100000000", "1030000"));
        }
    },
    EXEC_MODIFY_PRECISION("修改精度") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "1376"),
                    new EstimatorModel("500000", "7648"),
                    new EstimatorModel("1000000", "14283"),
                    new EstimatorModel("5000000", "141000"),
                    new EstimatorModel("10000000", "147000"),
                    new EstimatorModel("50000000", "1182000"),
                    new EstimatorModel("100000000", "2473000"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "1409"),
                    new EstimatorModel("500000", "2883"),
                    new EstimatorModel("1000000", "4848"),
                    new EstimatorModel("5000000", "22166"),
                    new EstimatorModel("10000000", "48143"),
                    new EstimatorModel("50000000", "197000"),
                    new EstimatorModel("100000000", "481000"));
        }
    },
    /**
     * The reverse of ALTERTABLEDROPITEM: a fixed 22 on MySQL, but dependent on rows on PostgreSQL.
     */
    EXEC_MODIFY_NOTNULL_AND_DEFAULT("修改非空、默认值") {
        @Override
        public List<EstimatorModel> mysqlEstimateModel() {
            return Collections.singletonList(new EstimatorModel("0", "22"));
        }

        @Override
        public List<EstimatorModel> pgEstimateModel() {
            return Arrays.asList(new EstimatorModel("100000", "267"),
                    new EstimatorModel("500000", "1199"),
                    new EstimatorModel("1000000", "2389"),
                    new EstimatorModel("5000000", "11971"),
                    new EstimatorModel("10000000", "24450"),
                    new EstimatorModel("50000000", "124000"),
                    new EstimatorModel("100000000", "264000"));
        }
    };



    /**
     * Label passed in by each constant and exposed through getDesc; estimate does not read it.
     */
    private String desc;


    SqlEstimateEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Defaults that return a new empty list; every constant above overrides both, and an empty
     * list makes estimate return zero.
     */
    @Override
    public List<EstimatorModel> mysqlEstimateModel() {
        return new ArrayList<>();
    }

    @Override
    public List<EstimatorModel> pgEstimateModel() {
        return new ArrayList<>();
    }

    @Override
    public BigInteger estimate(MCDBType mcdbType, BigInteger rows) {
        // Zero serves as the result for unsupported databases and empty models, and as the value
        // the fixed-cost check below compares against.
        BigInteger reuslt = new BigInteger("0");
        List<EstimatorModel> estimatorModels;
        // Switching on a null mcdbType throws NullPointerException; any type other than MYSQL or
        // POSTGRES returns zero.
        switch (mcdbType) {
            case MYSQL:
                estimatorModels = mysqlEstimateModel();
                break;
            case POSTGRES:
                estimatorModels = pgEstimateModel();
                break;
            default:
                return reuslt;
        }

        if (CollectionUtils.isEmpty(estimatorModels))
            return reuslt;

        // Only the first entry is checked: if its row count is zero, its time is returned
        // directly, ignoring rows and any later entries.
        EstimatorModel estimatorModel1 = estimatorModels.get(0);

        // 模型首项行数为0时，耗时为固定值
        if (reuslt.compareTo(estimatorModel1.getRows()) == 0)
            return estimatorModel1.getTime();

        // top and botton enclose rows; botton starts at an implicit (0, 0) point, so counts below
        // the first sample interpolate from the origin, e.g. 50000 rows on PostgreSQL
        // CREATEINDEXSQL gives 81 * 50000 / 100000 = 40.
        EstimatorModel top = estimatorModels.get(0);
        EstimatorModel botton = new EstimatorModel("0", "0");
        // The loop stops one short of the last entry, so a count at or past the second-to-last
        // sample extends the last segment, e.g. 200000000 rows on MySQL CREATEINDEXSQL gives
        // 374000 + 418000 * 150000000 / 50000000 = 1628000.
        for (int i = 0; i < estimatorModels.size() - 1; i++) {
            final EstimatorModel estimatorModel = estimatorModels.get(i);
            if (rows.compareTo(estimatorModel.getRows()) < 0) {
                break;
            } else {
                // On entering iteration i, top always equals entry i, so botton takes entry i and
                // top moves to entry i + 1.
                botton = top;
                top = estimatorModels.get(i + 1);
            }
        }
        BigInteger t = top.getTime().subtract(botton.getTime());
        BigInteger r = top.getRows().subtract(botton.getRows());
        // Multiplying before dividing keeps precision, and BigInteger division truncates: 300000
        // rows on MySQL CREATEINDEXSQL gives 1769 * 200000 / 400000 = 884 (884.5 truncated), plus
        // 411 = 1295.
        reuslt = t.multiply(rows.subtract(botton.getRows())).divide(r).add(botton.getTime());
        return reuslt;
    }
}
