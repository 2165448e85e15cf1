import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Plays the jar as a player does, through Emulator: to the title menu, through the intro into
 * play, and key by key, each key followed by the wait for its effect and for the end of the
 * turn. Game classes are reached by name only.
 */
final class Phone implements Keys {
    static final String[] SHOW = { "DoomCanvas.state", "Menu.menuId", "DoomCanvas.camX", "DoomCanvas.camY",
            "DoomCanvas.targetAngle", "Game.busy", "Game.animating", "GameState.stats.health", "DoomCanvas.mapName" };

    final Emulator e;

    Phone(Emulator e) { this.e = e; }

    /** Starts the jar (record store files in rms, or in memory if null); keys skip the splash. */
    static Phone title(File rms) {
        Phone p = new Phone(Emulator.start(Emulator.jar(), rms));
        p.toTitle();
        return p;
    }

    static Phone title() { return title(null); }

    /** From the start of the MIDlet through New Game and the intro to play on the start map. */
    static Phone play() {
        Phone p = title();
        p.key('1', () -> p.i("state") == 7);
        p.intro();
        return p;
    }

    /** Ends the MIDlet (its context too, should hiding the canvas throw) and waits for its loop. */
    void stop() {
        Thread loop = (Thread) e.get("DoomCanvas", "gameThread");
        try {
            e.stop();
        } catch (RuntimeException pausedBoxOnReleasedImages) {
            org.microemu.MIDletBridge.destroyMIDletContext(org.microemu.MIDletBridge.getMIDletContext());
        }
        Emulator.poll(10000, () -> loop == null || !loop.isAlive());
        sleep(200);
    }

    void toTitle() {
        long end = System.currentTimeMillis() + 30000;
        while (!(i("state") == 8 && i("Menu.menuId") == 10)) {
            if (System.currentTimeMillis() > end) fail("no title menu");
            if (i("state") == 0) e.key(MAP);
            sleep(100);
        }
        settle(() -> i("state") == 8 && i("keyQueueSize") == 0);
    }

    /** Fire through the intro pages until the start map is loaded and play begins. */
    void intro() {
        long end = System.currentTimeMillis() + 30000;
        while (i("state") == 7) {
            if (System.currentTimeMillis() > end) fail("intro does not end");
            String before = introPos();
            e.key(FIRE);
            Emulator.poll(3000, () -> i("state") != 7 || !introPos().equals(before));
        }
        idle(() -> "/start.bsp".equals(s("mapName")));
    }

    String introPos() {
        return i("introPhase") + "/" + i("introPage") + "/" + e.get("DoomCanvas", "pageDone");
    }

    /** A static field path; one starting in lower case is DoomCanvas's ("camX"). */
    private static String[] split(String path) {
        if (Character.isLowerCase(path.charAt(0))) return new String[] { "DoomCanvas", path };
        return new String[] { path.substring(0, path.indexOf('.')), path.substring(path.indexOf('.') + 1) };
    }

    int i(String path) { return ((Number) e.get(split(path)[0], split(path)[1])).intValue(); }

    boolean b(String path) { return "true".equals(s(path)); }

    String s(String path) {
        Object o = e.get(split(path)[0], split(path)[1]);
        return o == null ? null : o.toString();
    }

    void set(String path, Object v) { e.set(split(path)[0], split(path)[1], v); }

    Object call(String cls, String method, Object... args) { return Emulator.call(e.cls(cls), method, args); }

    /** Presses a key and waits until cond holds and the loop has finished dispatching it. */
    void key(int code, BooleanSupplier cond) {
        e.key(code);
        e.waitFor(5000, () -> cond.getAsBoolean() && i("keyQueueSize") == 0, SHOW);
    }

    /** Presses a key through DoomCanvas.keyPressed and waits until the loop has handled it. */
    void press(int code) {
        e.keyDirect("DoomCanvas", code);
        e.waitFor(5000, () -> i("keyQueueSize") == 0, SHOW);
    }

    /** Presses a key in play, waits for cond, then for the end of the turn (monsters included). */
    void act(int code, BooleanSupplier cond) {
        key(code, cond);
        idle(() -> true);
    }

    /** Waits until play rests: state 1, camera at its target, no turn, animation or door pending. */
    void idle(BooleanSupplier also) {
        settle(() -> also.getAsBoolean() && i("state") == 1 && !b("Game.busy") && !b("Game.animating")
                && i("taskCount") == 0 && i("keyQueueSize") == 0
                && i("camX") == i("targetX") && i("camY") == i("targetY")
                && i("camHeight") == i("targetAngle"));
    }

    /** Waits until cond holds on two looks 80 ms apart (the game thread may be mid-frame). */
    void settle(BooleanSupplier cond) {
        e.waitFor(15000, () -> cond.getAsBoolean() && pause(80) && cond.getAsBoolean(), SHOW);
    }

    /** Puts the player on the centre of cell x, y facing angle (setup by reflection, between turns). */
    void teleport(int x, int y, int angle) {
        for (String f : new String[] { "camX", "targetX" }) set(f, x * 64 + 32);
        for (String f : new String[] { "camY", "targetY" }) set(f, y * 64 + 32);
        for (String f : new String[] { "camHeight", "targetAngle" }) set(f, angle);
        set("Game.playerCell", x + y * 32);
        call("DoomCanvas", "updateAngle");
        call("DoomCanvas", "requestUpdate");
    }

    /** Runs r (direct calls into the game) while the game loop is held between frames. */
    void paused(Runnable r) {
        set("pauseFlag", true);
        sleep(100);
        try {
            r.run();
        } finally {
            set("pauseFlag", false);
        }
    }

    /** Makes every roll of the game's random source return v (0 crits, 50 hits, 99 misses). */
    void fixRandom(int v) {
        set("DoomRPG.random", new Random() {
            public int nextInt() { return v; }
        });
    }

    /** The map entity standing first in cell x, y, or null. */
    Object entityAt(int x, int y) { return call("Game", "entityAt", x * 64 + 32, y * 64 + 32); }

    private static java.lang.reflect.Field find(Object o, String name) {
        for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass())
            for (java.lang.reflect.Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException(name);
    }

    /** A field path ("info.stats.health") of a game object. */
    static Object field(Object o, String path) {
        try {
            for (String name : path.split("\\.")) o = find(o, name).get(o);
            return o;
        } catch (IllegalAccessException x) {
            throw new RuntimeException(x);
        }
    }

    static int num(Object o, String path) { return ((Number) field(o, path)).intValue(); }

    static void setField(Object o, String path, Object v) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? o : field(o, path.substring(0, dot));
        try {
            find(owner, path.substring(dot + 1)).set(owner, v);
        } catch (IllegalAccessException x) {
            throw new RuntimeException(x);
        }
    }

    /** The message lines now queued. */
    String messages() {
        StringBuilder b = new StringBuilder();
        Object[] lines = (Object[]) e.get("MessageBox", "lines");
        for (int k = 0; k < i("MessageBox.lineCount"); ++k) b.append(lines[k]).append('\n');
        return b.toString();
    }

    static boolean pause(long ms) {
        sleep(ms);
        return true;
    }

    static void sleep(long ms) {
        Emulator.poll(ms, () -> false);
    }

    static void fail(String why) { throw new AssertionError(why); }
}

/** Key codes: digits '0'-'9' are 48-57, '*' 42, '#' 35, clear -8, soft keys -6 and -7, arrows -1 to -4. */
interface Keys {
    int FIRE = 53, FWD = 50, BACK = 56, LEFT = 52, RIGHT = 54, STRAFE_L = 49, STRAFE_R = 51, PASS = 57,
            MENU = 48, MAP = 35, WEAPON_DOWN = 42, WEAPON_UP = 55, CLEAR = -8;
}
