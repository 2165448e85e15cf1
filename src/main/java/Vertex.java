/**
 * An end of a Line; offset shifts the surface along the line as a door slides.
 */
public final class Vertex {
    public int x;
    public int y;
    public int offset;
}
