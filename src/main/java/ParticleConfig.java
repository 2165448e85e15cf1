/**
 * Emitter settings that BattleScreen's configure methods write before emit; the particles go into
 * Overlay.effects.
 */
public final class ParticleConfig {
    public static int minVelX;
    public static int maxVelX;
    public static int minVelY;
    public static int maxVelY;
    public static int minOffsetX;
    public static int maxOffsetX;
    public static int minOffsetY;
    public static int maxOffsetY;
    public static int color;
    // The look the callers ask for; the stand-in draws every particle as a square.
    public static int style;
    public static int minSize;
    public static int maxSize;
    public static int mode;
    public static int rangeStart;
    public static int rangeEnd;
    public static boolean sparkMode;

    // Effect: returns a random value in min..max.
    private static int between(final int min, final int max) {
        return min + (DoomRPG.random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    // Effect: adds count particles around the centre of the view. distance is the size class of
    // the target (1 near to 4 far): offsets, speeds and sizes shrink with it. Without keep, the
    // particles already flying are dropped first.
    public static final void emit(final int count, final int distance, final boolean keep) {
        if (!keep) {
            Overlay.flush();
        }
        final int d = distance < 1 ? 1 : distance;
        for (int i = 0; i < count; ++i) {
            final Overlay p = new Overlay();
            int offsetX = between(minOffsetX, maxOffsetX);
            int offsetY = between(minOffsetY, maxOffsetY);
            // Mode 6 puts the particles on a ring: each one starts at the edge of the box on the
            // side it is nearest, between rangeStart and rangeEnd steps of the colour fade.
            if (mode == 6) {
                if (Math.abs(offsetX) > Math.abs(offsetY)) {
                    offsetX = offsetX < 0 ? minOffsetX : maxOffsetX;
                } else {
                    offsetY = offsetY < 0 ? minOffsetY : maxOffsetY;
                }
                p.fade = between(rangeStart, rangeEnd);
            }
            p.x = (offsetX << 8) / d;
            p.y = (offsetY << 8) / d;
            p.vx = (between(minVelX, maxVelX) << 8) / d;
            p.vy = (between(minVelY, maxVelY) << 8) / d;
            // Sparks fall faster.
            p.gravity = sparkMode ? 600 : 300;
            p.size = between(minSize, maxSize + 1 - d / 2 > minSize ? maxSize + 1 - d / 2 : minSize);
            p.color = color;
            p.endTime = DoomCanvas.now + 500 + between(0, 300);
            Overlay.add(p);
        }
        // Play waits in state 13 until the particles are gone.
        if (DoomCanvas.state == 1) {
            DoomCanvas.setState(13);
        }
    }
}
