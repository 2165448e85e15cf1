/*
 * Drives battles through the emulated phone with a fixed random roll of 50, so every hit and its
 * damage repeat from run to run. Each test seeds a position with teleport and stats with direct
 * field writes, then presses keys and waits on DoomCanvas.state: the tests reach 2 after an
 * attack, 5 for a dialog and 1 at rest. Cells are read as x + y * 32, and positions in cell units
 * are converted to map units as x * 64 + 32.
 */
import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

/** Battles in room B of the start map: crawler at 8,1, drone at 9,3. */
public class BattleIT extends Session {

    /**
     * Returns null once the crawler is gone, as the end of the first test checks.
     */
    private Object crawler() { return p.entityAt(8, 1); }

    /** Fire at the crawler spends ammo, the battle hits, the kill gives xp and a level-up dialog. */
    @Test
    public void attackKillsGivesXpAndLevelsUp() {
        p = Phone.play();
        p.fixRandom(50);
        p.teleport(7, 1, 0);
        Object crawler = crawler();
        // With 7 health the crawler dies to the 7-damage shot asserted below.
        Phone.setField(crawler, "info.stats.health", 7);
        p.set("GameState.xp", 79);
        p.key(FIRE, () -> state() == 2);
        // One shot leaves 7 in ammo slot 1, the slot of the current weapon.
        assertEquals(7, bytes("GameState.ammo")[1]);
        p.e.waitFor(10000, () -> state() == 5, Phone.SHOW);
        assertEquals(0, Phone.num(crawler, "flags") & 0x40000);
        assertTrue(p.messages(), p.messages().contains("7 dmg, Crawler falls"));
        assertEquals(1, i("GameState.killCount"));
        assertEquals(2, i("GameState.playerLevel"));
        assertEquals(4, i("GameState.xp"));
        assertTrue(p.s("currentText").startsWith("LEVEL UP!|Level 2|"));
        // Bounded so that a dialog which never closes ends in the idle timeout rather than a hang;
        // press acts on the canvas directly and waits for the key queue to drain.
        for (int k = 0; k < 10 && state() == 5; ++k) p.press(FIRE);
        p.idle(() -> true);
        assertNull(p.entityAt(8, 1));
    }

    /** Weapon 1: the extinguisher of room A, chosen again with '*', puts out the Fire at 9,1. */
    @Test
    public void extinguisherPutsOutTheFire() {
        p = Phone.play();
        p.fixRandom(50);
        // From the start cell 1,2: two steps east, a left turn to angle 64 (facing lower y), one
        // step to 3,1 where the pick-up lands.
        p.act(FWD, () -> at(2, 2));
        p.act(FWD, () -> at(3, 2));
        p.act(LEFT, () -> angle() == 64);
        p.act(FWD, () -> at(3, 1));
        // Bits 1 and 2, value 6: the extinguisher joins the starting weapon 2.
        assertEquals(1 << 1 | 1 << 2, i("GameState.ownedWeapons"));
        assertEquals(10, bytes("GameState.ammo")[0]);
        p.act(WEAPON_UP, () -> i("GameState.currentWeapon") == 2);
        // Angle 64 faces 9,1 from 9,2.
        p.teleport(9, 2, 64);
        Object fire = p.entityAt(9, 1);
        p.act(WEAPON_DOWN, () -> i("GameState.currentWeapon") == 1);
        p.key(FIRE, () -> state() == 2);
        // Waits for the fire entity's 0x40000 flag bit to clear.
        p.idle(() -> (Phone.num(fire, "flags") & 0x40000) == 0);
        assertEquals(9, bytes("GameState.ammo")[0]);
    }

    /** Monsters approach, then attack one after another; stamina first, warnings, status numbers. */
    @Test
    public void monstersApproachThenAttackInTurn() {
        p = Phone.play();
        p.fixRandom(50);
        p.teleport(7, 2, 0);
        Object crawler = crawler(), drone = p.entityAt(9, 3);
        p.act(PASS, () -> i("GameState.levelTicks") == 1);
        // After one turn the crawler has stepped from 8,1 to 7,1, cell 7 + 32 = 39, while the
        // drone stays at cell 8 + 96 = 104.
        assertEquals(7 + 1 * 32, Phone.num(crawler, "cell"));
        assertEquals(8 + 3 * 32, Phone.num(drone, "cell"));
        p.act(PASS, () -> i("GameState.levelTicks") == 2);
        // 30 - 27: the crawler's hit takes 3.
        assertEquals("the crawler's hit", 27, i("GameState.stats.health"));
        // The drone has moved to 8,2, cell 8 + 64 = 72.
        assertEquals(8 + 2 * 32, Phone.num(drone, "cell"));

        p.set("GameState.stats.health", 10);
        p.set("GameState.stats.stamina", 3);
        List<Object> attackers = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Sent without Phone.key's wait, so the poll below can sample each attacker while its
        // attack is on screen.
        p.e.key(PASS);
        p.e.waitFor(15000, () -> {
            Object a = p.e.get("BattleScreen", "attacker");
            // Only in battle state 2 and only once per attacker, so the list keeps the order of
            // first appearance.
            if (state() == 2 && a != null && !attackers.contains(a)) attackers.add(a);
            // Collected on every poll because the message box may replace lines before the turn
            // ends.
            seen.addAll(Arrays.asList(p.messages().split("\n")));
            return i("GameState.levelTicks") == 3 && attackers.size() == 2 && state() == 1
                    && !p.b("Game.busy");
        }, Phone.SHOW);
        p.idle(() -> true);
        assertEquals(Arrays.asList(crawler, drone), attackers);
        assertEquals(0, i("GameState.stats.stamina"));
        // Stamina falls from 3 to 0 and health from 10 to 7.
        assertEquals(7, i("GameState.stats.health"));
        assertTrue(seen.toString(), seen.contains(str("outOfStaminaWarning")));
        assertEquals("7", p.s("MessageBox.healthText"));
        assertEquals("0", p.s("MessageBox.manaText"));
    }

    /** A lethal hit fades the view (state 12) to menu 27, whose Load Game restarts from the save. */
    @Test
    public void deathFadesToMenuThenLoadsSave() {
        p = Phone.play();
        p.fixRandom(50);
        p.teleport(7, 1, 0);
        p.set("GameState.stats.health", 2);
        // Health 2 facing the adjacent crawler: one 3-point hit is lethal.
        p.key(PASS, () -> state() == 12);
        assertEquals(0, i("GameState.stats.health"));
        assertEquals(1, i("GameState.deaths"));
        p.e.waitFor(2000, () -> i("Render.fadeLevel") < 0, "Render.fadeLevel");
        p.e.waitFor(6000, () -> state() == 8 && menu() == 27, Phone.SHOW);
        assertEquals(2, i("Menu.entryCount"));
        // Entry 1 of menu 27's two entries reloads the save.
        p.key('1', () -> state() != 8);
        p.idle(() -> "/start.bsp".equals(p.s("mapName")));
        assertTrue(at(1, 2));
        assertEquals(30, i("GameState.stats.health"));
        // Only bit 2, value 4: the save holds the starting weapon, not items gained since.
        assertEquals(1 << 2, i("GameState.ownedWeapons"));
    }

    /** The capture orb takes the drone (state 11) as weapon 9; its pool absorbs hits; spent, it returns. */
    @Test
    public void captureOrbTakesDronePoolAbsorbsThenReleases() {
        p = Phone.play();
        p.fixRandom(50);
        // Angle 192 faces the drone at 9,3 from 9,2.
        p.teleport(9, 2, 192);
        Object drone = p.entityAt(9, 3), crawler = crawler();
        // The array is kept and written below; the conditions read the pool from it.
        byte[] ammo = bytes("GameState.ammo");
        useCatchOrb();
        assertEquals(0, bytes("GameState.powerups")[4]);
        assertNotEquals(0, Phone.num(drone, "flags") & 0x20000);
        // Cell -1: the captive is out of the grid.
        assertEquals(-1, Phone.num(drone, "cell"));
        assertEquals(9, i("GameState.currentWeapon"));
        // 4 | 512 = 516: weapon 9 is added beside weapon 2.
        assertEquals(1 << 2 | 1 << 9, i("GameState.ownedWeapons"));
        assertEquals(65, ammo[5]);
        for (int k = 0; k < 4 && state() == 5; ++k) p.press(FIRE);
        p.idle(() -> true);
        // The crawler moved from 8,1 to 9,1, cell 9 + 32 = 41.
        assertEquals("the crawler came closer", 9 + 1 * 32, Phone.num(crawler, "cell"));

        ammo[5] = 4;
        // The crawler's 3-point hit takes the pool from 4 to 1.
        p.act(PASS, () -> ammo[5] == 1);
        assertEquals("the pool took the hit", 30, i("GameState.stats.health"));
        p.act(PASS, () -> ammo[5] == 0);
        assertEquals(30, i("GameState.stats.health"));
        assertEquals(1 << 2, i("GameState.ownedWeapons"));
        assertEquals(2, i("GameState.currentWeapon"));
        assertEquals(0, Phone.num(drone, "flags") & 0x20000);
        assertEquals(0, Phone.num(Emulator.call(drone, "sprite"), "flags") & 0x10000);
        // Cell 9 + 96 = 105, its cell before capture.
        assertEquals("the drone is back in the grid", 9 + 3 * 32, Phone.num(drone, "cell"));

        // Spent after a map change, the captive is spawned freed on the player's own cell, and
        // the player walks on.
        useCatchOrb();
        for (int k = 0; k < 4 && state() == 5; ++k) p.press(FIRE);
        p.idle(() -> true);
        p.teleport(13, 2, 0);
        p.key(FWD, () -> "/junction.bsp".equals(p.s("mapName")));
        p.idle(() -> true);
        ammo[5] = 1;
        p.teleport(9, 1, 0);
        p.act(PASS, () -> ammo[5] == 0);
        // Type 2, not the type 1 that MapsIT's killAll treats as monsters.
        assertEquals(2, Phone.num(p.entityAt(9, 1), "def.type"));
        // The player can step off the shared cell.
        p.act(BACK, () -> at(8, 1));
    }

    /** Menu, Items, Catch Orb on the monster faced, up to the dialog that follows the capture. */
    private void useCatchOrb() {
        // One orb, so the Items menu can offer it.
        bytes("GameState.powerups")[4] = 1;
        // Menu 20, then '2' opens Items (21), then '5' uses the orb and enters state 11.
        p.key(MENU, () -> menu() == 20);
        p.key('2', () -> menu() == 21);
        p.key('5', () -> state() == 11);
        p.e.waitFor(5000, () -> state() == 5, Phone.SHOW);
    }
}
