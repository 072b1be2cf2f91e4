/*
 * Maps a screen's position to its display title through a string array resource, reading the array
 * afresh on every call and answering an empty string for any index outside it, negative ones
 * included.
 */
package com.mivorio.dev230101.app298731;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of the activity class array.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The title at index, or "" when index is -1 or past the end.
     */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }
}
