/*
 * Stand-in for the host's kd.bos.db.tx.TX: opens transaction scopes. requiresNew starts a transaction of its own
 * (see TXHandle); notSupported runs its statements outside any transaction, each committed as it runs.
 */
package kd.bos.db.tx;

public class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(true);
    }

    public static TXHandle notSupported() {
        return new TXHandle(false);
    }
}
