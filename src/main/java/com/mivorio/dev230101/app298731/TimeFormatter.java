/*
 * Turns a millisecond count into a clock string: it truncates to whole seconds and adds an hour
 * field only when the hours are not zero.
 */
package com.mivorio.dev230101.app298731;

import java.util.Locale;

/**
 * Formats playback times for display.
 */
public final class TimeFormatter {

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from an hour on. A negative time gives "0:00".
     */
    public static String format(int milliseconds) {
        if (milliseconds < 0) {
            return "0:00";
        }
        int totalSeconds = milliseconds / 1000;
        int hours = totalSeconds / 3600;
        // The modulo keeps minutes below 60 once hours take the rest: 3661000 ms gives 3661 s,
        // that is 1, 1 and 1, printed "1:01:01".
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
