package dev.cylevik;

import dev.cylevik.schedule.Schedule;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * All the text the player sees.
 * <p>
 * The plugin talks in the language set in config.yml.
 * <p>
 * The bundled languages are always exported into lang/ when missing, so a server owner can read the
 * defaults and copy them when they want to translate. Translations that are missing a key fall back
 * to the bundled messages, and from there to the bundled English.
 */
public final class Messages {

    public static final String[] BUNDLED = {"en", "uk", "ru"};

    /**
     * Includes X so that a "&x" written by hand is turned into a section sign like the others.
     */
    private static final String COLOR_CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final Pattern HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    private final JavaPlugin plugin;

    private YamlConfiguration lang = new YamlConfiguration();
    private Locale locale = Locale.ENGLISH;
    private DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH);
    private String prefix = "";

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies the bundled languages out of the jar (so there is something to read), loads the one the
     * config asks for and hooks the bundled messages up as defaults for anything the chosen file is
     * missing.
     */
    public void load(String language) {
        // Existing files are never overwritten, so server owners' edits survive a restart.
        for (String name : BUNDLED) {
            File file = new File(plugin.getDataFolder(), "lang/" + name + ".yml");
            if (!file.exists()) {
                plugin.saveResource("lang/" + name + ".yml", false);
            }
        }

        // A null language falls back to English; the code is lower-cased so "UK" finds uk.yml.
        String code = language == null ? "en" : language.toLowerCase(Locale.ROOT);
        File file = new File(plugin.getDataFolder(), "lang/" + code + ".yml");
        if (!file.exists()) {
            plugin.getLogger().warning("Language file lang/" + code + ".yml not found, using English.");
            code = "en";
            file = new File(plugin.getDataFolder(), "lang/en.yml");
        }

        YamlConfiguration chosen = YamlConfiguration.loadConfiguration(file);

        // Defaults chain: chosen file, then bundled file of the same code, then bundled English;
        // an unknown code with no bundled file goes straight to English.
        YamlConfiguration bundled = bundled(code);
        if (bundled == null) {
            bundled = bundled("en");
        }
        if (bundled != null) {
            YamlConfiguration english = bundled("en");
            // Skips setting English as defaults of itself.
            if (english != null && bundled != english) {
                bundled.setDefaults(english);
            }
            chosen.setDefaults(bundled);
        }

        this.lang = chosen;
        // The locale comes from the language file, not the config code, and drives day names and
        // date formats.
        this.locale = Locale.forLanguageTag(Objects.requireNonNullElse(lang.getString("locale"), "en"));
        try {
            // An invalid pattern in the file would otherwise break loading; the default pattern is
            // kept with the file's locale.
            this.dateFormat = DateTimeFormatter.ofPattern(
                    Objects.requireNonNullElse(lang.getString("time.date-format"), "EEE, d MMM"), locale);
        } catch (IllegalArgumentException e) {
            plugin.getLogger().warning("Bad time.date-format in language file, using the default one.");
            this.dateFormat = DateTimeFormatter.ofPattern("EEE, d MMM", locale);
        }
        this.prefix = color(Objects.requireNonNullElse(lang.getString("prefix"), ""));
    }

    private YamlConfiguration bundled(String code) {
        InputStream in = plugin.getResource("lang/" + code + ".yml");
        if (in == null) {
            return null;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(reader);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Could not read bundled language " + code, e);
            return null;
        }
    }

    /**
     * The raw message for {@code key}, from the language file or its bundled defaults, or the key
     * itself if none of them has it.
     */
    public String raw(String key) {
        // Asked without a default, so the defaults chain answers; a key missing even there shows as
        // the key itself, which makes gaps visible in game.
        return Objects.requireNonNullElse(lang.getString(key), key);
    }

    /** The message with its placeholders filled in and all colour codes applied. */
    public String get(String key, Object... replacements) {
        return color(apply(raw(key), replacements));
    }

    /** A list message, each line with placeholders filled in and colour codes applied. */
    public List<String> list(String key, Object... replacements) {
        List<String> out = new ArrayList<>();
        for (String line : lang.getStringList(key)) {
            out.add(color(apply(line, replacements)));
        }
        return out;
    }

    /** Sends a chat message with the language's prefix. Nothing is sent for an empty message. */
    public void send(CommandSender to, String key, Object... replacements) {
        String text = raw(key);
        // Setting a message to "" in the language file turns that message off.
        if (text.isEmpty()) {
            return;
        }
        to.sendMessage(prefix + color(apply(text, replacements)));
    }

    /** Like {@link #send} but without the prefix. */
    public void sendPlain(CommandSender to, String key, Object... replacements) {
        String text = raw(key);
        if (text.isEmpty()) {
            return;
        }
        to.sendMessage(color(apply(text, replacements)));
    }

    public String prefix() {
        return prefix;
    }

    /** The dimension's name, with colour codes still not applied. */
    public String dimension(Dimension dimension) {
        return raw("dimension." + dimension.key());
    }

    public String state(boolean open) {
        return raw(open ? "state.open" : "state.closed");
    }

    public String action(boolean open) {
        return raw(open ? "action.open" : "action.close");
    }

    /**
     * A length of time such as "3 days 4 hours". At most the two biggest units are shown, and a
     * negative or zero length reads as zero seconds.
     */
    public String duration(long totalSeconds) {
        if (totalSeconds < 0) {
            totalSeconds = 0;
        }
        // Example: 273780 seconds are 3 days, 4 hours, 3 minutes, 0 seconds, shown as "3 days 4
        // hours" in the file's units.
        long days = totalSeconds / 86400L;
        long hours = totalSeconds % 86400L / 3600L;
        long minutes = totalSeconds % 3600L / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder out = new StringBuilder();
        int used = 0;
        // Minutes are skipped once there are days, seconds once there are days or hours.
        if (days > 0) {
            used = append(out, days, "day", used);
        }
        if (hours > 0 && used < 2) {
            used = append(out, hours, "hour", used);
        }
        if (minutes > 0 && used < 2 && days == 0) {
            used = append(out, minutes, "minute", used);
        }
        // Falls back to seconds when nothing else was written, so 0 or a negative length reads "0"
        // seconds, never an empty string.
        if (seconds > 0 && used < 2 && days == 0 && hours == 0 || out.length() == 0) {
            append(out, seconds, "second", used);
        }
        return out.toString();
    }

    private int append(StringBuilder out, long value, String unit, int used) {
        if (out.length() > 0) {
            out.append(' ');
        }
        out.append(value).append(raw("time.units." + unit));
        return used + 1;
    }

    /** A point in time as the player would read it: "today"/"tomorrow" with a clock time, or a date and time. */
    public String moment(ZonedDateTime at, ZonedDateTime now) {
        String clock = CLOCK.format(at);
        LocalDate day = at.toLocalDate();
        // "Today" is judged in the zone of the target time, so both dates are compared on the same
        // calendar.
        LocalDate today = now.withZoneSameInstant(at.getZone()).toLocalDate();
        if (day.equals(today)) {
            return apply(raw("time.today"), "time", clock);
        }
        if (day.equals(today.plusDays(1))) {
            return apply(raw("time.tomorrow"), "time", clock);
        }
        return apply(raw("time.other"), "date", dateFormat.format(at), "time", clock);
    }

    /** Describes a schedule in a line such as "every day 12:00". */
    public String describe(Schedule schedule) {
        String time = Schedule.formatTime(schedule.time());
        switch (schedule.type()) {
            case DAILY:
                return apply(raw("schedule.daily"), "time", time);
            case WEEKLY:
                StringBuilder days = new StringBuilder();
                for (DayOfWeek day : schedule.days()) {
                    if (days.length() > 0) {
                        days.append(", ");
                    }
                    days.append(day.getDisplayName(TextStyle.SHORT, locale));
                }
                return apply(raw("schedule.weekly"), "days", days, "time", time);
            default:
                return apply(raw("schedule.once"), "date", dateFormat.format(schedule.date()), "time", time);
        }
    }

    /**
     * Fills {@code {name}} placeholders from name/value pairs, in the order given.
     */
    public static String apply(String text, Object... replacements) {
        if (text == null) {
            return "";
        }
        String out = text;
        // Pairs are name then value; an odd last element is ignored. Each pass works on the output
        // so far, so a value containing a later {name} is replaced too.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            out = out.replace("{" + replacements[i] + "}", String.valueOf(replacements[i + 1]));
        }
        return out;
    }

    /**
     * Applies {@code &} colour codes, including the {@code &#rrggbb} hex form. Upper case codes are
     * accepted and turned into lower case ones.
     */
    public static String color(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        Matcher matcher = HEX.matcher(text);
        // Hex codes are replaced first, because the single-code pass below would otherwise read
        // the "&#" form as plain text and leave it.
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(hex(matcher.group(1))));
        }
        matcher.appendTail(buffer);

        char[] chars = buffer.toString().toCharArray();
        // Stops before the last char, so a trailing "&" stays as it is.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && COLOR_CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    private static String hex(String rgb) {
        // Example: "ff8800" becomes §x§f§f§8§8§0§0, the form the client reads as one hex colour.
        StringBuilder out = new StringBuilder("\u00A7x");
        for (char c : rgb.toCharArray()) {
            out.append('\u00A7').append(c);
        }
        return out.toString();
    }

    /** Shows a title and subtitle. */
    public void title(Player player, String title, String subtitle) {
        // Fade in, stay and fade out are in ticks: 0.5 s, 2.5 s and 0.75 s.
        player.sendTitle(title, subtitle, 10, 50, 15);
    }
}
