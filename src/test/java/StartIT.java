/*
 * Drives the program from launch: the title screen, menu navigation, a new game through the intro,
 * the options, exit, and a failed map load. Each test starts its own emulator, sends keys through
 * Phone and waits on a field condition for each, instead of fixed delays. One test also writes a
 * copy of the packaged jar with extra manifest attributes through withProperties, then starts that
 * copy to see the settings reach the game's fields.
 */
import static org.junit.Assert.*;

import java.io.*;
import java.util.jar.*;

import org.junit.Test;

/** Start, menus, new game, options, exit, errors. */
public class StartIT extends Session {

    /** Splash skipped by keys, modules loaded, title menu; manifest properties take effect. */
    @Test
    public void startShowsSplashLoadsAndOpensTitleMenuThenHonoursManifest() throws IOException {
        long t0 = System.currentTimeMillis();
        p = Phone.title();
        // The title menu must be reached within ten seconds of starting, and the values that
        // follow are the defaults without extra manifest attributes.
        assertTrue("each splash frame is skipped by a key", System.currentTimeMillis() - t0 < 10000);
        assertEquals(8, state());
        assertEquals(10, menu());
        assertEquals("/start.bsp", p.s("startMap"));
        assertFalse(p.b("skipIntro"));
        assertEquals(176, i("Render.viewWidth"));
        assertEquals(16, i("moveStep"));
        assertNotNull(p.e.get("DoomCanvas", "fontImage"));
        assertNotNull(p.e.get("Menu", "backgroundImage"));
        assertEquals(50, ((Object[]) p.e.get("Entities", "entities")).length);
        assertEquals(30, i("GameState.stats.health"));
        p.stop();

        // Writes the copy beside the original jar, with one DoomRPG- prefixed attribute for each
        // setting.
        File jar = new File(new File(Emulator.jar()).getParentFile(), "doomrpg-props.jar");
        withProperties(new File(Emulator.jar()), jar, "ViewSize=140", "Frames=8", "Map=/junction.bsp",
                "SkipIntro=1", "SkipShakeX=1", "S-MaxPrefetched=9", "S-MaxRealized=0", "S-Explosions=1",
                "S-Limited=1", "SlowDrawRegion=1", "SlowBlit=1", "SplitBlit=1");
        p = new Phone(Emulator.start(jar.getPath(), null));
        // Map=/junction.bsp and SkipIntro=1 let the copy reach that map with no keys pressed;
        // ViewSize=140 is expected to give a 140 by 98 view, and Frames=8 a move step of 8.
        p.idle(() -> "/junction.bsp".equals(p.s("mapName")));
        assertEquals("Junction", p.s("Render.mapTitle"));
        assertEquals(140, i("Render.viewWidth"));
        assertEquals(98, i("Render.viewHeight"));
        assertEquals(8, i("moveStep"));
        for (String f : new String[] { "skipIntro", "skipShake", "Game.explosionsEnabled", "MidiPlayer.lowMemoryMode",
                "slowDraw", "slowBlit", "splitBlit" })
            assertTrue(f, p.b(f));
        // The expected 3 and 1 differ from the 9 and 0 given, so these two settings are not taken
        // exactly as written.
        assertEquals(3, i("MidiPlayer.maxPlaying"));
        assertEquals(1, i("MidiPlayer.maxRealized"));
        p.act(FWD, () -> at(2, 1));
    }

    static void withProperties(File from, File to, String... props) throws IOException {
        try (JarInputStream in = new JarInputStream(new FileInputStream(from))) {
            // JarInputStream takes the manifest out of the entry stream, so it is written only
            // once, by the JarOutputStream constructor, with the added attributes.
            Manifest m = in.getManifest();
            for (String s : props)
                m.getMainAttributes().putValue("DoomRPG-" + s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to), m)) {
                byte[] buf = new byte[8192];
                for (JarEntry en; (en = in.getNextJarEntry()) != null; ) {
                    // Entries are copied by name only, so no size or compressed size from the
                    // source is carried into an entry that is compressed again.
                    out.putNextEntry(new JarEntry(en.getName()));
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
            }
        }
    }

    private int entries() { return i("Menu.entryCount"); }

    /** Every entry of the menu shown ends inside its 128-pixel box (7 pixels a character from x + 25). */
    private void entriesFit() {
        for (int k = 0; k < entries(); ++k) {
            String text = ((Object[]) p.e.get("Menu", "texts"))[k].toString();
            // For example, 14 characters end at 25 + 98 = 123 and fit, while 15 would reach 130.
            assertTrue(text, 25 + 7 * text.length() <= 128);
        }
    }

    /** Cursor, number keys, select, back, soft key labels, sub-menus, the in-play menus and scrolling. */
    @Test
    public void menusMoveSelectGoBackAndScroll() {
        p = Phone.title();
        assertEquals(3, entries());
        assertEquals(str("softKeyLeftMenu"), p.s("topText"));
        assertEquals(str("softKeyRightMenu"), p.s("bottomText"));
        // Keys -2 and -1 move the cursor down and up, fire opens menu 5 from 10, -6 goes on from 5
        // to 6, -7 goes back from 5 to 10, and number keys pick entries directly.
        p.key(-2, () -> i("Menu.selection") == 1);
        p.key(-2, () -> i("Menu.selection") == 2);
        p.key(-1, () -> i("Menu.selection") == 1);
        p.key(FIRE, () -> menu() == 5);
        assertEquals(10, i("Menu.parentMenu"));
        p.key(-6, () -> menu() == 6);
        assertEquals(5, i("Menu.parentMenu"));
        p.settle(() -> str("softKeyRightSubmenu").equals(p.s("bottomText")));
        p.key(CLEAR, () -> menu() == 5);
        p.key('2', () -> menu() == 7);
        entriesFit();
        p.key(CLEAR, () -> menu() == 5);
        p.key(-7, () -> menu() == 10);
        p.key('3', () -> menu() == 1);
        p.settle(() -> str("softKeyLeftMain").equals(p.s("topText")));
        p.key('2', () -> menu() == 10);
        // Sent with keyDirect and awaited only until the key queue is empty, because the menu id
        // is expected not to change.
        p.e.keyDirect("DoomCanvas", '9');
        p.settle(() -> i("keyQueueSize") == 0);
        assertEquals("a number without an entry does nothing", 10, menu());

        p.key('1', () -> state() == 7);
        p.intro();
        p.key(MENU, () -> menu() == 20);
        assertEquals(5, entries());
        p.key('3', () -> menu() == 22);
        // Menu 22 has no cursor (selection -1) and scrolls through Menu.top; a second down press
        // on the last page leaves top at 1.
        assertEquals(-1, i("Menu.selection"));
        assertEquals("Health 30/30", ((Object[]) p.e.get("Menu", "texts"))[2]);
        p.key(-2, () -> i("Menu.top") == 1);
        p.e.keyDirect("DoomCanvas", -2);
        p.settle(() -> i("keyQueueSize") == 0);
        assertEquals("the last page is shown", 1, i("Menu.top"));
        p.key(-1, () -> i("Menu.top") == 0);
        p.key(CLEAR, () -> menu() == 20);
        // Every powerup count is set to 99, so the item entries carry two-digit counts when their
        // width is checked.
        java.util.Arrays.fill(bytes("GameState.powerups"), (byte) 99);
        p.key('2', () -> menu() == 21);
        entriesFit();
        p.key(CLEAR, () -> menu() == 20);
        p.key(CLEAR, () -> state() == 1);
    }

    /** The intro types its pages, fire completes then turns them, the scene, the last page, the start map. */
    @Test
    public void newGameRunsIntroThenLoadsStartMap() {
        p = Phone.title();
        p.key('1', () -> state() == 7);
        assertEquals("0/0/false", p.introPos());
        // Each fire press is awaited on its own condition: the first comes after a page has
        // finished and moves introPos, later ones advance introPhase, and the last leads to
        // loading or play.
        p.e.waitFor(6000, () -> p.b("pageDone"), "DoomCanvas.pageDone");
        p.key(FIRE, () -> p.introPos().equals("0/1/false"));
        p.key(FIRE, () -> p.introPos().equals("0/1/true"));
        p.key(FIRE, () -> i("introPhase") == 1);
        p.key(FIRE, () -> i("introPhase") == 2);
        p.key(FIRE, () -> p.b("pageDone"));
        p.key(FIRE, () -> state() == 4 || state() == 1);
        p.idle(() -> "/start.bsp".equals(p.s("mapName")));
        assertEquals("Outpost", p.s("Render.mapTitle"));
        assertTrue(at(1, 2));
        assertEquals(0, angle());
        assertNull(p.e.get("DoomCanvas", "introPagesA"));
    }

    /** Sound and vibration switch on and off, by fire and by left/right. */
    @Test
    public void optionsSwitchSoundAndVibration() {
        p = Phone.title();
        p.set("vibrationSupported", true);
        p.key('2', () -> menu() == 5);
        p.key('1', () -> menu() == 6);
        Object[] texts = (Object[]) p.e.get("Menu", "texts");
        assertEquals("Sound: Off", texts[0]);
        // The texts array fetched once shows each change, so the entries are updated in place; key
        // -4 then switches sound off again.
        p.key(FIRE, () -> p.b("MidiPlayer.enabled"));
        assertEquals("Sound: On", texts[0]);
        p.key(-4, () -> !p.b("MidiPlayer.enabled"));
        assertEquals("Sound: Off", texts[0]);
        boolean vib = p.b("vibrateEnabled");
        // '2' toggles vibration and -3 toggles it back, leaving the cursor on entry 1.
        p.key('2', () -> p.b("vibrateEnabled") != vib);
        p.key(-3, () -> p.b("vibrateEnabled") == vib);
        assertEquals(1, i("Menu.selection"));
        p.key(CLEAR, () -> menu() == 5);
    }

    /** Exit ends the loop, releases map and images, and the MIDlet is destroyed, not paused. */
    @Test
    public void exitEndsLoopAndReleasesEverything() {
        p = Phone.title();
        Thread loop = (Thread) p.e.get("DoomCanvas", "gameThread");
        Object app = p.e.get("DoomRPG", "app");
        // '3' opens menu 1 and '1' there asks to exit; the test then waits for the loop thread to
        // end and for a different MIDlet, or none, to become current.
        p.key('3', () -> menu() == 1);
        p.e.key('1');
        p.e.waitFor(10000, () -> !loop.isAlive(), "DoomRPG.exitRequested");
        assertTrue(p.b("DoomRPG.exitRequested"));
        Emulator.poll(2000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != app);
        assertNotSame(app, org.microemu.MIDletBridge.getCurrentMIDlet());
        assertEquals(0, ((Object[]) p.e.get("Render", "sprites")).length);
        assertNull(p.e.get("Render", "frameBuffer"));
        assertFalse("no paused box on a destroyed MIDlet", (Boolean) Phone.field(app, "softKeyShown"));
        assertNull("images released", p.e.get("DoomCanvas", "fontImage"));
    }

    /** A map that fails to load ends in an error alert naming the fault. */
    @Test
    public void failedLoadShowsErrorAlert() {
        p = Phone.title();
        p.set("startMap", "/missing.bsp");
        p.key('1', () -> state() == 7);
        Object display = p.e.get("DoomRPG", "display");
        // While the state stays 7, each poll presses fire to move on, until the display shows an
        // Alert.
        p.e.waitFor(20000, () -> {
            if (state() == 7) p.e.key(FIRE);
            Phone.sleep(100);
            return Emulator.call(display, "getCurrent").getClass().getName().endsWith("Alert");
        }, "DoomCanvas.state");
        Object alert = Emulator.call(display, "getCurrent");
        assertTrue((String) Emulator.call(alert, "getString"), ((String) Emulator.call(alert, "getString")).contains("missing.bsp"));
        assertSame(javax.microedition.lcdui.AlertType.ERROR, Emulator.call(alert, "getType"));
    }
}
