/*
 * Stand-in for the host platform's transactions, not its code.
 */
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
