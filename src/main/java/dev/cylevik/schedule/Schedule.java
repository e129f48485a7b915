package dev.cylevik.schedule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * When one dimension opens or closes: every day, on some weekdays, or once. Times are wall-clock
 * times in the zone of the moment they are compared with.
 */
public final class Schedule {

    /** How a schedule repeats. */
    public enum Type {
        DAILY,
        WEEKLY,
        ONCE
    }

    /**
     * Output format only. Seconds are dropped here, so 18:00:30 shows as 18:00.
     */
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final String id;
    private final boolean opens;
    private final Type type;
    private final LocalTime time;
    /** The weekdays it runs on; every day for a daily schedule, none for a one-time one. */
    private final Set<DayOfWeek> days;
    /** The day of a one-time schedule, null for the others. */
    private final LocalDate date;

    private Schedule(String id, boolean opens, Type type, LocalTime time, Set<DayOfWeek> days, LocalDate date) {
        this.id = id;
        this.opens = opens;
        this.type = type;
        this.time = time;
        // Copied into an EnumSet so that days() lists them Monday first.
        EnumSet<DayOfWeek> copy = EnumSet.noneOf(DayOfWeek.class);
        // A weekly schedule built with an empty set is allowed here; nextAfter and lastAtOrBefore
        // then return null.
        copy.addAll(days);
        this.days = Collections.unmodifiableSet(copy);
        this.date = date;
    }

    public static Schedule daily(String id, boolean opens, LocalTime time) {
        return new Schedule(id, opens, Type.DAILY, time, EnumSet.allOf(DayOfWeek.class), null);
    }

    public static Schedule weekly(String id, boolean opens, Set<DayOfWeek> days, LocalTime time) {
        return new Schedule(id, opens, Type.WEEKLY, time, days, null);
    }

    public static Schedule once(String id, boolean opens, LocalDateTime at) {
        return new Schedule(id, opens, Type.ONCE, at.toLocalTime(), EnumSet.noneOf(DayOfWeek.class), at.toLocalDate());
    }

    public String id() {
        return id;
    }

    /** True when the schedule opens the dimension, false when it closes it. */
    public boolean opens() {
        return opens;
    }

    public Type type() {
        return type;
    }

    public LocalTime time() {
        return time;
    }

    public Set<DayOfWeek> days() {
        return days;
    }

    public LocalDate date() {
        return date;
    }

    /** The first occurrence strictly after {@code after}, in its zone; null when there is none. */
    public ZonedDateTime nextAfter(ZonedDateTime after) {
        if (type == Type.ONCE) {
            // ZonedDateTime.of moves a wall-clock time that falls in a daylight-saving gap forward
            // by the gap, so the occurrence can land later than the stored time.
            ZonedDateTime at = ZonedDateTime.of(date, time, after.getZone());
            // Strictly after: a moment equal to the occurrence has no next one, and lastAtOrBefore
            // returns it instead.
            return at.isAfter(after) ? at : null;
        }
        // Eight days reach the same weekday a week on, when today's time has passed.
        for (int i = 0; i <= 7; i++) {
            LocalDate day = after.toLocalDate().plusDays(i);
            ZonedDateTime at = ZonedDateTime.of(day, time, after.getZone());
            if (days.contains(day.getDayOfWeek()) && at.isAfter(after)) {
                return at;
            }
        }
        return null;
    }

    /** The latest occurrence at or before {@code moment}, in its zone; null when there is none. */
    public ZonedDateTime lastAtOrBefore(ZonedDateTime moment) {
        if (type == Type.ONCE) {
            ZonedDateTime at = ZonedDateTime.of(date, time, moment.getZone());
            return at.isAfter(moment) ? null : at;
        }
        // Walks back from the moment's own day. Example: Sunday 08:00, Mon/Sun at 09:00. Sunday
        // 09:00 is still ahead, so the Monday six days earlier answers.
        for (int i = 0; i <= 7; i++) {
            LocalDate day = moment.toLocalDate().minusDays(i);
            ZonedDateTime at = ZonedDateTime.of(day, time, moment.getZone());
            if (days.contains(day.getDayOfWeek()) && !at.isAfter(moment)) {
                return at;
            }
        }
        return null;
    }

    /** A time as {@code HH:mm}. */
    public static String formatTime(LocalTime time) {
        return CLOCK.format(time);
    }
}
