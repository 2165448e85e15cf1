/*
 * Drives map changes end to end through the emulated phone: leaving the start map by its exit at
 * 14,2, the junction's own set-up, resuming a file-backed save after a restart, and the ending
 * sequence through credits to a new game. The shared helpers must run in a fixed order: teleport,
 * one turn so the level counts a tick, then a step into the exit. Game methods called directly are
 * called while the loop is held by paused, so they do not race a frame.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.*;

import org.junit.Test;

/** The exit to the junction, continue after a restart, the junction, the ending. */
public class MapsIT extends Session {

    private boolean junctionDoorOpen() {
        Object line = ((Object[]) p.e.get("Render", "lines"))[0];
        return Phone.num(line, "start.y") == Phone.num(line, "end.y");
    }

    /** Kills the monsters of the loaded map as a battle does. */
    private void killAll() {
        // Only entities whose def.type is 1 are destroyed; other entities stay.
        p.paused(() -> {
            for (Object e : (Object[]) p.e.get("Render", "entities"))
                if (Phone.num(e, "def.type") == 1) Emulator.call(e, "destroy");
        });
    }

    /** From the start map's exit (14,2): arriving there runs its event. */
    private void exitStartMap() {
        p.teleport(13, 2, 0);
        // This single turn is the one totalTicks counts after the map change.
        p.act(PASS, () -> i("GameState.levelTicks") == 1);
        // State 4 may pass too quickly to be seen, so the loaded junction map is accepted as well.
        p.key(FWD, () -> state() == 4 || "/junction.bsp".equals(p.s("mapName")));
        p.idle(() -> "/junction.bsp".equals(p.s("mapName")));
    }

    /** The exit of a cleared map records its results, loads the next map and saves there. */
    @Test
    public void exitRecordsResultsLoadsNextMapAndSaves() {
        p = Phone.play();
        // A new game saves on the start map.
        assertEquals("/start.bsp", p.s("Game.savedMap"));
        // Set-up: every monster killed and every item taken, as the game itself does it.
        killAll();
        p.paused(() -> {
            int[][] items = { { 2, 2 }, { 3, 2 }, { 4, 3 }, { 4, 1 }, { 12, 2 }, { 13, 1 }, { 13, 3 }, { 14, 3 } };
            // Each cell pair becomes its centre in map units, e.g. 2,2 gives 160,160.
            for (int[] c : items) p.call("Game", "activateCell", c[0] * 64 + 32, c[1] * 64 + 32, true);
        });
        exitStartMap();
        assertEquals("Junction", p.s("Render.mapTitle"));
        assertEquals(2, i("Render.depth"));
        assertTrue(at(1, 1));
        assertEquals("/junction.bsp", p.s("Game.savedMap"));
        assertEquals(0, i("GameState.levelTicks"));
        // levelTicks resets to 0 on the new map, while totalTicks keeps the one turn taken on the
        // start map.
        assertEquals(1, i("GameState.totalTicks"));
        assertTrue(((Number) p.e.get("GameState", "elapsedTime")).longValue() > 0);
        assertEquals(1, i("GameState.levelsVisited"));
        assertEquals("every monster dealt with", 1, i("GameState.levelsAllItems"));
        assertEquals(1, i("GameState.playerLevel"));
        killAll();
        // State 5 is the level-up dialog checked below.
        p.settle(() -> state() == 5);
        assertEquals("the monsters on the way give level 2", 2, i("GameState.playerLevel"));
        assertTrue(p.s("currentText").startsWith("LEVEL UP!|Level 2|"));
    }

    /** The junction shows its whole plan and opens the way of the finished start map. */
    @Test
    public void junctionSetsItselfUp() {
        p = Phone.play();
        exitStartMap();
        byte[] flags = bytes("Render.mapFlags");
        // Every cell of the junction has flag bit 0x10 set.
        for (int c = 0; c < flags.length; ++c) assertNotEquals("cell " + c, 0, flags[c] & 0x10);
        p.settle(() -> p.messages().contains("The way on is open"));
        // Nothing matching mask 1 << 14 remains at 4,1 (288, 96), the cell the walk below crosses.
        assertNull(p.call("Game", "findAt", 4 * 64 + 32, 1 * 64 + 32, 1 << 14));
        assertTrue(junctionDoorOpen());
        p.act(FWD, () -> at(2, 1));
        p.act(FWD, () -> at(3, 1));
        p.act(FWD, () -> at(4, 1));
        p.act(FWD, () -> at(5, 1));
    }

    /** Continue restores the saved map and player after a restart; the settings are kept. */
    @Test
    public void continueAfterRestartRestoresSaveAndSettings() {
        // A fresh directory beside the jar, named by nanoTime, so record stores from earlier runs
        // cannot leak in.
        File rms = new File(new File(Emulator.jar()).getParentFile(), "rms-" + System.nanoTime());
        p = Phone.title(rms);
        // Options (menu 5), then sound (menu 6), where '1' turns the MIDI player on; two CLEARs
        // return to the title menu 10.
        p.key('2', () -> menu() == 5);
        p.key('1', () -> menu() == 6);
        p.key('1', () -> p.b("MidiPlayer.enabled"));
        p.key(CLEAR, () -> menu() == 5);
        p.key(CLEAR, () -> menu() == 10);
        p.key('1', () -> state() == 7);
        p.intro();
        p.set("GameState.stats.health", 17);
        bytes("GameState.powerups")[0] = 3;
        exitStartMap();
        // The second title call reads the same directory, so only what was written to the record
        // stores survives.
        p.stop();

        p = Phone.title(rms);
        assertEquals("/junction.bsp", p.s("Game.savedMap"));
        assertTrue("sound setting kept", p.b("MidiPlayer.enabled"));
        assertEquals("Continue", ((Object[]) p.e.get("Menu", "texts"))[1]);
        // Entry 2 of the title menu is Continue, as asserted just above.
        p.key('2', () -> state() != 8);
        p.idle(() -> "/junction.bsp".equals(p.s("mapName")));
        assertTrue(at(1, 1));
        assertTrue("the door opened on arrival is saved open", junctionDoorOpen());
        assertEquals(0, angle());
        assertEquals(17, i("GameState.stats.health"));
        assertEquals(3, bytes("GameState.powerups")[0]);
        assertEquals(1, i("GameState.levelsVisited"));
        assertEquals(1 << 2, i("GameState.ownedWeapons"));
    }

    /** The last exit: ending text with its rank, cast roll (harmless), credits, menu 8. */
    @Test
    public void endingTextCastRollCreditsThenMenu() {
        p = Phone.play();
        exitStartMap();
        p.fixRandom(50);
        p.teleport(8, 8, 0);
        // From 8,8 facing angle 0, one step reaches the last exit and state 14.
        p.key(FWD, () -> state() == 14);
        p.settle(() -> p.e.get("DoomCanvas", "loadingTexts") != null
                && ((Object[]) p.e.get("DoomCanvas", "loadingTexts"))[0].toString().length() > 0);
        Object[] texts = (Object[]) p.e.get("DoomCanvas", "loadingTexts");
        // A poor rank, after a run that has only passed the start map.
        assertTrue(texts[0].toString(), texts[0].toString().endsWith(str("rankPoor")));
        assertEquals(str("endingPoor"), texts[1].toString());
        // Fire pages through the ending texts; the loop stops at 8 presses or once loadingIndex
        // reaches 2.
        for (int k = 0; k < 8 && state() == 14 && i("loadingIndex") < 2; ++k)
            p.press(FIRE);
        p.e.waitFor(10000, () -> state() == 15, Phone.SHOW);
        assertEquals("/endgame.bsp", p.s("mapName"));

        List<String> cast = new ArrayList<>();
        p.e.waitFor(90000, () -> {
            Object focus = p.e.get("DoomCanvas", "focusEntity");
            // A cast member is counted when the battle screen shows it as attacker while it is the
            // focus, each name once, in order.
            if (focus != null && state() == 15 && p.e.get("BattleScreen", "attacker") == focus) {
                String name = Phone.field(focus, "def.name").toString();
                if (!cast.contains(name)) cast.add(name);
            }
            return state() == 16;
        }, Phone.SHOW);
        assertEquals(Arrays.asList("Crawler", "Drone", "Sentry", "Husk", "Stalker", "Brute"), cast);
        assertEquals("the cast's attacks are harmless", 30, i("GameState.stats.health"));

        p.e.waitFor(3000, () -> ((Number) p.e.get("DoomCanvas", "creditsStart")).longValue() > 0);
        p.press(FIRE);
        // Before the scroll's time has run, fire leaves state 16 in place.
        assertEquals("no exit before the scroll ends", 16, state());
        // Backdating creditsStart by 25 seconds makes the scroll count as finished, so the next
        // fire reaches menu 8.
        p.set("creditsStart", System.currentTimeMillis() - 25000);
        p.key(FIRE, () -> state() == 8 && menu() == 8);
        // Title menu 10, then New Game into the intro.
        p.key('1', () -> menu() == 10);
        p.key('1', () -> state() == 7);
        p.intro();
        assertFalse("a new game after the ending can be hurt again", p.b("GameState.invulnerable"));
    }
}
