package com.rallavio.Busines.TaylorSwift.SongsMusic;

/**
 * Formats track positions and lengths for display.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * @param milliseconds a time in milliseconds
     * @return "m:ss", or "h:mm:ss" from one hour on; negative times count as 0
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds);
    }
}
