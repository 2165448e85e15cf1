import static org.junit.Assert.*;

import org.junit.Test;

/** Pause, benchmark, debug. */
public class PauseIT extends Session {

    /** Hiding the canvas pauses the loop and shows the paused box; the next key closes it. */
    @Test
    public void hidingPausesAndNextKeyClosesPausedBox() {
        p = Phone.play();
        Object canvas = p.e.get("DoomCanvas", "instance");
        Object app = p.e.get("DoomRPG", "app");
        Emulator.call(canvas, "hideNotify");
        assertTrue(p.b("pauseFlag"));
        assertTrue((Boolean) Phone.field(app, "softKeyShown"));
        assertEquals(str("softKeyRightMenu"), p.s("bottomText"));
        Emulator.call(canvas, "showNotify");
        assertFalse(p.b("pauseFlag"));
        p.e.key(FWD);
        p.e.waitFor(3000, () -> !(Boolean) Phone.field(app, "softKeyShown"));
        p.idle(() -> true);
        assertTrue("the closing key is not played", at(1, 2));
        assertEquals(str("softKeyRightPlay"), p.s("bottomText"));
        p.act(FWD, () -> at(2, 2));
    }

    /** Benchmark from the in-play options turns a full circle (state 9), shows figures (10), a key returns. */
    @Test
    public void benchmarkTurnsShowsFiguresAndReturns() {
        p = Phone.play();
        p.key(MENU, () -> menu() == 20);
        p.key('4', () -> menu() == 5);
        assertEquals(3, i("Menu.entryCount"));
        p.key('3', () -> state() == 9 || state() == 10);
        p.e.waitFor(20000, () -> state() == 10, Phone.SHOW);
        assertEquals(256, i("targetAngle"));
        assertEquals(256, i("camHeight"));
        assertTrue(p.s("tempText"), p.s("tempText").startsWith("Flsh:"));
        p.key(FIRE, () -> state() == 1 && !p.b("instantMove"));
        assertEquals(16, i("turnStep"));
        p.act(FWD, () -> at(2, 2));
    }

    /** The debug menu switches the timing figures, the sound players' states and walking through walls. */
    @Test
    public void debugMenuShowsFiguresAndNoclipWalksThroughWalls() {
        p = Phone.play();
        p.key(MENU, () -> menu() == 20);
        p.key('4', () -> menu() == 5);
        p.key('2', () -> menu() == 7);
        p.key('1', () -> p.b("showDebug"));
        p.key('2', () -> p.b("showInputDebug"));
        p.key('3', () -> p.b("GameState.noclip"));
        p.key(CLEAR, () -> menu() == 5);
        p.key(CLEAR, () -> menu() == 20);
        p.act(CLEAR, () -> state() == 1);
        p.act(RIGHT, () -> angle() == 192);
        p.act(FWD, () -> at(1, 3));
        p.act(FWD, () -> at(1, 4));
        assertTrue(p.s("tempText"), p.s("tempText").startsWith("nd:"));
    }
}
