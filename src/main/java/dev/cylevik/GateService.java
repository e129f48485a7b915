/*
 * Keeps the live open or closed state of each dimension gate and drives every change of it. load()
 * reads config.yml into per-dimension settings and global switches, loadState() and saveState()
 * keep the flags in data.yml, and restoreFromSchedule() catches up on schedules that came due
 * while the server was down. From then on, tick() compares the previous and current wall-clock
 * second, sends reminders and applies the latest schedule that came due through change(), which
 * raises a cancellable event, persists, announces and evacuates. load() must run before
 * loadState(), which reads defaultOpen, and loadState() before restoreFromSchedule(), which reads
 * lastChange.
 */
package dev.cylevik;

import dev.cylevik.api.DimensionStateChangeEvent;
import dev.cylevik.schedule.Schedule;
import dev.cylevik.schedule.ScheduleIO;
import dev.cylevik.util.Durations;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/** Runtime state of the gates: open/closed, countdowns, notifications. */
public final class GateService {

    /** Reserved id of the live countdown schedule. */
    public static final String TIMER_ID = "timer";
    /** How far ahead to look for an upcoming state change. */
    private static final int LOOKAHEAD_DAYS = 8;

    private final CyleVik plugin;
    private final Messages messages;

    /**
     * Rebuilt by load() with one entry per Dimension; most methods call settings.get(dimension)
     * without a null check, so load() must have run first.
     */
    private final Map<Dimension, DimensionSettings> settings = new EnumMap<>(Dimension.class);
    /**
     * A dimension with no entry reads as open in isOpen().
     */
    private final Map<Dimension, Boolean> open = new EnumMap<>(Dimension.class);
    /**
     * Epoch millis of each dimension's last state change, stored as "changed" in data.yml;
     * restoreFromSchedule() only replays schedule times after it.
     */
    private final Map<Dimension, Long> lastChange = new EnumMap<>(Dimension.class);

    /** Nearest upcoming change per dimension; wiped every second. Null means none. */
    private final Map<Dimension, Change> changeCache = new EnumMap<>(Dimension.class);
    /**
     * Epoch millis of the last blocked or bypass message sent to each player, shared by both
     * kinds; forget() drops a player's entry.
     */
    private final Map<UUID, Long> messageCooldown = new HashMap<>();
    private final File dataFile;

    private ZoneId zone = ZoneId.systemDefault();
    /**
     * Stored in millis; load() reads seconds and multiplies, so the config value 3 becomes 3000.
     */
    private long cooldownMillis = 3000;
    private boolean blockOtherTeleports = true;
    private boolean blockEntities;
    private boolean evacuateOnClose = true;
    private boolean notifyBypass = true;
    private boolean restoreOnStartup = true;

    private boolean announceChat = true;
    private boolean announceTitle = true;
    private boolean announceSound = true;
    private String openSound = "";
    private String closeSound = "";
    private float volume = 1f;
    private float pitch = 1f;

    private boolean remindersEnabled = true;
    /**
     * Reminder thresholds in seconds, kept unique and sorted largest first by load().
     */
    private List<Long> reminderTimes = new ArrayList<>();
    /**
     * Reminders at or below this many seconds also show a title.
     */
    private long reminderTitleBelow = 10;

    /** Anything in config.yml the reload could not understand, for the reload message. */
    private int problems;

    /** Last wall-clock second seen by {@link #tick()}, to detect jumps and dedup. */
    private ZonedDateTime lastTick;
    /**
     * Epoch second for which changeCache is valid; Long.MIN_VALUE never matches a real second, so
     * the next nextChange() call starts from an empty cache.
     */
    private long cacheSecond = Long.MIN_VALUE;

    GateService(CyleVik plugin, Messages messages) {
        this.plugin = plugin;
        this.messages = messages;
        // Only the path is fixed here; nothing is read until loadState().
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
    }

    // ---------------------------------------------------------------- loading

    /** Re-reads every setting from config.yml. Called at startup and on reload. */
    int load() {
        FileConfiguration config = plugin.getConfig();
        // Reset so the returned count covers this reload only.
        problems = 0;

        // A missing key falls back to "server", which picks the system zone below.
        String tz = config.getString("timezone", "server").trim();
        if (tz.isEmpty() || tz.equalsIgnoreCase("server") || tz.equalsIgnoreCase("system")) {
            zone = ZoneId.systemDefault();
        } else {
            try {
                zone = ZoneId.of(tz);
            } catch (Exception notFound) {
                // Older JDKs only know Kyiv by its former id.
                if (tz.equalsIgnoreCase("Europe/Kyiv")) {
                    zone = ZoneId.of("Europe/Kiev");
                } else {
                    plugin.getLogger().warning("Unknown timezone '" + tz + "', using the server time zone.");
                    zone = ZoneId.systemDefault();
                    // An unknown zone is counted as a problem but does not stop the reload.
                    problems++;
                }
            }
        }

        // Negative values clamp to 0, which lets every message through the cooldown.
        cooldownMillis = Math.max(0, config.getLong("message-cooldown", 3)) * 1000;
        blockOtherTeleports = config.getBoolean("block-other-teleports", true);
        blockEntities = config.getBoolean("block-entities", false);
        evacuateOnClose = config.getBoolean("evacuate-on-close", true);
        notifyBypass = config.getBoolean("notify-bypass", true);
        restoreOnStartup = config.getBoolean("restore-state-on-startup", true);

        announceChat = config.getBoolean("announcements.chat", true);
        announceTitle = config.getBoolean("announcements.title", true);
        announceSound = config.getBoolean("announcements.sound", true);
        openSound = soundKey(config.getString("announcements.open-sound", ""));
        closeSound = soundKey(config.getString("announcements.close-sound", ""));
        // Volume and pitch are taken as given, with no range check.
        volume = (float) config.getDouble("announcements.volume", 1.0);
        pitch = (float) config.getDouble("announcements.pitch", 1.0);

        remindersEnabled = config.getBoolean("reminders.enabled", true);
        reminderTitleBelow = config.getLong("reminders.title-below", 10);
        // A new list, so thresholds from a previous reload do not linger.
        reminderTimes = new ArrayList<>();
        for (String raw : config.getStringList("reminders.times")) {
            long seconds = Durations.parseSeconds(raw);
            // Zero or negative results are treated as unreadable and skipped, so a threshold of
            // zero seconds cannot be set.
            if (seconds <= 0) {
                plugin.getLogger().warning("reminders.times: '" + raw + "' is not a duration, skipped.");
                problems++;
                continue;
            }
            // Two entries that parse to the same number of seconds keep only one threshold.
            if (!reminderTimes.contains(seconds)) {
                reminderTimes.add(seconds);
            }
        }
        // Largest first matters to remind(): it sends only the first crossed threshold, so with
        // 300, 60 and 10 and a jump from 400 to 5 seconds left, only the 300 reminder goes out.
        Collections.sort(reminderTimes, Collections.reverseOrder());

        // Cleared and refilled for every Dimension, so each has an entry afterwards.
        settings.clear();
        for (Dimension dimension : Dimension.values()) {
            DimensionSettings loaded = DimensionSettings.read(dimension,
                    config.getConfigurationSection("dimensions." + dimension.key()),
                    plugin.getLogger());
            // Problems found inside a dimension section add to the total shown in the reload
            // message.
            problems += loaded.problems;
            settings.put(dimension, loaded);
        }
        // Schedules may have changed, so cached next changes are dropped.
        invalidate();
        return problems;
    }

    /** "ENTITY_ENDERMAN_TELEPORT" -> "entity.enderman.teleport". */
    private static String soundKey(String raw) {
        // A null value disables the sound, since playToAll() skips an empty key.
        if (raw == null) return "";
        String key = raw.trim().toLowerCase(Locale.ROOT);
        // The namespace prefix is dropped after lower-casing, so any case of it is removed.
        if (key.startsWith("minecraft:")) key = key.substring("minecraft:".length());
        // An enum-style name is all upper case with underscores and no dot.
        if (raw.trim().equals(raw.trim().toUpperCase(Locale.ROOT))
                && raw.contains("_") && !raw.contains(".")) {
            key = key.replace('_', '.');
        }
        return key;
    }

    /** Reads the persisted open/closed flags. First run takes them from default-open. */
    void loadState() {
        // Bukkit returns an empty configuration when the file is missing, so on first run every
        // dimension takes its defaultOpen.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(dataFile);
        long now = System.currentTimeMillis();
        for (Dimension dimension : Dimension.values()) {
            String path = "states." + dimension.key();
            if (data.isSet(path + ".open")) {
                open.put(dimension, data.getBoolean(path + ".open"));
                // A stored flag without a timestamp counts as changed now, so
                // restoreFromSchedule() replays nothing older for it.
                lastChange.put(dimension, data.getLong(path + ".changed", now));
            } else {
                open.put(dimension, settings.get(dimension).defaultOpen);
                lastChange.put(dimension, now);
            }
        }
        // Writes the file straight away, so a first run leaves a complete data.yml behind.
        saveState();
    }

    void saveState() {
        // The whole file is rebuilt from the maps, so any other keys in data.yml are not kept.
        YamlConfiguration data = new YamlConfiguration();
        for (Dimension dimension : Dimension.values()) {
            String path = "states." + dimension.key();
            data.set(path + ".open", isOpen(dimension));
            data.set(path + ".changed", lastChange.get(dimension));
        }
        try {
            // A folder that cannot be created is reported through the same log line as a failed
            // save.
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                throw new IOException("cannot create " + plugin.getDataFolder());
            }
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save data.yml", e);
        }
    }

    /**
     * Applies whatever the schedules say now, in case the server slept through a change,
     * and drops one time schedules that have already happened.
     */
    void restoreFromSchedule() {
        // Seconds-truncated now, the same clock tick() uses, so lastTick below lines up with it.
        ZonedDateTime now = now();
        boolean configChanged = false;

        for (Dimension dimension : Dimension.values()) {
            DimensionSettings dim = settings.get(dimension);
            // The last change moment is read in the configured zone so it compares directly with
            // schedule times.
            ZonedDateTime since = ZonedDateTime.ofInstant(
                    Instant.ofEpochMilli(lastChange.get(dimension)), zone);

            Schedule latest = null;
            ZonedDateTime latestAt = null;
            for (Schedule schedule : dim.schedules.values()) {
                // Only occurrences strictly after the last change count, so a schedule already
                // applied before shutdown is not replayed.
                ZonedDateTime at = schedule.lastAtOrBefore(now);
                // The latest due time wins; on equal times the schedule seen first is kept.
                if (at != null && at.isAfter(since) && (latestAt == null || at.isAfter(latestAt))) {
                    latest = schedule;
                    latestAt = at;
                }
            }
            // With restore-state-on-startup off the state is left as stored, but the cleanup below
            // still runs.
            if (restoreOnStartup && latest != null && latest.opens() != isOpen(dimension)) {
                plugin.getLogger().info("Missed schedule '" + latest.id() + "' while offline, "
                        + dimension.key() + " is now " + (latest.opens() ? "open" : "closed") + ".");
                // No announcement here; change() logs the new state, and a close still evacuates
                // when evacuate-on-close is on.
                setState(dimension, latest.opens(), DimensionStateChangeEvent.Cause.STARTUP, false);
            }

            for (Iterator<Schedule> it = dim.schedules.values().iterator(); it.hasNext();) {
                Schedule schedule = it.next();
                // One time schedules with no future occurrence are dropped from memory and
                // config.yml whatever restoreOnStartup says.
                if (schedule.type() == Schedule.Type.ONCE && schedule.nextAfter(now) == null) {
                    removeFromConfig(dimension, schedule.id());
                    // Removed through the iterator so the values view can be changed while it is
                    // walked.
                    it.remove();
                    configChanged = true;
                }
            }
        }
        if (configChanged) {
            // config.yml is written once, after all dimensions, and only if something was removed.
            plugin.saveConfig();
        }
        invalidate();
        // Seeds lastTick so the first tick() compares against this moment instead of only
        // recording it.
        lastTick = now;
    }

    // ---------------------------------------------------------------- queries

    public ZoneId zone() {
        return zone;
    }

    public ZonedDateTime now() {
        // Whole seconds only, so tick() can never visit the same second twice.
        return ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS);
    }

    public boolean isOpen(Dimension dimension) {
        Boolean flag = open.get(dimension);
        // A missing flag reads as open, so an unloaded dimension never blocks anyone.
        return flag == null || flag;
    }

    public Dimension dimensionOf(World world) {
        // A null world belongs to no dimension.
        if (world == null) {
            return null;
        }
        // Returns the first dimension whose settings claim the world, and null for worlds no
        // dimension claims.
        for (DimensionSettings dim : settings.values()) {
            if (dim.contains(world)) {
                return dim.dimension;
            }
        }
        return null;
    }

    public boolean canEnter(Player player, Dimension dimension) {
        // Open gates and NPCs pass before any permission is checked.
        if (isOpen(dimension) || isNpc(player)) {
            return true;
        }
        // Either the global bypass node or the node for this dimension, e.g. "cylevik.bypass."
        // plus the dimension key, lets the player in.
        if (player.hasPermission("cylevik.bypass")
                || player.hasPermission("cylevik.bypass." + dimension.key())) {
            return true;
        }
        // Extra permission nodes listed for this dimension in config.yml also grant entry.
        for (String node : settings.get(dimension).allowedPermissions) {
            if (player.hasPermission(node)) {
                return true;
            }
        }
        return false;
    }

    /** NPC plugins mark their players with "NPC" metadata. */
    public static boolean isNpc(Player player) {
        return player.hasMetadata("NPC");
    }

    public boolean blockOtherTeleports() {
        return blockOtherTeleports;
    }

    /** True only when there is text to show and the chat switch is on. */
    public boolean announcesChat() {
        // Only the plain "announce.opened" text is checked here, not the other announcement keys.
        return announceChat && !messages.raw("announce.opened").isEmpty();
    }

    public boolean blockEntities() {
        return blockEntities;
    }

    // ------------------------------------------------------------- state flips

    /** How a state change left its dimension. */
    public enum Result {
        /** The gate was opened or closed. */
        CHANGED,
        /** Already in that state, so only the timer was updated. */
        TIMER_ONLY,
        /** Already in that state and no timer was requested. Nothing happened. */
        UNCHANGED,
        /** A listener cancelled the change. */
        CANCELLED
    }

    public boolean setState(Dimension dimension, boolean opening,
                            DimensionStateChangeEvent.Cause cause, boolean announce) {
        // A duration of -1 means no timer, so announceChange() uses the untimed message keys.
        return change(dimension, opening, cause, announce, -1);
    }

    /**
     * Sets the state unless it already matches or the state change event is cancelled.
     * Returns true if the state changed.
     */
    private boolean change(Dimension dimension, boolean opening,
                           DimensionStateChangeEvent.Cause cause, boolean announce, long forSeconds) {
        // Returns early without firing the event, so lastChange and data.yml stay untouched when
        // nothing would change.
        if (isOpen(dimension) == opening) {
            return false;
        }
        DimensionStateChangeEvent event = new DimensionStateChangeEvent(dimension, opening, cause);
        // The event fires before any state is touched, so a listener that cancels leaves
        // everything as it was.
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        open.put(dimension, opening);
        // The timestamp is taken before saving so data.yml records this change.
        lastChange.put(dimension, System.currentTimeMillis());
        saveState();
        // The cached next change depended on the old state, so it must be dropped.
        invalidate();

        if (announce) {
            announceChange(dimension, opening, forSeconds);
        } else {
            // Without an announcement the change is still logged.
            plugin.getLogger().info(dimension.key() + " is now " + (opening ? "open" : "closed") + ".");
        }
        // Evacuation runs after the flag is stored, so canEnter() already sees the gate as closed.
        if (!opening && evacuateOnClose) {
            evacuate(dimension);
        }
        return true;
    }

    /**
     * Sets the state and, for a positive duration, plants a countdown that lands on the
     * opposite state. Any timer already running is replaced.
     */
    public Result setStateFor(Dimension dimension, boolean opening, long seconds,
                              DimensionStateChangeEvent.Cause cause) {
        // change() returns false both when the state already matched and when a listener
        // cancelled, so the state is checked again next.
        boolean changed = change(dimension, opening, cause, true, seconds);
        // Still in the other state means the event was cancelled; an already matching state passes
        // on to the timer handling.
        if (isOpen(dimension) != opening) {
            return Result.CANCELLED;
        }

        // Any running timer is replaced even when no new one is requested, which is how a zero
        // duration clears it.
        boolean hadTimer = settings.get(dimension).schedules.containsKey(TIMER_ID);
        if (hadTimer) {
            removeSchedule(dimension, TIMER_ID);
        }
        if (seconds > 0) {
            // Opening for 600 seconds at 12:00:00 plants a one time "timer" schedule that closes
            // the gate at 12:10:00 in the configured zone.
            ZonedDateTime at = now().plusSeconds(seconds);
            addSchedule(dimension, Schedule.once(TIMER_ID, !opening, at.toLocalDateTime()));
        }
        if (changed) return Result.CHANGED;
        // Already open with seconds 0 and no timer gives UNCHANGED; the same with a running timer
        // removes it and gives TIMER_ONLY.
        return (seconds <= 0 && !hadTimer) ? Result.UNCHANGED : Result.TIMER_ONLY;
    }

    // ----------------------------------------------------------- evacuate/kick

    /** Sends every non bypassing player out of a just closed dimension. */
    public void evacuate(Dimension dimension) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players who may still enter, through bypass or an allowed permission, stay where
            // they are.
            if (dimensionOf(player.getWorld()) == dimension && !canEnter(player, dimension)) {
                messages.send(player, "blocked.evacuated", "dimension", messages.dimension(dimension));
                // force makes even a NONE redirect move the player.
                sendAway(player, dimension, true);
            }
        }
    }

    /** Sends the player to the configured redirect for {@code dimension}. */
    public void sendAway(Player player, Dimension dimension, boolean force) {
        // An offline player is skipped quietly.
        if (!player.isOnline()) return;
        Redirect redirect = settings.get(dimension).redirect;
        // With force, a NONE redirect falls through to safeTarget(), which picks the main spawn
        // when the redirect has no location.
        if (redirect.type() == Redirect.Type.NONE && !force) {
            return;
        }
        if (redirect.type() == Redirect.Type.COMMAND) {
            // Both placeholder styles are replaced by the player's name.
            String command = redirect.command()
                    .replace("%player%", player.getName())
                    .replace("{player}", player.getName());
            boolean ran;
            try {
                // Runs as the console; an exception counts the same as a command that did not run.
                ran = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Redirect command failed: /" + command, e);
                ran = false;
            }
            // A command that did not run falls back to spawn.
            if (!ran) {
                plugin.getLogger().warning("Redirect command '/" + command + "' did not run"
                        + ", sending " + player.getName() + " to spawn instead.");
                teleport(player, Redirect.mainSpawn());
                return;
            }
            // Shortly after, send the player to spawn if the command did not move them out.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (player.isOnline() && dimensionOf(player.getWorld()) == dimension
                        && !canEnter(player, dimension)) {
                    teleport(player, Redirect.mainSpawn());
                }
            }, 10L);
            return;
        }
        teleport(player, safeTarget(player, dimension));
    }

    /**
     * The configured redirect location if the player may enter its dimension, the main
     * spawn otherwise.
     */
    public Location safeTarget(Player player, Dimension dimension) {
        // A missing location and one inside a dimension closed to this player both fall back to
        // the main spawn.
        Location target = settings.get(dimension).redirect.location();
        if (target == null || blockedFor(player, target)) {
            target = Redirect.mainSpawn();
        }
        return target;
    }

    private boolean blockedFor(Player player, Location location) {
        // Worlds no dimension claims are never blocked.
        Dimension other = dimensionOf(location.getWorld());
        return other != null && !canEnter(player, other);
    }

    /** Dismounts the player and resets fall distance before teleporting. */
    private void teleport(Player player, Location location) {
        if (player.isInsideVehicle()) {
            // The player leaves any vehicle first so the teleport moves the player alone.
            player.leaveVehicle();
        }
        // Clearing fall distance keeps a player teleported mid-fall from taking the built-up
        // damage on landing.
        player.setFallDistance(0);
        player.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public Redirect redirect(Dimension dimension) {
        return settings.get(dimension).redirect;
    }

    // -------------------------------------------------------------- messaging

    public void notifyBlocked(Player player, Dimension dimension) {
        // Shares its cooldown with notifyBypass(), so either message silences both for the
        // cooldown.
        if (!cooldownPassed(player)) return;
        String name = messages.dimension(dimension);
        messages.send(player, "blocked.message", "dimension", name);
        // Only an opening is announced to a blocked player; a missing or closing next change sends
        // the no-schedule message.
        Change change = nextChange(dimension);
        if (change != null && change.opens) {
            ZonedDateTime now = now();
            messages.send(player, "blocked.opens-at",
                    "dimension", name,
                    "when", messages.moment(change.at, now),
                    "left", messages.duration(Duration.between(now, change.at).getSeconds()));
        } else {
            messages.send(player, "blocked.no-schedule", "dimension", name);
        }
    }

    public void notifyBypass(Player player, Dimension dimension) {
        // Bypass notices are only for closed dimensions and can be switched off.
        if (!notifyBypass || isOpen(dimension)) return;
        if (!cooldownPassed(player)) return;
        messages.send(player, "bypass", "dimension", messages.dimension(dimension));
    }

    private boolean cooldownPassed(Player player) {
        long now = System.currentTimeMillis();
        Long last = messageCooldown.get(player.getUniqueId());
        // A suppressed message does not refresh the time: with 3000 ms, messages at 0, 2000 and
        // 3000 ms send at 0 and 3000.
        if (last != null && now - last < cooldownMillis) {
            return false;
        }
        // Only a message that passes records its time.
        messageCooldown.put(player.getUniqueId(), now);
        return true;
    }

    void forget(Player player) {
        // Called to drop the cooldown entry so the map does not keep players who left.
        messageCooldown.remove(player.getUniqueId());
    }

    private void announceChange(Dimension dimension, boolean opening, long forSeconds) {
        String name = messages.dimension(dimension);
        String chatKey;
        // A positive duration picks the "-for" keys, so opening for 600 seconds uses
        // "announce.opened-for" with the formatted duration.
        if (forSeconds > 0) {
            chatKey = opening ? "announce.opened-for" : "announce.closed-for";
        } else {
            chatKey = opening ? "announce.opened" : "announce.closed";
        }
        String duration = forSeconds > 0 ? messages.duration(forSeconds) : "";

        // An empty chat template turns the chat line off even when chat announcements are on.
        if (announceChat && !messages.raw(chatKey).isEmpty()) {
            String line = messages.prefix()
                    + messages.get(chatKey, "dimension", name, "duration", duration);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(line);
            }
            // The console gets the same line, so the log shows the change.
            Bukkit.getConsoleSender().sendMessage(line);
        } else {
            // No chat announcement: keep the change visible in the server log instead.
            plugin.getLogger().info(dimension.key() + " is now " + (opening ? "open" : "closed") + ".");
        }

        // Titles and sounds follow their own switches, independent of the chat line.
        if (announceTitle) {
            String title = messages.get(opening ? "title.opened" : "title.closed",
                    "dimension", name, "duration", duration);
            String sub = messages.get(opening ? "title.opened-sub" : "title.closed-sub",
                    "dimension", name, "duration", duration);
            for (Player player : Bukkit.getOnlinePlayers()) {
                messages.title(player, title, sub);
            }
        }
        if (announceSound) {
            playToAll(opening ? openSound : closeSound);
        }
    }

    /** Plays the sound to every online player. */
    private void playToAll(String sound) {
        // An empty key, also from an unset or null sound in config, plays nothing.
        if (sound.isEmpty()) return;
        for (Player player : Bukkit.getOnlinePlayers()) {
            try {
                // The sound is played at each player's own location by its string key.
                player.playSound(player.getLocation(), sound, volume, pitch);
            } catch (RuntimeException badSound) {
                // An unusable sound name is ignored.
            }
        }
    }

    // --------------------------------------------------------- change preview

    /** An upcoming state change of a dimension. */
    public static final class Change {
        /**
         * The moment the change falls due, in the configured zone.
         */
        public final ZonedDateTime at;
        /**
         * True when the change opens the gate.
         */
        public final boolean opens;
        /**
         * Id of the schedule that causes the change, e.g. TIMER_ID for a countdown.
         */
        public final String scheduleId;

        Change(ZonedDateTime at, boolean opens, String scheduleId) {
            this.at = at;
            this.opens = opens;
            this.scheduleId = scheduleId;
        }
    }

    /**
     * The earliest upcoming change that flips the current state, or null if none is
     * found. The answer is reused for the whole second; null is cached too.
     */
    public Change nextChange(Dimension dimension) {
        // Keyed by epoch second, so every call within one second reuses the same answers.
        long second = System.currentTimeMillis() / 1000;
        if (second != cacheSecond) {
            changeCache.clear();
            cacheSecond = second;
        }
        // containsKey rather than a null check, so a cached "no change" is reused too.
        if (changeCache.containsKey(dimension)) {
            return changeCache.get(dimension);
        }
        // Computed from the seconds-truncated clock.
        Change result = computeNextChange(dimension, now());
        changeCache.put(dimension, result);
        return result;
    }

    private Change computeNextChange(Dimension dimension, ZonedDateTime now) {
        List<Change> upcoming = new ArrayList<>();
        // Occurrences more than 8 days ahead are ignored, so a schedule with a longer interval
        // reads as no upcoming change.
        ZonedDateTime limit = now.plusDays(LOOKAHEAD_DAYS);

        for (Schedule schedule : settings.get(dimension).schedules.values()) {
            ZonedDateTime cursor = now;
            // At most 32 occurrences per schedule, each found after the previous one, so a
            // schedule firing every minute stops well before the limit.
            for (int i = 0; i < 32; i++) {
                ZonedDateTime at = schedule.nextAfter(cursor);
                // A schedule with no next occurrence, or one past the limit, ends its walk.
                if (at == null || at.isAfter(limit)) {
                    break;
                }
                upcoming.add(new Change(at, schedule.opens(), schedule.id()));
                cursor = at;
            }
        }
        if (upcoming.isEmpty()) {
            return null;
        }
        // The sort is stable, so equal times keep schedule order.
        upcoming.sort(Comparator.comparing(change -> change.at));

        // Changes that repeat the current state are skipped: open with an opening at 10:00 and a
        // closing at 12:00 returns the 12:00 closing.
        boolean state = isOpen(dimension);
        for (Change change : upcoming) {
            if (change.opens != state) {
                return change;
            }
        }
        // Null when every upcoming change in the window keeps the current state.
        return null;
    }

    private void invalidate() {
        changeCache.clear();
        // The impossible second also makes the next nextChange() call clear the cache once more.
        cacheSecond = Long.MIN_VALUE;
    }

    // -------------------------------------------------------------- task hooks

    /**
     * Applies the latest schedule that came due since the previous tick instead of looking
     * for an exact match, so lag spikes cannot swallow a gate change. One time schedules
     * that came due are removed.
     */
    void tick() {
        ZonedDateTime now = now();
        ZonedDateTime previous = lastTick;
        // Recorded before the checks, so the next tick measures from this second.
        lastTick = now;

        // The first call after startup only records its second.
        if (previous == null) {
            return;
        }
        // Comparing wall-clock seconds, not elapsed time: a backward jump keeps lastTick at the
        // old, later value, so nothing fires until the clock passes it again.
        if (!now.isAfter(previous)) {
            // The clock went backwards. Acting on it would re-fire everything in between,
            // so wait for it to pass the old point again.
            lastTick = previous;
            return;
        }
        if (now.getZone() != previous.getZone()) {
            // After a reload changes the zone, the previous second is moved to the new zone at the
            // same instant so schedules compare against one clock.
            previous = previous.withZoneSameInstant(now.getZone());
        }

        boolean configChanged = false;
        for (Dimension dimension : Dimension.values()) {
            DimensionSettings dim = settings.get(dimension);

            if (remindersEnabled) {
                // Reminders run before this tick's schedules apply, so they use the next change as
                // seen before any flip.
                remind(dimension, previous, now);
            }

            Schedule last = null;
            ZonedDateTime lastAt = null;
            List<String> finished = new ArrayList<>();
            for (Schedule schedule : dim.schedules.values()) {
                // Only an occurrence after the previous tick and not after now counts, so a tick
                // that lags three seconds still catches a change inside that gap.
                ZonedDateTime at = schedule.nextAfter(previous);
                if (at == null || at.isAfter(now)) {
                    continue;
                }
                // With equal due times the schedule iterated later wins.
                if (lastAt == null || !at.isBefore(lastAt)) {
                    last = schedule;
                    lastAt = at;
                }
                if (schedule.type() == Schedule.Type.ONCE) {
                    // Collected rather than removed in the loop, since the map is being iterated.
                    finished.add(schedule.id());
                }
            }
            for (String id : finished) {
                // Map keys are lower-case ids, matching how addSchedule() stores them.
                dim.schedules.remove(id.toLowerCase(Locale.ROOT));
                removeFromConfig(dimension, id);
                configChanged = true;
            }
            if (last != null) {
                // The countdown id marks the change as timer driven; any other id counts as a
                // schedule.
                DimensionStateChangeEvent.Cause cause = last.id().equalsIgnoreCase(TIMER_ID)
                        ? DimensionStateChangeEvent.Cause.TIMER
                        : DimensionStateChangeEvent.Cause.SCHEDULE;
                // If the gate is already in that state, setState() does nothing.
                setState(dimension, last.opens(), cause, true);
                // Dropped even when the state did not change, since the one time schedule may have
                // been the cached next change.
                invalidate();
            }
        }
        if (configChanged) {
            // Written once per tick after all dimensions, only when a one time schedule finished.
            plugin.saveConfig();
            invalidate();
        }
    }

    /**
     * Sends a reminder when the time left until the next change crosses one of the
     * configured thresholds between the previous tick and now.
     */
    private void remind(Dimension dimension, ZonedDateTime previous, ZonedDateTime now) {
        // No thresholds means no work, not even a next change lookup.
        if (reminderTimes.isEmpty()) return;
        Change change = nextChange(dimension);
        if (change == null) return;

        // With a change at 12:05:00 and threshold 300, a tick from 11:59:59 (301 left) to 12:00:00
        // (300 left) sends the reminder.
        long leftBefore = Duration.between(previous, change.at).getSeconds();
        long leftNow = Duration.between(now, change.at).getSeconds();
        // A change that falls due now or earlier gets its announcement from the flip instead.
        if (leftNow <= 0) return;

        for (long threshold : reminderTimes) {
            if (leftBefore > threshold && leftNow <= threshold) {
                // One reminder per tick, for the largest threshold crossed.
                sendReminder(dimension, change, threshold, now);
                return;
            }
        }
    }

    /**
     * left is the crossed threshold, not the exact time remaining.
     */
    private void sendReminder(Dimension dimension, Change change, long left, ZonedDateTime now) {
        String name = messages.dimension(dimension);
        String when = messages.moment(change.at, now);
        String leftText = messages.duration(left);
        String chatKey = change.opens ? "announce.reminder-open" : "announce.reminder-close";

        // An empty template skips the chat line, but titles can still be sent.
        if (!messages.raw(chatKey).isEmpty()) {
            String line = messages.prefix()
                    + messages.get(chatKey, "dimension", name, "when", when, "left", leftText);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.sendMessage(line);
            }
            Bukkit.getConsoleSender().sendMessage(line);
        }
        // With the default of 10, a 10 second threshold shows a title and a 60 second one does
        // not.
        if (announceTitle && left <= reminderTitleBelow) {
            String title = messages.get("title.reminder", "dimension", name, "left", leftText);
            String sub = messages.get(change.opens ? "title.reminder-open-sub" : "title.reminder-close-sub",
                            "dimension", name, "left", leftText);
            for (Player player : Bukkit.getOnlinePlayers()) {
                messages.title(player, title, sub);
            }
        }
    }

    // ------------------------------------------------------- schedule storage

    public Collection<Schedule> schedules(Dimension dimension) {
        // A read-only view backed by the live map, so it reflects later changes.
        return Collections.unmodifiableCollection(settings.get(dimension).schedules.values());
    }

    public Schedule schedule(Dimension dimension, String id) {
        // Lookups ignore case because ids are stored lower-cased.
        return settings.get(dimension).schedules.get(id.toLowerCase(Locale.ROOT));
    }

    /** Adds or replaces a schedule and writes it into config.yml. Returns true if it replaced one. */
    public boolean addSchedule(Dimension dimension, Schedule schedule) {
        DimensionSettings dim = settings.get(dimension);
        // Replacement matches ids without case; the old config entry is removed first since its
        // stored key may differ in case from the new one.
        boolean replaced = dim.schedules.containsKey(schedule.id().toLowerCase(Locale.ROOT));
        if (replaced) {
            removeFromConfig(dimension, schedule.id());
        }
        // Stored under the lower-cased id, keeping the original in the schedule itself.
        dim.schedules.put(schedule.id().toLowerCase(Locale.ROOT), schedule);

        String path = "dimensions." + dimension.key() + ".schedules";
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) {
            // Created on first use so the write below has a section to fill.
            section = plugin.getConfig().createSection(path);
        }
        ScheduleIO.write(section, schedule);
        // Saved on each call, so config.yml always matches the in-memory schedules.
        plugin.saveConfig();
        // A new schedule may be the next change, so the cache is dropped.
        invalidate();
        return replaced;
    }

    public boolean removeSchedule(Dimension dimension, String id) {
        Schedule removed = settings.get(dimension).schedules.remove(id.toLowerCase(Locale.ROOT));
        // An unknown id changes nothing and returns false.
        if (removed == null) {
            return false;
        }
        // The removed schedule's own id is used, since the stored key may differ in case from the
        // argument.
        removeFromConfig(dimension, removed.id());
        plugin.saveConfig();
        invalidate();
        return true;
    }

    public int clearSchedules(Dimension dimension) {
        // The count is taken before clearing and returned to the caller.
        int count = settings.get(dimension).schedules.size();
        settings.get(dimension).schedules.clear();
        plugin.getConfig().set("dimensions." + dimension.key() + ".schedules", null);
        // Recreated empty so the dimension keeps its schedules key in config.yml.
        plugin.getConfig().createSection("dimensions." + dimension.key() + ".schedules");
        plugin.saveConfig();
        invalidate();
        return count;
    }

    private void removeFromConfig(Dimension dimension, String id) {
        ConfigurationSection section = plugin.getConfig()
                .getConfigurationSection("dimensions." + dimension.key() + ".schedules");
        if (section == null) return;
        // Loaded keys are case insensitive; the stored keys may not be.
        for (String key : new ArrayList<>(section.getKeys(false))) {
            if (key.equalsIgnoreCase(id)) {
                // Every case variant of the id is removed.
                section.set(key, null);
            }
        }
    }

    // ----------------------------------------------------- redirect / config

    public void setRedirect(Dimension dimension, Redirect redirect) {
        // The in-memory redirect changes at once; config.yml follows below.
        settings.get(dimension).redirect = redirect;
        String path = "dimensions." + dimension.key() + ".redirect";
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null) {
            section = plugin.getConfig().createSection(path);
        }
        // Drop the old type before writing the new redirect.
        section.set("type", null);
        redirect.write(section);
        // Saved straight away, like the schedule edits.
        plugin.saveConfig();
    }

    public List<String> allowedPermissions(Dimension dimension) {
        // A read-only view of the live list.
        return Collections.unmodifiableList(settings.get(dimension).allowedPermissions);
    }

    public boolean addPermission(Dimension dimension, String permission) {
        List<String> list = settings.get(dimension).allowedPermissions;
        for (String existing : list) {
            // Duplicates are judged without case, so adding an existing node in other case returns
            // false.
            if (existing.equalsIgnoreCase(permission)) {
                return false;
            }
        }
        list.add(permission);
        savePermissions(dimension);
        return true;
    }

    public boolean removePermission(Dimension dimension, String permission) {
        boolean removed = false;
        for (Iterator<String> it = settings.get(dimension).allowedPermissions.iterator(); it.hasNext();) {
            // Removes every case variant of the node, not just the first.
            if (it.next().equalsIgnoreCase(permission)) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            savePermissions(dimension);
        }
        return removed;
    }

    private void savePermissions(Dimension dimension) {
        // A copy of the list is written, so config.yml holds its own list rather than the live
        // one.
        plugin.getConfig().set("dimensions." + dimension.key() + ".allowed-permissions",
                new ArrayList<>(settings.get(dimension).allowedPermissions));
        plugin.saveConfig();
    }

}
