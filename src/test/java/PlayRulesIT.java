/*
 * Checks game rules on the start map by calling game methods such as takeDamage, gainXp, trace,
 * runTileEvents and runScript through reflection, each test on a fresh game from Phone.play().
 * Setup writes and calls are grouped inside p.paused, and the assertions then read fields back
 * through the Session helpers. Arrays obtained with bytes() are the game's live arrays: ammo is
 * written directly and read back after takeDamage.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Rules of play on the start map, called directly while the loop is held (fresh game per test). */
public class PlayRulesIT extends Session {

    private Object call(String cls, String m, Object... args) { return p.call(cls, m, args); }

    /**
     * Centre of a 64-unit cell in world units, the same formula Session.at uses: cell 11 gives 11
     * * 64 + 32 = 736.
     */
    private static int c(int cell) { return cell * 64 + 32; }

    /**
     * True while findAt with the bit-14 mask still finds an entity at the centre of cell 11,2,
     * which is how the code-lock tests tell that the door stands.
     */
    private boolean lockedDoorShut() { return call("Game", "findAt", c(11), c(2), 1 << 14) != null; }

    @Test
    public void takeDamageSpillsStaminaIntoHealthAndPoolAbsorbsHit() {
        p = Phone.play();
        byte[] ammo = bytes("GameState.ammo");
        p.paused(() -> {
            p.set("GameState.stats.stamina", 3);
            // With stamina at 3, the hit must drain stamina to 0 and take the rest from health,
            // which is then expected to be 24.
            call("GameState", "takeDamage", 4, 5);
        });
        assertEquals(0, i("GameState.stats.stamina"));
        assertEquals(24, i("GameState.stats.health"));
        p.paused(() -> {
            // With weapon 9 owned and current, ammo slot 5 is the pool: the whole 4 + 2 = 6 must
            // come out of it (20 to 14), leaving health at 24 and the weapon unchanged.
            p.set("GameState.ownedWeapons", 1 << 2 | 1 << 9);
            p.set("GameState.currentWeapon", 9);
            ammo[5] = 20;
            call("GameState", "takeDamage", 4, 2);
        });
        assertEquals(14, ammo[5]);
        assertEquals(24, i("GameState.stats.health"));
        assertEquals(9, i("GameState.currentWeapon"));
    }

    @Test
    public void gainXpLevelsUpWithCarryOverAndDialog() {
        p = Phone.play();
        p.set("GameState.stats.health", 5);
        // Health is lowered first so that the refill to the new maximum is really tested; 190
        // points must give level 3, with 10 carried toward the next 120.
        p.paused(() -> call("GameState", "gainXp", 190));
        assertEquals(3, i("GameState.playerLevel"));
        assertEquals(10, i("GameState.xp"));
        assertEquals(120, i("GameState.xpForNextLevel"));
        assertTrue(i("GameState.stats.maxHealth") > 30);
        assertEquals(i("GameState.stats.maxHealth"), i("GameState.stats.health"));
        assertEquals(5, state());
        assertTrue(p.s("currentText").startsWith("LEVEL UP!|Level 3|"));
    }

    @Test
    public void nextAndPrevWeaponSkipUnownedAndEmpty() {
        p = Phone.play();
        byte[] ammo = bytes("GameState.ammo");
        p.paused(() -> {
            // Weapons 0, 2 and 5 are owned, and emptying ammo slot 2 makes weapon 5 unusable
            // according to the message below, so the cycling must step over it.
            p.set("GameState.ownedWeapons", 1 << 0 | 1 << 2 | 1 << 5);
            ammo[2] = 0;
            call("GameState", "nextWeapon");
            assertEquals(0, i("GameState.currentWeapon"));
            call("GameState", "nextWeapon");
            assertEquals("wraps from the top, weapon 5 is empty", 2, i("GameState.currentWeapon"));
            call("GameState", "prevWeapon");
            assertEquals(0, i("GameState.currentWeapon"));
            ammo[2] = 5;
            call("GameState", "prevWeapon");
            call("GameState", "prevWeapon");
            assertEquals(5, i("GameState.currentWeapon"));
            p.set("GameState.ownedWeapons", 1 << 5);
            ammo[2] = 0;
            call("GameState", "nextWeapon");
            assertEquals("nothing usable: unchanged", 5, i("GameState.currentWeapon"));
        });
    }

    @Test
    public void tryUseItemChecksAndSpendsAmmo() {
        p = Phone.play();
        byte[] ammo = bytes("GameState.ammo");
        Object crawler = p.entityAt(8, 1);
        p.paused(() -> {
            // With slot 1 empty the use is refused: the call returns false, state stays 1, and the
            // out-of-ammo message is queued. With one round the use succeeds, spends that round,
            // and the state becomes 2.
            ammo[1] = 0;
            assertFalse((Boolean) call("GameState", "tryUseItem", crawler));
            assertEquals(1, state());
            assertTrue(p.messages().contains(str("outOfAmmo")));
            ammo[1] = 1;
            assertTrue((Boolean) call("GameState", "tryUseItem", crawler));
            assertEquals(0, ammo[1]);
            assertEquals(2, state());
        });
        p.idle(() -> true);
    }

    @Test
    public void traceStopsAtWallsAndFiltersByMask() {
        p = Phone.play();
        p.paused(() -> {
            // Each trace runs between two cell centres on row 2 or row 1. The last argument is the
            // mask of what may be hit, and the result is the hit count, which is checked together
            // with Game.traceEntities.
            assertEquals(1, call("Game", "trace", c(1), c(2), c(8), c(2), null, 1 << 14));
            assertEquals(14, Phone.num(((Object[]) p.e.get("Game", "traceEntities"))[0], "def.type"));
            assertEquals("vial and med kit", 2, call("Game", "trace", c(1), c(2), c(8), c(2), null, 1 << 4));
            assertEquals(1, call("Game", "trace", c(6), c(1), c(8), c(1), null, 1 << 1));
            assertEquals("the wall at 5,1 hides the crawler", 0, call("Game", "trace", c(1), c(1), c(8), c(1), null, 1 << 1));
            // Adding bit 15 to the mask makes the wall itself count as the hit, so the single
            // entry is Game.wall.
            assertEquals(1, call("Game", "trace", c(1), c(1), c(8), c(1), null, 1 << 1 | 1 << 15));
            assertSame(p.e.get("Game", "wall"), ((Object[]) p.e.get("Game", "traceEntities"))[0]);
        });
    }

    @Test
    public void runTileEventsMatchesMaskAndFacing() {
        p = Phone.play();
        int[] events = (int[]) p.e.get("Game", "events");
        // The event table is extended into a new array with three more ints: cell index 3 + 3 * 32
        // = 99 (x + y * 32), a flag word, and a third value.
        int[] more = java.util.Arrays.copyOf(events, events.length + 3);
        more[events.length] = 3 + 3 * 32;
        more[events.length + 1] = 0x100 | 0x10000000; // used while facing north
        more[events.length + 2] = 1;
        p.paused(() -> {
            assertFalse("leaving is not arriving", (Boolean) call("Game", "runTileEvents", c(14), c(2), 0x1 | 0x400));
            assertFalse((Boolean) call("Game", "runTileEvents", c(14), c(2), 0x100));
            assertFalse("0x400 alone never matches", (Boolean) call("Game", "runTileEvents", c(2), c(1), 0x400));
            p.set("Game.events", more);
            // The added event matches only when the query carries its facing bit: 0x20000000 fails
            // and leaves state 1, while 0x10000000 succeeds, gives state 5 and sets keepTurn.
            assertFalse((Boolean) call("Game", "runTileEvents", c(3), c(3), 0x100 | 0x20000000));
            assertEquals(1, state());
            assertTrue((Boolean) call("Game", "runTileEvents", c(3), c(3), 0x100 | 0x10000000));
            assertEquals(5, state());
            assertTrue(p.b("Game.keepTurn"));
        });
    }

    @Test
    public void scriptWaitsOnSayAndCodeAndWrongCodeDoesNotContinue() {
        p = Phone.play();
        p.teleport(10, 2, 64);
        int lock = (Integer) call("Game", "findScript", "lock");
        p.paused(() -> call("Game", "runScript", lock, 0, 10 + 32));
        assertEquals(5, state());
        assertEquals(0, i("Game.eventIndex"));
        assertTrue(lockedDoorShut());
        // The loop is capped at three presses, so a script that never advances fails the assertion
        // instead of hanging.
        for (int k = 0; k < 3 && state() == 5; ++k) p.press(FIRE);
        assertEquals(6, state());
        assertEquals(1, i("Game.eventIndex"));
        assertTrue(lockedDoorShut());
        for (char d : "1111".toCharArray()) p.press(d);
        p.idle(() -> p.messages().contains(str("codeRejectedMessage")));
        assertTrue(lockedDoorShut());

        // A monster's attack after the refused code: the end of its battle must not run the
        // rest of the lock script.
        p.fixRandom(99);
        // With the random source fixed at 99, passing turns at cell 7,1 waits for state 2 before
        // the door is checked.
        p.teleport(7, 1, 0);
        p.key(PASS, () -> state() == 2);
        p.idle(() -> true);
        assertTrue("the door stays shut", lockedDoorShut());
    }
}
