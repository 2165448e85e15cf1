import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Particles drawn over the 3D view. Each particle is an Overlay in the ring that starts and ends
 * at the sentinel effects; an empty ring has effects.next == effects.
 */
public final class Overlay {
    public static Overlay effects;
    public static int activeCount;
    public static long lastUpdate;
    public static long blitTime;
    public static Image image;

    public Overlay next;
    public Overlay prev;
    // Position and speed in 8.8 fixed point, relative to the centre of the view, per second.
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int gravity;
    public int size;
    public int color;
    public int fade;
    public long endTime;

    public static final void init() {
        effects = new Overlay();
        flush();
        restart();
    }

    public static final void restart() {
        lastUpdate = DoomCanvas.now;
        blitTime = 0L;
    }

    public static final void flush() {
        effects.next = effects;
        effects.prev = effects;
        activeCount = 0;
    }

    public static final void add(final Overlay p) {
        p.prev = effects.prev;
        p.next = effects;
        effects.prev.next = p;
        effects.prev = p;
        ++activeCount;
    }

    // Effect: moves the particles by the time since the last call, drops the expired ones and,
    // with redraw, draws the rest.
    public static final void draw(final Graphics g, final boolean redraw) {
        final int dt = (int) (DoomCanvas.now - lastUpdate);
        lastUpdate = DoomCanvas.now;
        final int cx = Render.viewWidth / 2;
        final int cy = 20 + Render.viewHeight / 2;
        for (Overlay p = effects.next; p != effects; p = p.next) {
            if (DoomCanvas.now >= p.endTime) {
                p.prev.next = p.next;
                p.next.prev = p.prev;
                --activeCount;
                continue;
            }
            p.x += p.vx * dt / 1000;
            p.y += p.vy * dt / 1000;
            p.vy += (p.gravity << 8) * dt / 1000;
            if (redraw) {
                int c = p.color;
                // Ring particles darken by their fade step, a sixteenth a step.
                if (p.fade != 0) {
                    final int keep = 16 - p.fade;
                    c = ((c >> 16 & 0xFF) * keep >> 4) << 16 | ((c >> 8 & 0xFF) * keep >> 4) << 8
                            | (c & 0xFF) * keep >> 4;
                }
                g.setColor(c);
                g.fillRect(cx + (p.x >> 8), cy + (p.y >> 8), p.size, p.size);
            }
        }
    }
}
