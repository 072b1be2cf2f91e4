/*
 * Compares two references for equality without throwing on null, as Playlist does for ids that may
 * be missing.
 */
package com.mivorio.dev230101.app298731;

/**
 * Null-safe equality.
 */
public final class EqualityUtil {

    /**
     * True when both are null, or when a equals b.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
