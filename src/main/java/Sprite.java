/**
 * A drawn thing on the map: world position and flags (0x10000 hidden, 0x1000000 a corpse,
 * 0x1e00 animation frame bits, low 13 bits the image).
 */
public final class Sprite {
    public int x;
    public int y;
    public int flags;
}
