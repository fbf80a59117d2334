package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Object helpers.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * @return true if both are null or a equals b
     */
    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
