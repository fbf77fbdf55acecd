/*
 * Stand-in for the host's kd.bos.db.tx.TX: opens transaction scopes. Plain handles here
 * (neither the H2 database nor the entity store is transactional in the stand-in platform).
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }
}
