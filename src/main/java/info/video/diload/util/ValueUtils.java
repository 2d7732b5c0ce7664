/*
 * Static checks where null and zero length both count as empty, for strings and collections alike.
 */
package info.video.diload.util;

import java.util.Collection;

/**
 * Emptiness checks where null counts as empty.
 */
public class ValueUtils {
    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    /**
     * A null or empty collection gives false.
     */
    public static boolean isNotEmpty(Collection<?> values) {
        return values != null && !values.isEmpty();
    }
}
