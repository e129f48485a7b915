package dev.cylevik;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI support. The plugin still works without it.
 * <p>
 * Placeholders take the form {@code %naturegate_<dimension>%} (the state) or
 * {@code %naturegate_<dimension>_<field>%} with the field {@code state}, {@code open},
 * {@code next}, {@code next_at} or {@code next_action}.
 */
final class GatePlaceholders extends PlaceholderExpansion {

    private final CyleVik plugin;
    private final GateService gate;
    private final Messages messages;

    GatePlaceholders(CyleVik plugin, GateService gate, Messages messages) {
        this.plugin = plugin;
        this.gate = gate;
        this.messages = messages;
    }

    @Override
    public String getIdentifier() {
        return "cylevik";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // keep the expansion loaded across PlaceholderAPI reloads
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Matching is case-insensitive, so %naturegate_NETHER% works the same as the lower case
        // form.
        String lower = params.toLowerCase(Locale.ROOT);

        // Split "<dimension>_<field>" at the first "_".
        int cut = lower.indexOf('_');
        Dimension dimension = Dimension.parse(cut < 0 ? lower : lower.substring(0, cut));
        if (dimension == null) {
            // Returning null tells PlaceholderAPI the placeholder is unknown, so it is left as
            // written.
            return null;
        }
        // With no field, e.g. %naturegate_end%, the state is shown.
        String field = cut < 0 ? "state" : lower.substring(cut + 1);

        boolean open = gate.isOpen(dimension);
        GateService.Change next = gate.nextChange(dimension);
        ZonedDateTime now = gate.now();

        switch (field) {
            case "state":
                return Messages.color(messages.state(open));
            case "open":
                return String.valueOf(open);
            case "next":
                // With no upcoming change, next, next_at and next_action are empty strings rather
                // than null, so the placeholder is still replaced.
                return next == null ? "" : messages.duration(Duration.between(now, next.at).getSeconds());
            case "next_at":
                return next == null ? "" : messages.moment(next.at, now);
            case "next_action":
                return next == null ? "" : messages.action(next.opens);
            default:
                return null;
        }
    }
}
