/*
 * Tests the rules beneath the commands directly: how durations are read, how schedules find their
 * next and last occurrence, and how they are read from and written to YAML. It also checks how bad
 * entries are refused, how config problems are counted, who may pass a closed dimension and how
 * colour codes are turned into section signs. Fixed moments in one named zone keep the weekday
 * arithmetic apart from the machine's clock and default zone.
 */
package dev.cylevik;

import static dev.cylevik.Harness.has;
import static dev.cylevik.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.cylevik.schedule.Schedule;
import dev.cylevik.schedule.ScheduleIO;
import dev.cylevik.util.Durations;

import java.io.File;
import java.io.StringReader;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.EnumSet;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: durations, schedules, config problems, access and colours. */
class RulesTest {

    /**
     * A named zone makes every ZonedDateTime below fall on the same weekday and hour on every
     * machine.
     */
    private static final ZoneId KYIV = ZoneId.of("Europe/Kiev");
    /** A Sunday. */
    private static final ZonedDateTime SUNDAY_NOON = ZonedDateTime.of(2026, 12, 13, 12, 0, 0, 0, KYIV);

    @TempDir
    File dir;

    @Test
    void durationsReadEveryTypedFormAndRefuseTheRest() {
        // Each unit is multiplied and the results summed: 1h 30m is 3600 plus 1800, 5400; 1d 10s
        // is 86400 plus 10, 86410.
        assertEquals(600, Durations.parseSeconds("10m"));
        assertEquals(5400, Durations.parseSeconds("1h 30m"));
        assertEquals(5400, Durations.parseSeconds("1H30M"));
        assertEquals(86410, Durations.parseSeconds("1d 10s"));
        // '0m' is valid and gives 0, since only an empty match leaves the end at 0 and returns -1.
        assertEquals(0, Durations.parseSeconds("0m"));
        // '30' has no unit, '-5m' and 'soon 1h' don't match at the start, and in '1h soon' and
        // '1h,30m' the chain breaks, so the text is not consumed to its end.
        for (String bad : new String[] {"soon", "", "30", "m", "1x", "1h soon", "soon 1h", "-5m", "1h,30m"}) {
            assertEquals(-1, Durations.parseSeconds(bad), bad);
        }
    }

    @Test
    void dailyAndWeeklySchedulesFindTheirNextAndLastOccurrence() {
        Schedule daily = Schedule.daily("d", true, LocalTime.of(18, 0));
        // From Sunday noon the next 18:00 is that evening. At 18:00 exactly, the search needs a
        // later time, so the next one falls on Monday.
        assertEquals(SUNDAY_NOON.withHour(18), daily.nextAfter(SUNDAY_NOON));
        assertEquals(SUNDAY_NOON.plusDays(1).withHour(18), daily.nextAfter(SUNDAY_NOON.withHour(18)));
        // Before 18:00 on Sunday the last occurrence is Saturday's, while exactly 18:00 counts as
        // its own.
        assertEquals(SUNDAY_NOON.minusDays(1).withHour(18), daily.lastAtOrBefore(SUNDAY_NOON));
        assertEquals(SUNDAY_NOON.withHour(18), daily.lastAtOrBefore(SUNDAY_NOON.withHour(18)));

        Schedule weekly = Schedule.weekly("w", false, EnumSet.of(DayOfWeek.MONDAY, DayOfWeek.SUNDAY), LocalTime.of(9, 0));
        assertEquals(SUNDAY_NOON.plusDays(1).withHour(9), weekly.nextAfter(SUNDAY_NOON));
        assertEquals(SUNDAY_NOON.withHour(9), weekly.lastAtOrBefore(SUNDAY_NOON));
        // At 08:00 on Sunday, that day's 09:00 still lies ahead, so the search goes back six days
        // to Monday.
        assertEquals(SUNDAY_NOON.minusDays(6).withHour(9), weekly.lastAtOrBefore(SUNDAY_NOON.withHour(8)));
        Schedule sundays = Schedule.weekly("s", true, EnumSet.of(DayOfWeek.SUNDAY), LocalTime.of(12, 0));
        // At exactly Sunday noon, today's occurrence is not later, so the eighth pass of the loop
        // (i = 7) finds next Sunday.
        assertEquals(SUNDAY_NOON.plusWeeks(1), sundays.nextAfter(SUNDAY_NOON));
    }

    @Test
    void aOneTimeScheduleHasNoNextOnceItPassed() {
        Schedule once = Schedule.once("o", true, LocalDateTime.of(2026, 12, 13, 12, 0));
        // One second earlier the single moment still lies ahead. From the moment itself nextAfter
        // is null, while lastAtOrBefore includes it.
        assertEquals(SUNDAY_NOON, once.nextAfter(SUNDAY_NOON.minusSeconds(1)));
        assertNull(once.nextAfter(SUNDAY_NOON));
        assertNull(once.lastAtOrBefore(SUNDAY_NOON.minusSeconds(1)));
        assertEquals(SUNDAY_NOON, once.lastAtOrBefore(SUNDAY_NOON));
    }

    @Test
    void schedulesWrittenToYamlReadBackTheSame() {
        YamlConfiguration config = new YamlConfiguration();
        ConfigurationSection section = config.createSection("schedules");
        // 'fri, weekends' splits into two parts that together give Friday, Saturday and Sunday.
        ScheduleIO.write(section, Schedule.weekly("Weekend", true, ScheduleIO.parseDays(ScheduleIO.splitDays("fri, weekends")),
                ScheduleIO.parseTime("12:00")));
        // The 30 seconds are written as 20:15:30 and read back through the optional seconds in the
        // time pattern.
        ScheduleIO.write(section, Schedule.once("timer", false, LocalDateTime.of(2026, 12, 31, 20, 15, 30)));
        // Saving to text and loading again tests the form on disk, not the objects in memory.
        YamlConfiguration read = YamlConfiguration.loadConfiguration(new StringReader(config.saveToString()));

        Schedule weekend = ScheduleIO.read(read.getConfigurationSection("schedules.Weekend"));
        assertEquals("Weekend", weekend.id());
        assertEquals(Schedule.Type.WEEKLY, weekend.type());
        assertEquals(EnumSet.of(DayOfWeek.FRIDAY, DayOfWeek.SATURDAY, DayOfWeek.SUNDAY), weekend.days());
        Schedule timer = ScheduleIO.read(read.getConfigurationSection("schedules.timer"));
        assertEquals(false, timer.opens());
        assertEquals(LocalTime.of(20, 15, 30), timer.time());
        assertEquals(ScheduleIO.parseDate("2026-12-31"), timer.date());
    }

    @Test
    void badScheduleEntriesAndWordsAreRefusedWithAReason() {
        YamlConfiguration config = new YamlConfiguration();
        // a fails at once on its action. b gets past action and time and fails on the type. c is
        // weekly with no days list, so an empty list reaches parseDays.
        config.set("a.action", "opne");
        config.set("b.action", "open");
        config.set("b.time", "18:00");
        config.set("b.type", "monthly");
        config.set("c.action", "close");
        config.set("c.time", "18:00");
        config.set("c.type", "weekly");
        assertThrows(IllegalArgumentException.class, () -> ScheduleIO.read(config.getConfigurationSection("a")));
        assertEquals("type must be daily, weekly or once, not 'monthly'",
                assertThrows(IllegalArgumentException.class, () -> ScheduleIO.read(config.getConfigurationSection("b"))).getMessage());
        assertThrows(IllegalArgumentException.class, () -> ScheduleIO.read(config.getConfigurationSection("c")));
        // The month has no 30th day, so date parsing fails and is reported as
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ScheduleIO.parseDate("2026-02-30"));
        assertThrows(IllegalArgumentException.class, () -> ScheduleIO.parseTime("18h"));
        assertThrows(IllegalArgumentException.class, () -> ScheduleIO.parseDays(List.of("sat", "someday")));
    }

    @Test
    void everyProblemInConfigIsLoggedAndCountedOnReload() throws Exception {
        try (Harness h = new Harness(dir)) {
            // Each change adds one problem, five in all, and the reload lists every one of them.
            h.configure("timezone", "Nowhere/Here");
            h.configure("reminders.times", List.of("1m", "later"));
            h.configure("dimensions.nether.schedules.broken", "not a section");
            h.configure("dimensions.nether.schedules.typo.action", "opem");
            h.configure("dimensions.end", null);
            String out = h.run("cylevik reload");
            has(out, "Unknown timezone 'Nowhere/Here'", "'later' is not a duration", "schedules.broken is not a section",
                    "schedules.typo: action must be open or close", "dimensions.end is missing",
                    "Reloaded, but config.yml has 5 problem(s)");
        }
    }

    @Test
    void onlyBypassOrAnAllowedPermissionOpensAClosedDimension() throws Exception {
        try (Harness h = new Harness(dir)) {
            // all and end hold a bypass that covers the End, and vip holds the permission just
            // added. nether's bypass covers only the Nether, and plain holds nothing.
            h.run("cylevik access end add group.vip", "join all cylevik.bypass", "join end cylevik.bypass.end",
                    "join nether cylevik.bypass.nether", "join vip group.vip", "join plain");
            for (String name : new String[] {"all", "end", "vip"}) {
                has(h.run("portal " + name + " world_the_end"), name + " is now in world_the_end");
            }
            for (String name : new String[] {"nether", "plain"}) {
                lacks(h.run("portal " + name + " world_the_end"), name + " is now in world_the_end");
            }
        }
    }

    @Test
    void colourCodesAndHexColoursBecomeSectionSigns() {
        // &#ff8800 becomes §x and then one § before each hex digit, and &A becomes §a. &z and the
        // lone & have no colour, so they stay as they are.
        assertEquals("\u00A7x\u00A7f\u00A7f\u00A78\u00A78\u00A70\u00A70Hi \u00A7aA &z &", Messages.color("&#ff8800Hi &AA &z &"));
    }
}
