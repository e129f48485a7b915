package dev.cylevik.schedule;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Schedules in config.yml and in commands. An entry of {@code dimensions.<dim>.schedules} is
 * named by its key and holds {@code action} (open or close), {@code type} (daily, weekly or once),
 * {@code time}, and {@code days} for weekly or {@code date} for once.
 */
public final class ScheduleIO {

    /** Seconds are optional, so a countdown stored to the second reads back the same. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm[:ss]");

    private ScheduleIO() {
    }

    /** Reads one entry; throws IllegalArgumentException saying what is wrong with it. */
    public static Schedule read(ConfigurationSection entry) {
        String id = entry.getName();
        boolean opens = parseAction(entry.getString("action"));
        LocalTime time = parseTime(entry.getString("time"));
        // A missing type becomes "" and falls to the default error, which prints ''.
        String type = entry.getString("type", "");
        // Action and time are parsed before the type is looked at, so an entry with a bad action
        // fails on that first, whatever its type.
        switch (type.trim().toLowerCase(Locale.ROOT)) {
            case "daily":
                return Schedule.daily(id, opens, time);
            case "weekly":
                // A missing days list reads as empty, which parseDays refuses.
                return Schedule.weekly(id, opens, parseDays(entry.getStringList("days")), time);
            case "once":
                return Schedule.once(id, opens, LocalDateTime.of(parseDate(entry.getString("date")), time));
            default:
                throw new IllegalArgumentException("type must be daily, weekly or once, not '" + type + "'");
        }
    }

    /** Writes the schedule under its id, the way {@link #read} reads it. */
    public static void write(ConfigurationSection schedules, Schedule schedule) {
        // createSection replaces whatever was already stored under this id.
        ConfigurationSection entry = schedules.createSection(schedule.id());
        entry.set("action", schedule.opens() ? "open" : "close");
        entry.set("type", schedule.type().name().toLowerCase(Locale.ROOT));
        // LocalTime writes seconds only when there are some, as in 18:00 or 18:00:30.
        entry.set("time", schedule.time().toString());
        if (schedule.type() == Schedule.Type.WEEKLY) {
            List<String> days = new ArrayList<>();
            for (DayOfWeek day : schedule.days()) {
                // Three-letter lower-case names are the only single-day form that day() reads
                // back.
                days.add(day.name().substring(0, 3).toLowerCase(Locale.ROOT));
            }
            entry.set("days", days);
        }
        if (schedule.type() == Schedule.Type.ONCE) {
            // ISO form yyyy-MM-dd, the same form parseDate reads.
            entry.set("date", schedule.date().toString());
        }
    }

    /** {@code open} is true, {@code close} false. */
    public static boolean parseAction(String input) {
        // Null and blank both fall to the error, which then quotes the raw input.
        switch (input == null ? "" : input.trim().toLowerCase(Locale.ROOT)) {
            case "open":
                return true;
            case "close":
                return false;
            default:
                throw new IllegalArgumentException("action must be open or close, not '" + input + "'");
        }
    }

    /** A time such as {@code 18:00}. */
    public static LocalTime parseTime(String input) {
        try {
            // H accepts 9:00 as well as 09:00; 25:00 and 18h are refused.
            return LocalTime.parse(input == null ? "" : input.trim(), TIME);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("time must be like 18:00, not '" + input + "'");
        }
    }

    /** A date such as {@code 2026-12-31}. */
    public static LocalDate parseDate(String input) {
        try {
            // Strict ISO parsing: 2026-02-30 is refused, not rolled into March.
            return LocalDate.parse(input == null ? "" : input.trim());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("date must be like 2026-12-31, not '" + input + "'");
        }
    }

    /** {@code sat,sun} as its parts. */
    public static List<String> splitDays(String input) {
        List<String> parts = new ArrayList<>();
        for (String part : input.split(",")) {
            // Empty pieces from "sat,,sun" or a trailing comma are dropped, not passed on as day
            // names.
            if (!part.isBlank()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    /** Days as mon … sun, {@code weekends} and {@code weekdays}; at least one. */
    public static Set<DayOfWeek> parseDays(List<String> names) {
        // A set, so repeats such as "fri, weekends, sat" collapse: that gives Fri, Sat, Sun.
        Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
        for (String name : names) {
            String day = name.trim().toLowerCase(Locale.ROOT);
            if (day.equals("weekends")) {
                days.add(DayOfWeek.SATURDAY);
                days.add(DayOfWeek.SUNDAY);
            } else if (day.equals("weekdays")) {
                days.addAll(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
            } else {
                days.add(day(day));
            }
        }
        if (days.isEmpty()) {
            throw new IllegalArgumentException("no days given, use mon,tue,... or weekends or weekdays");
        }
        return days;
    }

    private static DayOfWeek day(String name) {
        for (DayOfWeek day : DayOfWeek.values()) {
            // Only the three-letter form matches, in any case; "monday" is refused.
            if (day.name().substring(0, 3).equalsIgnoreCase(name)) {
                return day;
            }
        }
        throw new IllegalArgumentException("unknown day '" + name + "', use mon, tue, wed, thu, fri, sat or sun");
    }
}
