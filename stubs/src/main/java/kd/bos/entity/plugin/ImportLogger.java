/*
 * Stand-in for the host platform's import logger, not its code: the messages of each row, and the
 * rows that failed.
 */
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ImportLogger {
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private final Set<Integer> failed = new TreeSet<>();
    private int current;

    public ImportLogger log(int index, String message) {
        current = index;
        messages.merge(index, message, (a, b) -> a + " " + b);
        return this;
    }

    /** Marks the row last logged as failed. */
    public ImportLogger fail() {
        failed.add(current);
        return this;
    }

    public Map<Integer, String> getMessages() {
        return messages;
    }

    public Set<Integer> getFailed() {
        return failed;
    }
}
