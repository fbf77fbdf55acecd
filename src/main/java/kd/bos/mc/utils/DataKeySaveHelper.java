/*
 * Splits a data key into Shamir shares and recovers it, working byte by byte over GF(2^8) with log
 * and antilog tables built once in the static block. Each instance takes its threshold from the
 * current save configuration. splitDataKey must run first: it creates the polynomial and clears
 * the used x values that getRandomX and getRandomSubKey rely on. recoverDataKey uses only the
 * shares it is given, not this split state.
 */
package kd.bos.mc.utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.kms.save.KmsDataKeySaveService;
import kd.bos.mc.pojo.kms.KmsSave;

/**
 * 数据密钥门限分存（Shamir 秘密共享，GF(2^8) 上逐字节计算）：
 * 数据密钥拆分为若干子密钥 (x, y)，任意 door 个子密钥可恢复数据密钥，少于 door 个则不能。
 */
public class DataKeySaveHelper {

    /**
     * EXP is doubled to 512 entries, so mul and div can index LOG[a] + LOG[b] (at most 508) or
     * LOG[a] + 255 - LOG[b] (at most 509) without a modulo.
     */
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        // 生成元 3，约化多项式 x^8+x^4+x^3+x+1
        int v = 1;
        // Covers the 255 nonzero elements. v starts at 1 and never becomes 0, so LOG[0] is never
        // assigned and mul handles zero on its own.
        for (int i = 0; i < 255; i++) {
            EXP[i] = v;
            LOG[v] = i;
            v ^= (v << 1) ^ ((v & 0x80) != 0 ? 0x11b : 0);
        }
        for (int i = 255; i < 512; i++) {
            EXP[i] = EXP[i - 255];
        }
    }

    private DynamicObject sc;
    private KmsSave kmsSave;
    private final int door;
    // 多项式系数：coefficients[0] 为数据密钥本身，其余为随机数
    private byte[][] coefficients;
    private final Set<Integer> usedX = new HashSet<>();

    private DataKeySaveHelper(DynamicObject sc) {
        this.sc = sc;
        // Either constructor turns a missing configuration into door 0.
        this.door = Objects.isNull(sc) ? 0 : sc.getInt("door");
    }

    private DataKeySaveHelper(KmsSave kmsSave) {
        this.kmsSave = kmsSave;
        this.door = Objects.isNull(kmsSave) ? 0 : kmsSave.getDoor();
    }

    /**
     * 当前生效的保存方案（实体数据）
     */
    public static DataKeySaveHelper get() {
        return new DataKeySaveHelper(KmsDataKeySaveService.getCurrentSaveConfig());
    }

    /**
     * 当前生效的保存方案（直接查库）
     */
    public static DataKeySaveHelper getInstance() {
        return new DataKeySaveHelper(KmsDataKeySaveService.getCurrentKmsSaveConfig());
    }

    public DynamicObject getSc() {
        return sc;
    }

    public KmsSave getKmsSave() {
        return kmsSave;
    }

    public int getDoor() {
        return door;
    }

    /**
     * 按门限拆分数据密钥：生成 door-1 次随机多项式，常数项为密钥
     */
    public void splitDataKey(String dataKey) {
        byte[] secret = dataKey.getBytes(StandardCharsets.UTF_8);
        // Math.max keeps at least the constant term, so door 0 or 1 yields a constant polynomial.
        coefficients = new byte[Math.max(door, 1)][];
        coefficients[0] = secret;
        for (int i = 1; i < coefficients.length; i++) {
            coefficients[i] = new byte[secret.length];
            RANDOM.nextBytes(coefficients[i]);
        }
        usedX.clear();
    }

    /**
     * 随机取一个未用过的 x（1~255）
     */
    public int getRandomX() {
        int x;
        do {
            // nextInt(255) + 1 gives 1 to 255. usedX.add returns false for a repeat, so every x
            // returned since the last split is distinct.
            x = RANDOM.nextInt(255) + 1;
        } while (!usedX.add(x));
        return x;
    }

    /**
     * 子密钥：多项式在 x 处的值
     */
    public byte[] getRandomSubKey(int x) {
        byte[] sub = new byte[coefficients[0].length];
        for (int i = 0; i < sub.length; i++) {
            int y = 0;
            // Horner evaluation from the highest coefficient down, where addition is XOR. With
            // door 3 each byte is (c2·x + c1)·x + c0.
            for (int k = coefficients.length - 1; k >= 0; k--) {
                y = mul(y, x) ^ (coefficients[k][i] & 0xff);
            }
            sub[i] = (byte) y;
        }
        return sub;
    }

    /**
     * 拉格朗日插值求多项式在 0 处的值，恢复数据密钥
     */
    public String recoverDataKey(Map<Integer, byte[]> subKeys) {
        // Expects at least one share, all of the same length; an empty map throws
        // NoSuchElementException.
        int len = subKeys.values().iterator().next().length;
        byte[] secret = new byte[len];
        for (Map.Entry<Integer, byte[]> e : subKeys.entrySet()) {
            int xj = e.getKey();
            int basis = 1;
            for (int xm : subKeys.keySet()) {
                // The Lagrange basis at 0 is the product of xm / (xm - xj), and subtraction is
                // XOR. Map keys are distinct, so the divisor is never 0. For shares at 1 and 2,
                // the basis of x = 1 is 2 / 3 in the field.
                if (xm != xj) {
                    basis = mul(basis, div(xm, xm ^ xj));
                }
            }
            for (int i = 0; i < len; i++) {
                // Each share's bytes, scaled by its basis, are XOR-summed into the secret.
                secret[i] ^= (byte) mul(e.getValue()[i] & 0xff, basis);
            }
        }
        return new String(secret, StandardCharsets.UTF_8);
    }

    private static int mul(int a, int b) {
        // Zero has no logarithm, so any zero factor short-circuits to 0.
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }

    private static int div(int a, int b) {
        return a == 0 ? 0 : EXP[LOG[a] + 255 - LOG[b]];
    }
}
