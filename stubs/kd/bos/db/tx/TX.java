// Stand-in for the platform's transaction manager over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
