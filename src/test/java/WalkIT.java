/*
 * Plays the start map through key presses, each test on a fresh game, covering movement, doors,
 * pickups, the items menu, weapon keys, the automap, dialog and the code lock. Moves are awaited
 * on a position or field condition. Keys that should change nothing go through pressIdle, and the
 * position is checked afterwards. Map arrays are indexed x + y * 32, and positions are compared as
 * cell centres x * 64 + 32.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Play on the start map (start 1,2 facing east). */
public class WalkIT extends Session {

    /**
     * For example, cell 4,3 reads entry 4 + 3 * 32 = 100.
     */
    private boolean seen(int x, int y) { return (bytes("Render.mapFlags")[x + y * 32] & 0x10) != 0; }

    /** Presses a key that should change nothing and waits until it has been handled. */
    private void pressIdle(int code) {
        p.e.keyDirect("DoomCanvas", code);
        p.idle(() -> true);
    }

    /** Forward, turn, strafe, back; a wall and an NPC stop a move; arrival; a key mid-move. */
    @Test
    public void walkTurnStrafeBlockedAndFinishedMidMove() {
        p = Phone.play();
        // Health 15 leaves room for the vial at 2,2 to show, raising it to 25.
        p.set("GameState.stats.health", 15);
        p.act(FWD, () -> at(2, 2));
        assertEquals("arrival picks up the vial", 25, i("GameState.stats.health"));
        p.act(LEFT, () -> angle() == 64);
        pressIdle(FWD);
        assertTrue("the survivor blocks", at(2, 2));
        p.act(LEFT, () -> angle() == 128);
        p.act(FWD, () -> at(1, 2));
        pressIdle(FWD);
        assertTrue("the wall blocks", at(1, 2));
        p.act(STRAFE_L, () -> at(1, 3));
        p.act(BACK, () -> at(2, 3));
        p.act(RIGHT, () -> angle() == 64);
        // Cell 4,3 is still unseen from 2,3, and stepping to 3,3 must mark it as a neighbour.
        assertFalse(seen(4, 3));
        p.act(STRAFE_R, () -> at(3, 3));
        assertTrue("arriving in an unseen cell marks it and its neighbours", seen(3, 3) && seen(4, 3));

        // A move of 64 frames held still mid-way (no update requested); the next key finishes it.
        p.call("DoomCanvas", "setFrameSteps", 64);
        // The key is held until camY leaves the centre of row 3 (224). Pausing, clearing
        // updateRequested and unpausing then leave camY frozen between 160 and 224, and PASS
        // carries it to 3,2.
        p.key(FWD, () -> i("camY") != 3 * 64 + 32);
        p.set("pauseFlag", true);
        Phone.sleep(100);
        p.set("updateRequested", false);
        p.set("pauseFlag", false);
        int mid = i("camY");
        Phone.sleep(150);
        assertEquals(mid, i("camY"));
        assertTrue(mid > 2 * 64 + 32 && mid < 3 * 64 + 32);
        p.act(PASS, () -> at(3, 2));
        assertEquals(1, bytes("GameState.powerups")[0]);
    }

    /** Fire facing a door slides its line open, with the message; the way is then free. */
    @Test
    public void doorOpensByFire() {
        p = Phone.play();
        p.act(FWD, () -> at(2, 2));
        p.act(FWD, () -> at(3, 2));
        p.act(FWD, () -> at(4, 2));
        pressIdle(FWD);
        assertTrue("the closed door blocks", at(4, 2));
        // The first line starts at y 128, and once fire opens the door its start must equal its
        // end; findAt on cell 5,2 then finds nothing.
        Object line = ((Object[]) p.e.get("Render", "lines"))[0];
        assertEquals(128, Phone.num(line, "start.y"));
        p.act(FIRE, () -> p.messages().contains(str("doorOpenedMessage")));
        assertNull(p.call("Game", "findAt", 5 * 64 + 32, 2 * 64 + 32, 1 << 14));
        assertEquals("the door line has slid to its end", Phone.num(line, "end.y"), Phone.num(line, "start.y"));
        p.act(FWD, () -> at(5, 2));
    }

    /** Stepping on items adds health, a powerup, ammo and a weapon; the items menu uses powerups. */
    @Test
    public void pickUpsAndPowerupsFromItemsMenu() {
        p = Phone.play();
        byte[] ammo = bytes("GameState.ammo");
        byte[] power = bytes("GameState.powerups");
        p.set("GameState.stats.health", 12);
        // The vial raises health from 12 to 22, and 3,2 gives powerup 0. From 4,2 facing 192, one
        // step brings ammo slot 1 to 18, and two steps back give powerup 4.
        p.act(FWD, () -> i("GameState.stats.health") == 22);
        p.act(FWD, () -> power[0] == 1);
        p.act(FWD, () -> at(4, 2));
        p.act(RIGHT, () -> angle() == 192);
        p.act(FWD, () -> ammo[1] == 18);
        p.act(BACK, () -> at(4, 2));
        p.act(BACK, () -> power[4] == 1);
        // The weapon at 13,3 adds weapon 4 to the owned bits, selects it, and raises ammo slot 1
        // from 18 to 38.
        p.teleport(13, 2, 192);
        p.act(FWD, () -> at(13, 3));
        assertEquals(1 << 2 | 1 << 4, i("GameState.ownedWeapons"));
        assertEquals(4, i("GameState.currentWeapon"));
        assertEquals(38, ammo[1]);

        p.set("GameState.stats.health", 5);
        // In the items menu, '1' spends powerup 0 for 10 health, '3' spends powerup 2 and raises
        // health to 30, and '4' spends powerup 3 and starts the tint timer at 31.
        useItem('1', () -> i("GameState.stats.health") == 15);
        assertEquals(0, power[0]);
        power[2] = 1;
        useItem('3', () -> i("GameState.stats.health") == 30);
        assertEquals(0, power[2]);
        power[3] = 1;
        useItem('4', () -> i("GameState.tintTimer") == 31);
        assertEquals(0xFFFE7F7F, ((int[]) p.e.get("Render", "tints"))[0]);
        // Each PASS lowers the timer by one, and at 0 the first tint returns to 0xFFFFFFFF.
        p.act(PASS, () -> i("GameState.tintTimer") == 30);
        p.set("GameState.tintTimer", 1);
        p.act(PASS, () -> i("GameState.tintTimer") == 0);
        assertEquals(0xFFFFFFFF, ((int[]) p.e.get("Render", "tints"))[0]);
    }

    private void useItem(int digit, java.util.function.BooleanSupplier effect) {
        p.key(MENU, () -> menu() == 20);
        p.key('2', () -> menu() == 21);
        p.act(digit, effect);
    }

    /** '7' and '*' switch among owned weapons with ammo; the status bar shows the ammo row. */
    @Test
    public void weaponKeysSwitchAndStatusBarFollows() {
        p = Phone.play();
        bytes("GameState.ammo")[2] = 5;
        p.set("GameState.ownedWeapons", 1 << 2 | 1 << 3);
        // Weapon 3 shows item name 2 and weapon 2 shows item name 1, so the bar takes the name one
        // below the weapon number.
        p.act(WEAPON_UP, () -> i("GameState.currentWeapon") == 3);
        assertEquals(((Object[]) p.e.get("GameState", "itemNames"))[2], p.s("MessageBox.itemText"));
        p.act(WEAPON_DOWN, () -> i("GameState.currentWeapon") == 2);
        assertEquals(((Object[]) p.e.get("GameState", "itemNames"))[1], p.s("MessageBox.itemText"));
        assertTrue("switching takes no turn", at(1, 2) && i("GameState.levelTicks") == 0);
    }

    /** The automap shows seen cells and the NPC, blinks the marker, moves in one step, toggles back. */
    @Test
    public void automapShowsMovesAndTogglesBack() {
        p = Phone.play();
        p.key(MAP, () -> state() == 3 && p.b("menuOpen"));
        assertEquals(str("softKeyRightAutomap"), p.s("bottomText"));
        boolean blink = p.b("blinkOn");
        // The flip of blinkOn shows that the marker blinks. The whole screen is then scanned for
        // the colour the test expects for the survivor, compared without alpha.
        p.e.waitFor(2000, () -> p.b("blinkOn") != blink, "DoomCanvas.blinkOn");
        BufferedImage screen = Emulator.screen();
        boolean npc = false;
        for (int y = 0; y < screen.getHeight(); ++y)
            for (int x = 0; x < screen.getWidth(); ++x)
                npc |= (screen.getRGB(x, y) & 0xFFFFFF) == (-13387008 & 0xFFFFFF);
        assertTrue("the survivor is drawn green", npc);
        p.act(MAP, () -> state() == 1);
        // Key -6 also opens the automap, and a forward move made from it leaves the state at 3
        // after the move.
        p.key(-6, () -> state() == 3);
        p.key(FWD, () -> at(2, 2));
        Phone.sleep(200);
        assertEquals(3, state());
        p.act(-6, () -> state() == 1);
    }

    /** An NPC's event shows text typed line by line, 4 lines a page, scrolls, confirm closes it. */
    @Test
    public void dialogTypesPagesScrollsAndCloses() {
        p = Phone.play();
        p.act(FWD, () -> at(2, 2));
        p.act(LEFT, () -> angle() == 64);
        p.press(FIRE);
        assertEquals(5, state());
        assertTrue(p.s("currentText").startsWith("Survivor:"));
        assertEquals(7, i("textLineCount"));
        // At 7 pixels a character within 128 - 7 = 121 pixels, a line may hold at most 17
        // characters.
        for (String line : p.s("currentText").split("\\|"))
            assertTrue("fits beside the scroll bar: " + line, line.length() * 7 <= 128 - 7);
        assertTrue("typed, not shown at once", i("textLetter") < 4);
        // Fire completes the page with textLetter at 4, the next fire scrolls to 4, and two
        // forward presses go back to 2. Two back presses then stop at 3, which is 7 lines minus a
        // page of 4.
        p.e.waitFor(3000, () -> i("textLetter") >= 1, "DoomCanvas.textLetter");
        p.press(FIRE);
        assertEquals("confirm completes the page", 4, i("textLetter"));
        assertEquals(0, i("textScroll"));
        p.press(FIRE);
        assertEquals("confirm turns the page", 4, i("textScroll"));
        p.press(FWD);
        p.press(FWD);
        assertEquals(2, i("textScroll"));
        p.press(BACK);
        p.press(BACK);
        assertEquals("down stops at the last full page", 3, i("textScroll"));
        p.press(FIRE);
        // A second fire is sent only if the first leaves the dialog open; afterwards the text and
        // Game.eventScript must be cleared.
        if (state() == 5) p.press(FIRE);
        p.idle(() -> true);
        assertNull(p.e.get("DoomCanvas", "currentText"));
        assertEquals(0, i("Game.eventScript"));
    }

    /** The terminal asks a code; a wrong one is refused; the right one opens the special door. */
    @Test
    public void codeLockRefusesWrongAndAcceptsRightCode() {
        p = Phone.play();
        p.teleport(10, 2, 64);
        openLock();
        // The wrong code is typed in full in state 6, then refused with the message, and the door
        // at 11,2 stays.
        for (char c : "1234".toCharArray()) typeDigit(c);
        assertEquals(6, state());
        p.idle(() -> p.messages().contains(str("codeRejectedMessage")));
        assertNotNull("the door stays shut", p.call("Game", "findAt", 11 * 64 + 32, 2 * 64 + 32, 1 << 14));

        openLock();
        typeDigit('1');
        assertTrue(p.s("codeDisplay").startsWith("1"));
        assertEquals(4, p.s("codeDisplay").length());
        for (char c : "987".toCharArray()) typeDigit(c);
        // The accepted code removes the door, and turning to angle 0 lets the player walk into
        // 11,2.
        p.idle(() -> p.messages().contains("The lock gives way"));
        assertNull(p.call("Game", "findAt", 11 * 64 + 32, 2 * 64 + 32, 1 << 14));
        p.act(RIGHT, () -> angle() == 0);
        p.act(FWD, () -> at(11, 2));
    }

    private void openLock() {
        p.press(FIRE);
        assertEquals(5, state());
        for (int k = 0; k < 3 && state() == 5; ++k) p.press(FIRE);
        assertEquals(6, state());
        // Spaces become underscores, so the empty display matches whether it is drawn with spaces
        // or underscores.
        assertEquals("____", p.s("codeDisplay").replace(' ', '_'));
    }

    private void typeDigit(char c) {
        int n = p.s("codeInput").length();
        p.press(c);
        // Each key must lengthen codeInput by exactly one.
        assertEquals(n + 1, p.s("codeInput").length());
    }
}
