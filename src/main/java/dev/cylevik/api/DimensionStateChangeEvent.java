package dev.cylevik.api;

import dev.cylevik.Dimension;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired before a dimension opens or closes. Cancelling it keeps the dimension as it is.
 */
public class DimensionStateChangeEvent extends Event implements Cancellable {

    /**
     * Bukkit keeps one handler list per event class. It finds it through the static getHandlerList
     * below, so both methods must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    /** What asked for the change. */
    public enum Cause {
        /** A player or the console typed a command. */
        COMMAND,
        /** A schedule that came due while the server was off, applied at start-up. */
        STARTUP,
        /** The countdown of a timed open or close ran out. */
        TIMER,
        /** A schedule came due. */
        SCHEDULE
    }

    private final Dimension dimension;
    private final boolean opening;
    private final Cause cause;
    private boolean cancelled;

    /**
     * Built with Event's no-argument constructor, so this is a synchronous event and has to be
     * fired on the server's main thread.
     */
    public DimensionStateChangeEvent(Dimension dimension, boolean opening, Cause cause) {
        this.dimension = dimension;
        this.opening = opening;
        this.cause = cause;
    }

    public Dimension getDimension() {
        return dimension;
    }

    /** True when the dimension is about to open, false when it is about to close. */
    public boolean isOpening() {
        return opening;
    }

    public Cause getCause() {
        return cause;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
