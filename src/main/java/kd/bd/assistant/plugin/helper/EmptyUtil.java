/*
 * Gives one emptiness test for strings, arrays, collections and maps. Null counts as empty, and
 * any other type counts as non-empty.
 */
package kd.bd.assistant.plugin.helper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白字符串、空数组、空集合和空Map都视为空
 */
public class EmptyUtil {

    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            // Trims before testing, so whitespace-only text is empty; trim removes only characters
            // up to U+0020.
            return obj.toString().trim().isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
