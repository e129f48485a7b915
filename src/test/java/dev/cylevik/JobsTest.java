/*
 * Drives the plugin end to end by feeding console lines to a fresh server in a temporary folder,
 * then checks what was printed and the YAML files under plugins/CyleVik. start() gives each test
 * its own harness and stop() closes it. Tests that check a restart close the harness, sometimes
 * sleep, and build a new one on the same folder, so files on disk carry the state across. Tests
 * with timers tick the server in real time through waitFor, so each timer's length and the wait
 * limit after it have to fit together.
 */
package dev.cylevik;

import static dev.cylevik.Harness.has;
import static dev.cylevik.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.cylevik.api.DimensionStateChangeEvent;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test for each job in shared/jobs.md, driven through the console as a user would. */
class JobsTest {

    /**
     * Kept for the whole test, so a restarted server finds the config.yml and data.yml that the
     * first run wrote.
     */
    @TempDir
    File dir;
    /**
     * Tests that restart the server reassign this, and stop() then closes whichever harness is
     * current.
     */
    Harness h;

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir);
    }

    @AfterEach
    void stop() {
        h.close();
    }

    @Test
    void startWritesItsFilesAndStopSavesTheState() throws Exception {
        // The constructor already enabled the plugin, so the start-up lines are read with output()
        // before any command runs.
        has(h.output(), "[INFO] [CyleVik] Nether is open, the End is closed.");
        for (String name : new String[] {"config.yml", "lang/en.yml", "lang/uk.yml", "lang/ru.yml", "data.yml"}) {
            assertTrue(h.file(name).isFile(), name);
        }
        h.run("cylevik close nether");
        // data.yml is deleted before close, so the file read afterwards can only be the one
        // written on stop; getBoolean defaults to true, so false must come from that save.
        assertTrue(h.file("data.yml").delete());
        h.close();
        assertFalse(h.yaml("data.yml").getBoolean("states.nether.open", true));

        // An unknown zone is written to disk and shows up at the next start as one counted config
        // problem.
        h.configure("timezone", "Mars/Olympus");
        h = new Harness(dir);
        has(h.output(), "Unknown timezone 'Mars/Olympus'", "[WARNING] [CyleVik] config.yml has 1 problem(s)");
    }

    @Test
    void statusShowsEachDimensionAndNeedsItsPermission() {
        // The schedule gives the End a planned opening to report, while the Nether has none and
        // says no change is planned.
        String out = h.run("cylevik schedule end add morning open daily 06:00", "cylevik");
        has(out, "The Nether is open.", "No change is planned.", "The End is closed.", "It opens", "06:00",
                "Type /cylevik help");
        // alice holds cylevik.status and uses info, which prints the status lines but not the help
        // hint the console got; bob has no permission and is refused.
        out = h.run("join alice cylevik.status", "as alice cylevik info", "join bob", "as bob cylevik status");
        has(out, "[alice] The End is closed.", "[bob] [CyleVik] You don't have permission");
        lacks(out, "[alice] [CyleVik] Type /cylevik help");
    }

    @Test
    void closeForAWhileAndTheTimerReopens() throws Exception {
        // The answer shows both the length of the closure and when the Nether reopens.
        has(h.run("cylevik close nether 30m"), "The Nether is closed for 30m.", "will be open again", "(in 30m)");
        // A second close without a duration drops the running timer but keeps the state, so a
        // third close has nothing left to change.
        has(h.run("cylevik close nether"), "The timer is removed, the Nether stays closed.");
        has(h.run("cylevik close nether"), "The Nether is already closed.");
        // '1x' has no valid unit, so Durations.parseSeconds returns -1 and the command refuses it.
        has(h.run("cylevik open nether 1x"), "'1x' is not a duration.");
        // A 2s timer with a 5s wait leaves enough real-time ticks at 50 ms apart for the reopening
        // to be printed.
        h.run("cylevik close nether 2s");
        has(h.waitFor("The Nether is open!", 5), "The Nether is open!");
    }

    @Test
    void toggleFlipsTheState() {
        // The End starts closed, so one toggle opens it, and status then reports it open.
        has(h.run("cylevik toggle end", "cylevik status"), "The End is open!", "The End is open.");
    }

    @Test
    void schedulesAreAddedListedStoredAndRefused() {
        // A one-time schedule must lie in the future, so its date is worked out from today.
        String tomorrow = LocalDate.now().plusDays(1).toString();
        // 'in 2h' makes a one-time schedule counted from now, so the list shows it with 'on' like
        // the dated one.
        String out = h.run("cylevik schedule nether add evening close daily 18:00",
                "cylevik schedule nether add weekend open weekly weekends 12:00",
                "cylevik schedule nether add event open once " + tomorrow + " 20:00",
                "cylevik schedule nether add soon close in 2h",
                "cylevik schedule nether list");
        has(out, "Added 'evening'", "evening: close every day at 18:00", "weekend: open every Sat, Sun at 12:00",
                "event: open on", "soon: close on");
        // The type is stored in lower case, the form ScheduleIO.read expects.
        assertEquals("weekly", h.yaml("config.yml").getString("dimensions.nether.schedules.weekend.type"));

        // Each bad add is refused for a different reason. The second remove finds nothing to
        // remove. clear then removes the three schedules left: weekend, event and soon.
        out = h.run("cylevik schedule nether add bad! open daily 18:00",
                "cylevik schedule nether add x open weekly funday 18:00",
                "cylevik schedule nether add x open daily 25:00",
                "cylevik schedule nether add x open once 2020-01-01 20:00",
                "cylevik schedule nether remove evening",
                "cylevik schedule nether remove evening",
                "cylevik schedule nether clear");
        has(out, "'bad!' can't name a schedule", "unknown day 'funday'", "time must be like 18:00",
                "That moment has already passed.", "Removed the schedule 'evening'",
                "The Nether has no schedule 'evening'", "Removed 3 schedule(s)");
        // After clear the schedules section is still there, but it holds no keys.
        assertTrue(h.yaml("config.yml").getConfigurationSection("dimensions.nether.schedules").getKeys(false).isEmpty());
    }

    @Test
    void aDueScheduleFlipsTheGateAnnouncesItAndEvacuates() throws Exception {
        // alice is in the Nether when the 2s close comes due, and the wait ends once she has been
        // moved to world.
        h.run("join alice", "tp alice world_nether", "cylevik schedule nether add now close in 2s");
        String out = h.waitFor("alice is now in world", 6);
        has(out, "[alice] [CyleVik] The Nether is closed.", "[alice] title: The Nether is closed",
                "[alice] sound: block.beacon.deactivate", "The Nether has closed, so you were moved out.");
        // The section stays, but the one-time entry that was used up has been deleted from
        // config.yml.
        assertNotNull(h.yaml("config.yml").getConfigurationSection("dimensions.nether.schedules"));
        assertFalse(h.yaml("config.yml").isSet("dimensions.nether.schedules.now"));
    }

    @Test
    void remindersComeOncePerThreshold() throws Exception {
        // 2s is listed twice, yet the count below shows only one reminder for it. With title-below
        // at 2, only the 2s reminder also shows a title.
        h.configure("reminders.times", List.of("2s", "3s", "2s"));
        h.configure("reminders.title-below", 2);
        // reload is needed so the running plugin reads the reminder settings just written to disk.
        h.run("cylevik reload", "join alice", "cylevik schedule end add soon open in 4s");
        String out = h.waitFor("The End is open!", 7);
        has(out, "[alice] [CyleVik] The End opens", "(in 3s)", "(in 2s)", "[alice] title: 2s / until the End opens");
        // 3s lies above title-below, so that reminder comes as chat only.
        lacks(out, "[alice] title: 3s");
        // One reminder for each threshold crossed, not one every second.
        assertEquals(2, out.split("\\[alice] \\[CyleVik] The End opens", -1).length - 1);
    }

    @Test
    void redirectIsShownSetStoredAndUsed() throws Exception {
        // With nothing set, players turned away from the End go to the spawn of the main world.
        has(h.run("cylevik redirect end"), "Players kept out of the End go to: the spawn of the main world.");
        // A redirect that would send players into the Nether is refused.
        has(h.run("cylevik redirect end world world_nether"), "That place is in the Nether");
        has(h.run("cylevik redirect end warp hub"), "now go to: the command /warp hub %player%.");
        // %player% is kept as typed in the stored command.
        has(h.run("cylevik redirect end command tp %player% world_nether"), "the command /tp %player% world_nether.");
        assertEquals("tp %player% world_nether", h.yaml("config.yml").getString("dimensions.end.redirect.command"));
        // The portal trip into the closed End runs the stored command, and that moves alice into
        // world_nether.
        h.run("join alice", "portal alice world_the_end");
        has(h.waitFor("alice is now in", 2), "alice is now in world_nether");
        // none and spawn each replace the command, and the two answers come in that order.
        has(h.run("cylevik redirect end none", "cylevik redirect end spawn"), "now go to: none.",
                "now go to: the spawn of the main world.");
    }

    @Test
    void accessPermissionsLetPlayersIntoAClosedDimension() {
        // VIP.end counts as already listed after vip.end, so the list compares permissions without
        // regard to case. carol holds vip.end and passes into the closed End.
        String out = h.run("cylevik access end add vip.end", "cylevik access end add VIP.end", "cylevik access end list",
                "join carol vip.end cylevik.status", "as carol cylevik status", "portal carol world_the_end");
        has(out, "vip.end now lets players", "VIP.end already lets players", "  vip.end",
                "[carol]   You may enter it anyway.", "[carol] [CyleVik] The End is closed, but you may pass.",
                "carol is now in world_the_end");
        // The second remove reports the permission is not listed, and the bare access command
        // prints none once the list is empty.
        has(h.run("cylevik access end remove vip.end", "cylevik access end remove vip.end", "cylevik access end"),
                "vip.end no longer lets", "vip.end is not on the End's list", "  none");
    }

    @Test
    void reloadReadsTheConfigAgainAndCountsProblems() throws Exception {
        // The redirect set on disk takes effect only once reload has run.
        h.configure("dimensions.end.redirect.type", "world");
        h.configure("dimensions.end.redirect.world", "world_nether");
        has(h.run("cylevik reload", "cylevik redirect end"), "Reloaded config.yml and the messages.",
                "go to: the spawn of world_nether");
        // The unreadable reminder time is skipped and counted as one problem, yet the reload still
        // goes through.
        h.configure("reminders.times", List.of("soon"));
        has(h.run("cylevik reload"), "reminders.times: 'soon' is not a duration, skipped.",
                "Reloaded, but config.yml has 1 problem(s)");
    }

    @Test
    void helpAndUnknownSubcommandsListTheCommands() {
        has(h.run("cylevik help"), "CyleVik commands:", "/cylevik schedule <nether|end>");
        // An unknown subcommand answers with the same command list as help.
        has(h.run("cylevik frobnicate"), "CyleVik commands:");
    }

    @Test
    void tabCompletesEveryArgument() {
        // The console holds every permission, so it is offered every subcommand.
        has(h.run("tab console cylevik "), "Completions: status open close toggle schedule redirect access reload help");
        has(h.run("tab console cylevik close ne"), "Completions: nether");
        has(h.run("tab console cylevik close nether "), "Completions: 10m 30m 1h 2h 1d");
        // After a date for a one-time schedule, common times are offered.
        has(h.run("tab console cylevik schedule end add x open once " + LocalDate.now() + " "),
                "Completions: 12:00 18:00 20:00 22:00");
        // The newline right after world shows it is the only world offered.
        has(h.run("tab console cylevik redirect end world "), "Completions: world\n");
        // alice has no permissions, and status is the only subcommand she is offered.
        has(h.run("join alice", "tab alice cylevik "), "Completions: status\n");
    }

    @Test
    void aClosedPortalStopsThePlayerTellsWhenAndMovesThem() throws Exception {
        // The schedule gives the End a known opening for the blocked message. alice is sent into
        // the Nether and the Nether is opened before she tries the End portal.
        h.run("cylevik schedule end add later open in 2h", "join alice", "tp alice world_nether",
                "cylevik open nether", "join vip cylevik.bypass");
        String out = h.run("portal alice world_the_end");
        has(out, "[alice] [CyleVik] The End is closed.", "[alice] [CyleVik] It opens", "(in 2h)",
                "alice's trip through the portal was cancelled");
        // After the cancelled trip she is moved out, to the main world's spawn point.
        has(h.waitFor("alice is now in", 2), "alice is now in world at 0.5 64.0 0.5");
        // cylevik.bypass lets vip through, and the message tells him he may pass.
        has(h.run("portal vip world_the_end"), "[vip] [CyleVik] The End is closed, but you may pass.",
                "vip is now in world_the_end");
    }

    @Test
    void otherTeleportsIntoAClosedDimensionAreCancelled() {
        // A plain teleport into the closed End is cancelled too, as block-other-teleports is on
        // unless changed.
        has(h.run("join alice", "tp alice world_the_end"), "[alice] [CyleVik] The End is closed.",
                "alice's teleport to world_the_end was cancelled");
    }

    @Test
    void joiningOrArrivingInsideAClosedDimensionMovesThePlayerOut() throws Exception {
        // alice is left inside the End while it is open, then the End closes while she is offline.
        h.run("cylevik open end", "join alice", "tp alice world_the_end", "quit alice", "cylevik close end");
        has(h.run("join alice"), "alice joined in world_the_end");
        has(h.waitFor("alice is now in", 2), "[alice] [CyleVik] The End is closed.", "alice is now in world at");

        // With block-other-teleports off, the teleport goes through but bob is moved out soon
        // after. The trailing space in 'world ' keeps world_the_end from matching.
        h.configure("block-other-teleports", false);
        h.run("cylevik reload", "join bob");
        has(h.run("tp bob world_the_end"), "bob is now in world_the_end");
        has(h.waitFor("bob is now in world ", 2), "bob is now in world at");
    }

    @Test
    void respawningInsideAClosedDimensionRespawnsAtTheRedirect() {
        // A respawn inside the closed End is moved to the redirect spawn, and once the End is open
        // it stays where it was.
        has(h.run("join alice", "respawn alice world_the_end"), "alice is now in world at 0.5 64.0 0.5");
        has(h.run("cylevik open end", "respawn alice world_the_end"), "alice is now in world_the_end");
    }

    @Test
    void vehiclesAndMobsAreStoppedAtAClosedPortal() throws Exception {
        // The minecart carrying alice is stopped, while vip has the End's own bypass and rides
        // through.
        String out = h.run("join alice", "join vip cylevik.bypass.end", "ride alice world_the_end", "ride vip world_the_end");
        has(out, "The minecart carrying alice was stopped", "vip is now in world_the_end");
        // With block-entities on, the minecart is stopped even with vip in it, so this check does
        // not go by the rider's bypass.
        h.configure("block-entities", true);
        has(h.run("tp vip world", "cylevik reload", "ride vip world_the_end"), "The minecart carrying vip was stopped");
    }

    @Test
    void stateSurvivesARestartAndMissedSchedulesAreApplied() throws Exception {
        // The 1s one-time close comes due during the 1100 ms sleep, while no server is running.
        h.run("cylevik open end", "cylevik schedule nether add gone close in 1s");
        h.close();
        Thread.sleep(1100);
        h = new Harness(dir);
        // The missed close is applied at start-up, and the End's open state is read back from
        // disk.
        has(h.output(), "Missed schedule 'gone' while offline, nether is now closed.",
                "Nether is closed, the End is open.");
        assertFalse(h.yaml("config.yml").isSet("dimensions.nether.schedules.gone"));
    }

    @Test
    void placeholdersShowTheStateAndTheNextChange() {
        // The schedule gives the End a next change 3h away for the placeholders to show.
        h.run("cylevik schedule end add later open in 3h", "join alice");
        // A placeholder the plugin doesn't know is left unchanged in the text.
        has(h.run("papi alice %cylevik_nether% %cylevik_end_open% [%cylevik_end_next%] %cylevik_end_next_action% %cylevik_x%"),
                "open false [3h] open %cylevik_x%");
        // The time depends on the current clock, so only its colon is checked.
        has(h.run("papi alice %cylevik_end_next_at%"), ":");
    }

    @Test
    void otherPluginsSeeEveryChangeWithItsCauseAndMayCancelIt() throws Exception {
        List<DimensionStateChangeEvent.Cause> causes = new ArrayList<>();
        // The flag is an array so the anonymous listener can read a value the test changes later.
        boolean[] veto = {false};
        Listener listener = new Listener() {
            @EventHandler
            public void on(DimensionStateChangeEvent event) {
                causes.add(event.getCause());
                event.setCancelled(veto[0]);
            }
        };
        // This schedule comes due while the server is stopped. The new server gets the listener
        // before the plugin enables, so the first cause it records is STARTUP.
        h.run("cylevik schedule end add missed open in 1s");
        h.close();
        Thread.sleep(1100);
        h = new Harness(dir, listener);
        // The command gives COMMAND and its 1s expiry gives TIMER, both before the Nether schedule
        // gives SCHEDULE at 2s, so one wait for the Nether covers all three.
        h.run("cylevik close end 1s", "cylevik schedule nether add x close in 2s");
        h.waitFor("The Nether is closed.", 5);
        assertEquals(List.of(DimensionStateChangeEvent.Cause.STARTUP, DimensionStateChangeEvent.Cause.COMMAND,
                DimensionStateChangeEvent.Cause.TIMER, DimensionStateChangeEvent.Cause.SCHEDULE), causes);
        // The TIMER change reopened the End, so it is open before the veto is set.
        assertTrue(CyleVik.api().isOpen(Dimension.END));
        // With the veto set, the toggle is refused and the End stays open.
        veto[0] = true;
        has(h.run("cylevik toggle end"), "Another plugin stopped the change");
        assertTrue(CyleVik.api().isOpen(Dimension.END));
    }

    @Test
    void theLanguageIsChosenInConfigAndFallsBack() throws Exception {
        h.configure("language", "uk");
        // Each reload switches to the language config.yml names.
        has(h.run("cylevik reload", "cylevik status"), "Незер: відкрито.");
        h.configure("language", "ru");
        has(h.run("cylevik reload", "cylevik status"), "Энд: закрыт.");

        h.configure("language", "uk");
        // Keys deleted from uk.yml are still answered and the edited dimension name is used, so a
        // partly filled file keeps working.
        YamlConfiguration uk = h.yaml("lang/uk.yml");
        uk.set("status.line", null);
        uk.set("prefix", null);
        uk.set("dimension.nether", "Пекло");
        uk.save(h.file("lang/uk.yml"));
        has(h.run("cylevik reload", "cylevik status"), "[CyleVik] ", "Пекло: відкрито.");

        // A language with no file falls back to English and says so.
        h.configure("language", "xx");
        has(h.run("cylevik reload", "cylevik status"), "lang/xx.yml not found, using English.", "The Nether is open.");
    }

    @Test
    void blockedMessagesWaitForTheCooldownAndQuittingForgetsIt() {
        h.run("join alice");
        // Two tries in a row print the blocked message only once, because of the cooldown.
        String out = h.run("portal alice world_the_end", "portal alice world_the_end");
        assertEquals(1, out.split("The End is closed\\.", -1).length - 1, out);
        // After quitting and joining again, alice gets the message at once, so quitting forgets
        // her cooldown.
        has(h.run("quit alice", "join alice", "portal alice world_the_end"), "[alice] [CyleVik] The End is closed.");
    }
}
