package dev.cylevik.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lengths of time as players and server owners type them: {@code 30m}, {@code 1h30m},
 * {@code 1h 30m}, {@code 10s}, {@code 2d}.
 */
public final class Durations {

    /** One number and its unit; nine digits at most, so no sum can overflow. */
    private static final Pattern PART = Pattern.compile("\\s*(\\d{1,9})\\s*([smhd])\\s*");

    private Durations() {
    }

    /**
     * The length in seconds, or -1 when the text is not a duration. Every part needs its unit,
     * so a bare number is refused rather than guessed.
     */
    public static long parseSeconds(String input) {
        // Zero is a valid result ("0m"), so callers must test for -1, not for a value of zero or
        // less.
        if (input == null) {
            return -1;
        }
        String text = input.toLowerCase(Locale.ROOT);
        Matcher matcher = PART.matcher(text);
        long seconds = 0;
        int end = 0;
        // Each part must start where the previous one stopped, so nothing in between is skipped.
        while (matcher.find() && matcher.start() == end) {
            seconds += Long.parseLong(matcher.group(1)) * unit(matcher.group(2).charAt(0));
            end = matcher.end();
        }
        // end > 0 refuses the empty string and text with no leading part. end == length refuses
        // trailing junk such as "1h soon".
        return end > 0 && end == text.length() ? seconds : -1;
    }

    private static long unit(char unit) {
        switch (unit) {
            case 'd':
                return 86400;
            case 'h':
                return 3600;
            case 'm':
                return 60;
            default:
                // Only 's' reaches here, since PART allows no other unit.
                return 1;
        }
    }
}
