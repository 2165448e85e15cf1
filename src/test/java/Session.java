/*
 * Base class for the play tests: each test assigns p, and stopEmulator stops it afterwards if it
 * was set. The helpers read game fields by dotted path, and at compares the camera with a cell
 * centre, x * 64 + 32.
 */
import org.junit.After;

/** One started MIDlet per test, stopped after it. */
public abstract class Session implements Keys {
    protected Phone p;

    @After
    public void stopEmulator() {
        if (p != null) p.stop();
    }

    protected int i(String path) { return p.i(path); }

    protected int state() { return p.i("state"); }

    protected int menu() { return p.i("Menu.menuId"); }

    protected int angle() { return i("targetAngle") & 0xFF; }

    protected boolean at(int x, int y) {
        return i("camX") == x * 64 + 32 && i("camY") == y * 64 + 32;
    }

    protected byte[] bytes(String path) {
        return (byte[]) p.e.get(path.substring(0, path.indexOf('.')), path.substring(path.indexOf('.') + 1));
    }

    protected String str(String name) { return p.s("Strings." + name); }
}
