/*
 * Handles the plugin's single command: it reads the subcommand and dimension, validates the
 * remaining arguments, passes each change to GateService and reports the outcome through Messages
 * keys. onCommand answers status and info before the admin check, so viewing needs only
 * cylevik.status, while every other subcommand needs cylevik.admin and receives only the arguments
 * after the subcommand. Parsing of times, days, dates and durations goes to ScheduleIO and
 * Durations, and the messages of their IllegalArgumentException are shown to the sender.
 * onTabComplete follows the same argument positions, so changing a subcommand's layout means
 * changing both.
 */
package dev.cylevik;

import dev.cylevik.api.DimensionStateChangeEvent;
import dev.cylevik.schedule.Schedule;
import dev.cylevik.schedule.ScheduleIO;
import dev.cylevik.util.Durations;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * The plugin's command.
 *
 * <p>Everybody with {@code cylevik.status} can see the state of the gate.  Everything
 * that changes it needs {@code cylevik.admin}.</p>
 */
final class GateCommand implements TabExecutor {

    private static final String ADMIN = "cylevik.admin";
    /**
     * matches() requires the whole name to fit: 1 to 32 letters, digits, underscores or hyphens,
     * so "open-end" passes and "open end" or a 33-character name fails.
     */
    private static final Pattern SCHEDULE_ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /**
     * Offered to admins at the first argument; aliases accepted by onCommand, such as info and
     * schedules, are not suggested.
     */
    private static final List<String> ADMIN_SUBS = Arrays.asList(
            "status", "open", "close", "toggle", "schedule", "redirect", "access", "reload", "help");
    private static final List<String> DIMENSIONS = Arrays.asList("nether", "end");
    /**
     * Completion hints only; any duration Durations accepts can be typed.
     */
    private static final List<String> DURATION_HINTS = Arrays.asList("10m", "30m", "1h", "2h", "1d");
    private static final List<String> TIME_HINTS = Arrays.asList("12:00", "18:00", "20:00", "22:00");

    private final CyleVik plugin;
    private final GateService gate;
    private final Messages messages;

    GateCommand(CyleVik plugin, GateService gate, Messages messages) {
        this.plugin = plugin;
        this.gate = gate;
        this.messages = messages;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments the command shows status; the subcommand is lowercased so "OPEN" and
        // "open" take the same branch.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);

        // Status is open to everybody with cylevik.status.
        if (sub.equals("status") || sub.equals("info")) {
            if (!sender.hasPermission("cylevik.status")) {
                messages.send(sender, "command.no-permission");
                return true;
            }
            status(sender);
            // The help hint follows only a bare command from an admin; an explicit "status" does
            // not print it.
            if (args.length == 0 && sender.hasPermission(ADMIN)) {
                messages.send(sender, "command.help-hint", "label", label);
            }
            return true;
        }

        if (!sender.hasPermission(ADMIN)) {
            messages.send(sender, "command.no-permission");
            return true;
        }

        // Handlers get the arguments after the subcommand, so their args[0] is the dimension; a
        // lone subcommand gives an empty array, which each handler answers with a usage line.
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        switch (sub) {
            case "open":
                setState(sender, label, "open", true, rest);
                break;
            case "close":
                setState(sender, label, "close", false, rest);
                break;
            case "toggle":
                toggle(sender, label, rest);
                break;
            case "schedule":
            case "schedules":
                schedule(sender, label, rest);
                break;
            case "redirect":
                redirect(sender, label, rest);
                break;
            case "access":
                access(sender, label, rest);
                break;
            case "reload": {
                // reload returns the number of config problems found; zero selects the plain
                // confirmation, anything else the message carrying the count.
                int problems = plugin.reload();
                if (problems == 0) {
                    messages.send(sender, "command.reloaded");
                } else {
                    messages.send(sender, "command.reloaded-problems", "count", problems);
                }
                break;
            }
            default:
                // Unknown subcommands and "help" both end here, because help has no case of its
                // own.
                help(sender, label);
        }
        return true;
    }

    // ------------------------------------------------------------------
    //  status
    // ------------------------------------------------------------------

    private void status(CommandSender sender) {
        // One clock reading is shared by every line, so the "left" durations for both dimensions
        // are measured from the same instant.
        ZonedDateTime now = gate.now();
        messages.sendPlain(sender, "status.header");

        for (Dimension dimension : Dimension.values()) {
            boolean open = gate.isOpen(dimension);
            messages.sendPlain(sender, "status.line",
                    "dimension", messages.dimension(dimension),
                    "state", messages.state(open));

            // A null change means no upcoming state change, shown as its own line instead of a
            // time.
            GateService.Change change = gate.nextChange(dimension);
            if (change == null) {
                messages.sendPlain(sender, "status.no-change");
            } else {
                messages.sendPlain(sender, change.opens ? "status.next-open" : "status.next-close",
                        "when", messages.moment(change.at, now),
                        "left", messages.duration(Duration.between(now, change.at).getSeconds()));
            }

            // Checked only while the dimension is closed and only for players, since canEnter
            // takes a Player and the console has no account to check.
            if (!open && sender instanceof Player && gate.canEnter((Player) sender, dimension)) {
                messages.sendPlain(sender, "status.you-have-access");
            }
        }

        messages.sendPlain(sender, "status.footer");
    }

    private void help(CommandSender sender, String label) {
        for (String line : messages.list("help", "label", label)) {
            sender.sendMessage(line);
        }
    }

    /**
     * Every usage line is prefixed with the label actually typed, so an alias of the command shows
     * up in its own usage text.
     */
    private void usage(CommandSender sender, String label, String usage) {
        messages.send(sender, "command.usage", "usage", "/" + label + " " + usage);
    }

    // ------------------------------------------------------------------
    //  open / close / toggle
    // ------------------------------------------------------------------

    private void setState(CommandSender sender, String label, String word, boolean opening, String[] args) {
        // args[0] is the dimension; everything after it is joined with single spaces and given to
        // Durations as one string.
        if (args.length < 1) {
            usage(sender, label, word + " <nether|end> [duration]");
            return;
        }
        Dimension dimension = dimension(sender, args[0]);
        if (dimension == null) {
            return;
        }

        // -1 marks that no duration was given; a parsed duration of zero or less is rejected with
        // bad-duration before GateService is called.
        long seconds = -1;
        if (args.length >= 2) {
            seconds = Durations.parseSeconds(join(args, 1));
            if (seconds <= 0) {
                messages.send(sender, "command.bad-duration", "input", join(args, 1));
                return;
            }
        }

        GateService.Result result = gate.setStateFor(dimension, opening, seconds, DimensionStateChangeEvent.Cause.COMMAND);
        String name = messages.dimension(dimension);

        switch (result) {
            case CANCELLED:
                messages.send(sender, "command.cancelled", "dimension", name);
                return;
            case UNCHANGED:
                messages.send(sender, opening ? "command.already-open" : "command.already-closed", "dimension", name);
                return;
            // TIMER_ONLY with no duration is reported as timer-removed; with a duration it falls
            // through to the timer-set message below.
            case TIMER_ONLY:
                if (seconds <= 0) {
                    messages.send(sender, "command.timer-removed", "dimension", name, "state", messages.state(opening));
                    return;
                }
                break;
            default:
                // The private confirmation is sent only when the gate does not announce state
                // changes in chat.
                if (!gate.announcesChat()) {
                    messages.send(sender, "command.state-set", "dimension", name, "state", messages.state(opening));
                }
                break;
        }

        // A timed override was just created (or replaced).  Say when it ends.
        if (seconds > 0) {
            // The message reports the opposite state at the end of the timer, e.g. "close nether
            // 30m" gives the open state at now plus 1800 seconds.
            ZonedDateTime now = gate.now();
            ZonedDateTime back = now.plusSeconds(seconds);
            messages.send(sender, "command.timer-set",
                    "dimension", name,
                    "state", messages.state(!opening),
                    "when", messages.moment(back, now),
                    "left", messages.duration(seconds));
        }
    }

    private void toggle(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            usage(sender, label, "toggle <nether|end>");
            return;
        }
        Dimension dimension = dimension(sender, args[0]);
        if (dimension == null) {
            return;
        }
        // The target state is read from isOpen just before the call, and -1 means toggle never
        // sets a timer; UNCHANGED and TIMER_ONLY both get the normal confirmation.
        boolean opening = !gate.isOpen(dimension);
        GateService.Result result = gate.setStateFor(dimension, opening, -1, DimensionStateChangeEvent.Cause.COMMAND);
        if (result == GateService.Result.CANCELLED) {
            messages.send(sender, "command.cancelled", "dimension", messages.dimension(dimension));
        } else if (!gate.announcesChat()) {
            messages.send(sender, "command.state-set", "dimension", messages.dimension(dimension), "state", messages.state(opening));
        }
    }

    // ------------------------------------------------------------------
    //  schedule
    // ------------------------------------------------------------------

    private void schedule(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            usage(sender, label, "schedule <nether|end> [list|add|remove|clear]");
            return;
        }
        Dimension dimension = dimension(sender, args[0]);
        if (dimension == null) {
            return;
        }

        // With only a dimension given, the action defaults to list.
        String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);
        String name = messages.dimension(dimension);

        switch (action) {
            case "list":
                listSchedules(sender, dimension);
                break;
            case "add":
            case "set":
                // addSchedule receives the arguments after the action, so its args[0] is the
                // schedule name.
                addSchedule(sender, label, dimension, Arrays.copyOfRange(args, 2, args.length));
                break;
            case "remove":
            case "delete":
                if (args.length < 3) {
                    usage(sender, label, "schedule " + dimension.key() + " remove <name>");
                    return;
                }
                // The id is passed exactly as typed; GateService decides how it is matched against
                // stored ids.
                if (gate.removeSchedule(dimension, args[2])) {
                    messages.send(sender, "command.schedule-removed", "id", args[2], "dimension", name);
                } else {
                    messages.send(sender, "command.schedule-not-found", "id", args[2], "dimension", name);
                }
                break;
            case "clear":
                int count = gate.clearSchedules(dimension);
                messages.send(sender, "command.schedule-cleared", "count", count, "dimension", name);
                break;
            default:
                usage(sender, label, "schedule " + dimension.key() + " [list|add|remove|clear]");
        }
    }

    private void listSchedules(CommandSender sender, Dimension dimension) {
        String name = messages.dimension(dimension);
        if (gate.schedules(dimension).isEmpty()) {
            messages.send(sender, "command.schedule-empty", "dimension", name);
            return;
        }
        ZonedDateTime now = gate.now();
        messages.send(sender, "command.schedule-header", "dimension", name);
        for (Schedule schedule : gate.schedules(dimension)) {
            // nextAfter returns null when a schedule has no firing after now, shown as "-".
            ZonedDateTime next = schedule.nextAfter(now);
            messages.sendPlain(sender, "command.schedule-line",
                    "id", schedule.id(),
                    "action", messages.action(schedule.opens()),
                    "when", messages.describe(schedule),
                    "next", next == null ? "-" : messages.moment(next, now));
        }
    }

    private void addSchedule(CommandSender sender, String label, Dimension dimension, String[] args) {
        String base = "schedule " + dimension.key() + " add ";
        // args are name, action, type, then the values for that type; fewer than three prints all
        // four forms instead of an error.
        if (args.length < 3) {
            messages.send(sender, "command.schedule-usage-header");
            usage(sender, label, base + "<name> <open|close> daily <18:00>");
            usage(sender, label, base + "<name> <open|close> weekly <sat,sun> <18:00>");
            usage(sender, label, base + "<name> <open|close> once <2026-12-31> <20:00>");
            usage(sender, label, base + "<name> <open|close> in <30m>");
            return;
        }

        String id = args[0];
        if (!SCHEDULE_ID.matcher(id).matches()) {
            messages.send(sender, "command.schedule-bad-name", "id", id);
            return;
        }

        Schedule schedule;
        try {
            // parseAction, the other ScheduleIO parsers and require all fail with
            // IllegalArgumentException, so the single catch below reports every bad argument the
            // same way.
            boolean opens = ScheduleIO.parseAction(args[1]);
            String type = args[2].toLowerCase(Locale.ROOT);
            switch (type) {
                case "daily":
                    // daily needs four arguments: name, action, "daily" and a time.
                    require(args, 4);
                    schedule = Schedule.daily(id, opens, ScheduleIO.parseTime(args[3]));
                    break;
                case "weekly": {
                    // weekly needs five: name, action, "weekly", a comma-separated day list that
                    // splitDays breaks up, and a time.
                    require(args, 5);
                    Set<DayOfWeek> days = ScheduleIO.parseDays(ScheduleIO.splitDays(args[3]));
                    schedule = Schedule.weekly(id, opens, days, ScheduleIO.parseTime(args[4]));
                    break;
                }
                case "once": {
                    require(args, 5);
                    LocalDate date = ScheduleIO.parseDate(args[3]);
                    LocalTime time = ScheduleIO.parseTime(args[4]);
                    schedule = Schedule.once(id, opens, LocalDateTime.of(date, time));
                    break;
                }
                // "in" is stored as a one-time schedule at now plus the duration as a local
                // date-time, e.g. "in 30m" typed at 20:00 becomes once at 20:30 the same day.
                case "in": {
                    require(args, 4);
                    long seconds = Durations.parseSeconds(join(args, 3));
                    if (seconds <= 0) {
                        messages.send(sender, "command.bad-duration", "input", join(args, 3));
                        return;
                    }
                    schedule = Schedule.once(id, opens, gate.now().plusSeconds(seconds).toLocalDateTime());
                    break;
                }
                default:
                    throw new IllegalArgumentException("type must be daily, weekly, once or in");
            }
        } catch (IllegalArgumentException e) {
            messages.send(sender, "command.schedule-invalid", "error", e.getMessage());
            return;
        }

        // The time is read again after parsing and used both for the past check and for the "next"
        // and "left" values in the reply.
        ZonedDateTime now = gate.now();
        ZonedDateTime next = schedule.nextAfter(now);
        if (next == null) {
            // A one-time event in the past would never fire.  Tell the admin instead of
            // silently accepting it.
            messages.send(sender, "command.schedule-in-past");
            return;
        }

        // addSchedule returns true when an existing schedule was replaced, which selects the
        // updated message over the added one.
        boolean replaced = gate.addSchedule(dimension, schedule);
        messages.send(sender, replaced ? "command.schedule-updated" : "command.schedule-added",
                "id", schedule.id(),
                "dimension", messages.dimension(dimension),
                "action", messages.action(schedule.opens()),
                "next", messages.moment(next, now),
                "left", messages.duration(Duration.between(now, next).getSeconds()));
    }

    /**
     * Throws the same exception type as the ScheduleIO parsers so a short argument list is caught
     * and reported by the same handler.
     */
    private static void require(String[] args, int count) {
        if (args.length < count) {
            throw new IllegalArgumentException("not enough arguments");
        }
    }

    // ------------------------------------------------------------------
    //  redirect
    // ------------------------------------------------------------------

    private void redirect(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            usage(sender, label, "redirect <nether|end> [spawn|world|here|command|none]");
            return;
        }
        Dimension dimension = dimension(sender, args[0]);
        if (dimension == null) {
            return;
        }
        String name = messages.dimension(dimension);

        // With only a dimension given, the current redirect is shown and nothing is changed.
        if (args.length < 2) {
            messages.send(sender, "command.redirect-current",
                    "dimension", name, "target", gate.redirect(dimension).describe(messages));
            return;
        }

        Redirect redirect;
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "spawn":
                redirect = Redirect.spawn();
                break;
            case "none":
                redirect = Redirect.none();
                break;
            case "world": {
                if (args.length < 3) {
                    usage(sender, label, "redirect " + dimension.key() + " world <world>");
                    return;
                }
                // Bukkit.getWorld looks the world up by name and returns null for an unknown one.
                World world = Bukkit.getWorld(args[2]);
                if (world == null) {
                    messages.send(sender, "command.unknown-world", "input", args[2]);
                    return;
                }
                // A world that belongs to any gated dimension is refused as a redirect target;
                // dimensionOf decides this, so configured world lists are respected.
                if (gate.dimensionOf(world) != null) {
                    messages.send(sender, "command.redirect-inside",
                            "dimension", messages.dimension(gate.dimensionOf(world)));
                    return;
                }
                redirect = Redirect.world(world.getName());
                break;
            }
            case "here": {
                if (!(sender instanceof Player)) {
                    messages.send(sender, "command.players-only");
                    return;
                }
                Player player = (Player) sender;
                // The same rule as for "world": the player's current location is only accepted
                // outside every gated dimension.
                Dimension inside = gate.dimensionOf(player.getWorld());
                if (inside != null) {
                    messages.send(sender, "command.redirect-inside", "dimension", messages.dimension(inside));
                    return;
                }
                redirect = Redirect.location(player.getLocation());
                break;
            }
            case "command":
            case "warp": {
                if (args.length < 3) {
                    usage(sender, label, "redirect " + dimension.key() + " command <warp spawn %player%>");
                    return;
                }
                // The command text is everything after the keyword; with "warp" and a single name,
                // "warp hub" becomes "warp hub %player%", while more words are kept as typed
                // without adding "warp".
                String text = join(args, 2);
                if (args[1].equalsIgnoreCase("warp") && args.length == 3) {
                    // A bare warp name is expanded to a full warp command for the player.
                    text = "warp " + args[2] + " %player%";
                }
                redirect = Redirect.command(text);
                break;
            }
            default:
                usage(sender, label, "redirect " + dimension.key() + " [spawn|world|here|command|warp|none]");
                return;
        }

        // The new redirect is stored before the reply, and the reply describes that stored object.
        gate.setRedirect(dimension, redirect);
        messages.send(sender, "command.redirect-set", "dimension", name, "target", redirect.describe(messages));
    }

    // ------------------------------------------------------------------
    //  access
    // ------------------------------------------------------------------

    private void access(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            usage(sender, label, "access <nether|end> [list|add|remove] [permission]");
            return;
        }
        Dimension dimension = dimension(sender, args[0]);
        if (dimension == null) {
            return;
        }
        String name = messages.dimension(dimension);
        // With only a dimension given, the action defaults to list.
        String action = args.length < 2 ? "list" : args[1].toLowerCase(Locale.ROOT);

        if (action.equals("list")) {
            // The header is always sent; the empty line follows only when there are no entries.
            List<String> permissions = gate.allowedPermissions(dimension);
            messages.send(sender, "command.access-header", "dimension", name, "key", dimension.key());
            for (String permission : permissions) {
                messages.sendPlain(sender, "command.access-line", "permission", permission);
            }
            if (permissions.isEmpty()) {
                messages.sendPlain(sender, "command.access-empty");
            }
            return;
        }

        // add and remove need a permission argument; any other action with three arguments reaches
        // the final usage line.
        if (args.length < 3) {
            usage(sender, label, "access " + dimension.key() + " " + action + " <permission>");
            return;
        }
        // The permission is used as typed, without trimming or lowercasing.
        String permission = args[2];
        if (action.equals("add")) {
            if (gate.addPermission(dimension, permission)) {
                messages.send(sender, "command.access-added", "dimension", name, "permission", permission);
            } else {
                messages.send(sender, "command.access-exists", "dimension", name, "permission", permission);
            }
        } else if (action.equals("remove")) {
            if (gate.removePermission(dimension, permission)) {
                messages.send(sender, "command.access-removed", "dimension", name, "permission", permission);
            } else {
                messages.send(sender, "command.access-missing", "dimension", name, "permission", permission);
            }
        } else {
            usage(sender, label, "access " + dimension.key() + " [list|add|remove] [permission]");
        }
    }

    /**
     * Accepts the aliases Dimension.parse knows; on null it has already told the sender, so
     * callers simply return.
     */
    private Dimension dimension(CommandSender sender, String input) {
        Dimension dimension = Dimension.parse(input);
        if (dimension == null) {
            messages.send(sender, "command.unknown-dimension", "input", input);
        }
        return dimension;
    }

    /**
     * Joins args from the given index with single spaces; an index at or past the end yields an
     * empty string.
     */
    private static String join(String[] args, int from) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < args.length; i++) {
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(args[i]);
        }
        return out.toString();
    }

    // ------------------------------------------------------------------
    //  tab completion
    // ------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins are offered only "status" at the first position and nothing afterwards.
        if (!sender.hasPermission(ADMIN)) {
            return args.length == 1 ? filter(Collections.singletonList("status"), args[0]) : Collections.emptyList();
        }

        if (args.length == 1) {
            return filter(ADMIN_SUBS, args[0]);
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Every subcommand except reload, help and status takes a dimension as its second
        // argument.
        if (args.length == 2 && !sub.equals("reload") && !sub.equals("help") && !sub.equals("status")) {
            return filter(DIMENSIONS, args[1]);
        }

        // Later suggestions need a recognised dimension; aliases such as the_end also work here
        // because Dimension.parse is used.
        Dimension dimension = Dimension.parse(args[1]);
        if (dimension == null) {
            return Collections.emptyList();
        }

        switch (sub) {
            case "open":
            case "close":
                return args.length == 3 ? filter(DURATION_HINTS, args[2]) : Collections.emptyList();

            case "schedule":
            case "schedules":
                return completeSchedule(dimension, args);

            case "redirect":
                // Only worlds outside every gated dimension are offered, matching the check
                // onCommand applies to a world redirect.
                if (args.length == 3) {
                    return filter(Arrays.asList("spawn", "world", "here", "warp", "command", "none"), args[2]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("world")) {
                    List<String> worlds = new ArrayList<>();
                    for (World world : Bukkit.getWorlds()) {
                        if (gate.dimensionOf(world) == null) {
                            worlds.add(world.getName());
                        }
                    }
                    return filter(worlds, args[3]);
                }
                return Collections.emptyList();

            case "access":
                if (args.length == 3) {
                    return filter(Arrays.asList("list", "add", "remove"), args[2]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("remove")) {
                    return filter(gate.allowedPermissions(dimension), args[3]);
                }
                if (args.length == 4 && args[2].equalsIgnoreCase("add")) {
                    // Example nodes only; any permission string can be typed.
                    return filter(Arrays.asList("group.vip", "cylevik.access." + dimension.key()), args[3]);
                }
                return Collections.emptyList();

            default:
                return Collections.emptyList();
        }
    }

    /**
     * Here args[0] is the subcommand, args[1] the dimension and args[2] the schedule action.
     */
    private List<String> completeSchedule(Dimension dimension, String[] args) {
        // /<label> schedule <dim> <action> ...
        if (args.length == 3) {
            return filter(Arrays.asList("list", "add", "remove", "clear"), args[2]);
        }
        String action = args[2].toLowerCase(Locale.ROOT);

        if (action.equals("remove") || action.equals("delete")) {
            if (args.length == 4) {
                List<String> ids = new ArrayList<>();
                for (Schedule schedule : gate.schedules(dimension)) {
                    ids.add(schedule.id());
                }
                return filter(ids, args[3]);
            }
            return Collections.emptyList();
        }
        if (!action.equals("add") && !action.equals("set")) {
            return Collections.emptyList();
        }

        // /<label> schedule <dim> add <name> <open|close> <type> ...
        switch (args.length) {
            // Suggests names of the form open-nether or close-nether; both fit SCHEDULE_ID.
            case 4:
                return filter(Arrays.asList("open-" + dimension.key(), "close-" + dimension.key()), args[3]);
            case 5:
                return filter(Arrays.asList("open", "close"), args[4]);
            case 6:
                return filter(Arrays.asList("daily", "weekly", "once", "in"), args[5]);
            default:
                break;
        }
        // From the seventh argument the suggestions depend on the schedule type in args[5].
        String type = args[5].toLowerCase(Locale.ROOT);
        if (args.length == 7) {
            switch (type) {
                case "daily":
                    return filter(TIME_HINTS, args[6]);
                case "weekly":
                    return filter(Arrays.asList("weekends", "weekdays", "mon", "tue", "wed", "thu", "fri", "sat", "sun", "sat,sun", "fri,sat,sun"), args[6]);
                case "once":
                    // Offers today, tomorrow and one week ahead as ISO dates (yyyy-MM-dd) from the
                    // gate's clock.
                    LocalDate today = gate.now().toLocalDate();
                    return filter(Arrays.asList(today.toString(), today.plusDays(1).toString(), today.plusDays(7).toString()), args[6]);
                case "in":
                    return filter(DURATION_HINTS, args[6]);
                default:
                    return Collections.emptyList();
            }
        }
        // weekly and once take their time as the eighth argument, after the days or the date.
        if (args.length == 8 && (type.equals("weekly") || type.equals("once"))) {
            return filter(TIME_HINTS, args[7]);
        }
        return Collections.emptyList();
    }

    /**
     * Keeps options whose lowercased form starts with the lowercased input, in their original
     * order and spelling; an empty input keeps every option.
     */
    private static List<String> filter(List<String> options, String typed) {
        String start = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(start)) {
                out.add(option);
            }
        }
        return out;
    }
}
