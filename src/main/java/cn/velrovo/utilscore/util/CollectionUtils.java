/*
 * Null-tolerant emptiness test for any collection, so callers need not check for null before
 * calling isEmpty().
 */
package cn.velrovo.utilscore.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * True for null and for a collection without elements.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
