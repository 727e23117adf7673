/*
 * Stand-in for the host platform's transaction handle, not its code: the store has no transactions.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
        // the in-memory store commits each save at once
    }
}
