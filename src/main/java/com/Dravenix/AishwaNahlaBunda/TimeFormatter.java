/*
 * Turns a millisecond count into player text, dropping the fraction of a second. Locale.US keeps
 * the digits ASCII on every device.
 */
package com.Dravenix.AishwaNahlaBunda;

import java.util.Locale;

/**
 * Player times: "m:ss", or "h:mm:ss" from one hour on.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        // Zero and negative times both show as 0:00.
        if (ms <= 0) {
            return "0:00";
        }
        final int seconds = ms / 1000;
        final int hours = seconds / 3600;
        // Example: 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, shown as 1:02:05.
        final int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
