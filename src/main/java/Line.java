/**
 * A wall or door segment of the map. Flags: 0x4 slides, 0x8/0x40 direction, 0x80 shown on the
 * automap, 0x200 moves along y; type 7 with 0x40 is a special door.
 */
public final class Line {
    public Vertex start = new Vertex();
    public Vertex end = new Vertex();
    public int flags;
    public int type;
}
