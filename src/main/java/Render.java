/*
 * Loads a map from a keyed text resource into static arrays (grid flags, door lines, sprites,
 * entities) and draws a first-person view of it into an int frame buffer. loadMap must come before
 * setupMap, which places the camera and allocates the depth buffer; render returns at once until
 * frameBuffer and that buffer both exist. render fills ceiling and floor, casts one ray per column
 * through the grid, lets door lines cut rays short, stores each column's distance, then draws
 * sprites that stand in front of it. In the automap pass it only marks crossed cells.
 */
import java.io.InputStream;
import java.util.Vector;

/**
 * Stand-in renderer and map holder. The map is a text file of keyed lines (see the README); the
 * view is a plain ray cast over the 32x32 grid of 64-unit cells: per column the nearest wall or
 * door line in a flat shade by distance and side, floor and ceiling in the map's colours, visible
 * sprites as flat billboards. No textures and no images.
 */
public final class Render {
    /**
     * 256 steps per full turn in 16.16 fixed point; entry 64 is a quarter turn and holds 65536.
     */
    public static final int[] sinTable = new int[256];
    public static int viewWidth;
    public static int viewHeight;
    public static int halfHeight;
    /**
     * viewWidth * viewHeight pixels stored row by row, so pixel (col, row) sits at row * viewWidth
     * + col.
     */
    public static int[] frameBuffer;
    // Weapon sprite size factor (128 = 1:1) and the row its sprites stand on.
    public static int scale;
    public static int baseY;

    /**
     * Entity i owns sprite i: loadMap stores i + 1 in the low 16 bits of the entity's flags, and
     * refreshTile reads it back.
     */
    public static Line[] lines = new Line[0];
    public static Sprite[] sprites = new Sprite[0];
    public static Entity[] entities = new Entity[0];
    /**
     * One byte per cell, row by row at cy * 32 + cx: 0x1 solid, 0x2 and 0x4 from the row letters,
     * 0x10 set by the automap pass for cells seen.
     */
    public static final byte[] mapFlags = new byte[32 * 32];
    public static StringBuffer mapTitle = new StringBuffer();
    // The lines of the loaded map file; Game.initMap reads its events and scripts from them.
    public static Vector mapText = new Vector();
    public static int clearColor;
    public static int ceilingColor;
    public static int floorColor;
    public static int wallColor;
    /**
     * Map units, 64 per cell; loadMap places the start at the centre of its cell.
     */
    public static int startX;
    public static int startY;
    public static int startAngle;
    public static int depth;
    // Colour areas of the map: tints multiply every colour, fogs are what distance fades to.
    public static int areaCount = 1;
    public static final int[] fogs = new int[1];
    public static final int[] tints = new int[1];
    /**
     * Negative values darken every shade, e.g. -8 keeps 24/32 of the light and -32 or lower gives
     * black.
     */
    public static int fadeLevel;
    public static boolean automapPass;
    public static long renderStart;
    public static long renderEnd;
    public static int linesDrawn;
    public static int linesVisible;
    public static int spritesDrawn;
    public static int spritesVisible;
    /**
     * Counts grid steps of all rays in the last render.
     */
    public static int nodesVisited;
    /**
     * Per column, the distance in cells to the nearest wall or door, which hides sprites behind
     * it.
     */
    private static double[] depthBuffer;

    public static final void init() {
        for (int i = 0; i < 256; ++i) {
            sinTable[i] = (int) (Math.sin(i * Math.PI / 128.0) * 65536.0);
        }
        // Weapon size follows the view width, e.g. 176 pixels gives 176 * 128 / 150 = 150.
        scale = viewWidth * 128 / 150;
        baseY = viewHeight;
    }

    // Effect: splits a resource into its lines.
    private static Vector readLines(final String name) throws Exception {
        // A missing resource is reported as an exception, which loadMap passes to its caller.
        final InputStream in = Resources.loaderClass.getResourceAsStream(name);
        if (in == null) {
            throw new Exception("no map " + name);
        }
        final StringBuffer text = new StringBuffer();
        int c;
        // Each byte becomes one char, so only single-byte text reads back intact.
        while ((c = in.read()) != -1) {
            text.append((char) c);
        }
        in.close();
        final Vector result = new Vector();
        int start = 0;
        // Runs one past the end so a last line without a newline is kept; trim also drops carriage
        // returns. A final newline yields an empty line, which loadMap skips.
        for (int i = 0; i <= text.length(); ++i) {
            if (i == text.length() || text.charAt(i) == '\n') {
                result.addElement(text.toString().substring(start, i).trim());
                start = i + 1;
            }
        }
        return result;
    }

    // Effect: the words of a line.
    public static final String[] words(final String line) {
        final Vector v = new Vector();
        int start = -1;
        // Only the space character separates words, and runs of spaces give no empty words.
        for (int i = 0; i <= line.length(); ++i) {
            final boolean space = i == line.length() || line.charAt(i) == ' ';
            if (space && start >= 0) {
                v.addElement(line.substring(start, i));
                start = -1;
            } else if (!space && start < 0) {
                start = i;
            }
        }
        final String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    public static final int number(final String s) {
        // Hex is parsed as long and cast, so values above the int range keep their bits, e.g.
        // 0xFF000000 becomes -16777216.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
    }

    // Effect: reads the grid, colours, start, doors and things of a map.
    public static final void loadMap(final String name) throws Exception {
        final Vector text = mapText = readLines(name);
        final Vector lineList = new Vector();
        final Vector spriteList = new Vector();
        final Vector idList = new Vector();
        int row = 0;
        for (int i = 0; i < text.size(); ++i) {
            final String line = (String) text.elementAt(i);
            final String[] words = words(line);
            if (words.length == 0) {
                continue;
            }
            if (words[0].equals("title")) {
                // Drops the keyword and the single space after it.
                mapTitle = new StringBuffer(line.substring(6));
            } else if (words[0].equals("colors")) {
                // The clear colour is forced opaque; the others are kept as written.
                clearColor = 0xFF000000 | number(words[1]);
                ceilingColor = number(words[2]);
                floorColor = number(words[3]);
                wallColor = number(words[4]);
                fogs[0] = number(words[5]);
                tints[0] = 0xFFFFFFFF;
            } else if (words[0].equals("depth")) {
                depth = number(words[1]);
            } else if (words[0].equals("start")) {
                // Cell to map units at the cell centre, e.g. cell 3 gives 3 * 64 + 32 = 224.
                startX = number(words[1]) * 64 + 32;
                startY = number(words[2]) * 64 + 32;
                startAngle = number(words[3]);
            } else if (words[0].equals("row")) {
                // '#' solid, '.' floor, ',' floor not marked from a neighbour, '+' floor in the
                // second automap colour.
                for (int x = 0; x < 32; ++x) {
                    // Rows shorter than 32 are padded with solid cells; rows fill the grid top
                    // down in file order.
                    final char c = x < words[1].length() ? words[1].charAt(x) : '#';
                    mapFlags[row * 32 + x] = (byte) (c == '#' ? 0x1 : c == ',' ? 0x2 : c == '+' ? 0x4 : 0);
                }
                ++row;
            } else if (words[0].equals("door")) {
                // door x y h|v entityId [special]: a line across the cell and its blocking entity.
                final int cx = number(words[1]) * 64 + 32;
                final int cy = number(words[2]) * 64 + 32;
                final Line l = new Line();
                final Sprite s = new Sprite();
                s.x = cx;
                s.y = cy;
                // An h door spans the cell along x through its centre; a v door spans y and adds
                // 0x200 and 0x8.
                if (words[3].equals("h")) {
                    l.start.x = cx - 32;
                    l.end.x = cx + 32;
                    l.start.y = l.end.y = cy;
                    l.flags = 0x80;
                    s.flags = 0x10000000 | 0x80000;
                } else {
                    l.start.y = cy - 32;
                    l.end.y = cy + 32;
                    l.start.x = l.end.x = cx;
                    l.flags = 0x80 | 0x200 | 0x8;
                    s.flags = 0x10000000 | 0x400000;
                }
                // Any sixth word, whatever it says, makes the door special: line type 7 with 0x40
                // and sprite flag 0x40000.
                if (words.length > 5) {
                    l.type = 7;
                    l.flags |= 0x40;
                    s.flags |= 0x40000;
                }
                lineList.addElement(l);
                spriteList.addElement(s);
                // Per entity: the entity id, extra flags and link id; doors have neither extra
                // flags nor a link.
                idList.addElement(new int[] { number(words[4]), 0, 0 });
            } else if (words[0].equals("thing")) {
                // thing x y entityId [flags] [linkId]
                final Sprite s = new Sprite();
                s.x = number(words[1]) * 64 + 32;
                s.y = number(words[2]) * 64 + 32;
                // The low 13 bits of the id become the sprite's image number, which render turns
                // into a colour.
                s.flags = number(words[3]) & 0x1FFF;
                spriteList.addElement(s);
                idList.addElement(new int[] { number(words[3]),
                        words.length > 4 ? number(words[4]) : 0,
                        words.length > 5 ? number(words[5]) : 0 });
            }
        }
        lines = new Line[lineList.size()];
        lineList.copyInto(lines);
        sprites = new Sprite[spriteList.size()];
        spriteList.copyInto(sprites);
        entities = new Entity[idList.size()];
        // Built after the loop so the arrays line up: entity i, sprite i and the i-th id triple
        // all come from the same door or thing line.
        for (int i = 0; i < entities.length; ++i) {
            final int[] e = (int[]) idList.elementAt(i);
            entities[i] = new Entity();
            entities[i].def = Entities.getById(e[0]);
            entities[i].flags = (i + 1) | e[1];
            entities[i].linkId = e[2];
        }
    }

    // Effect: puts the camera on the map's start and clears the fade.
    public static final void setupMap() {
        DoomCanvas.camX = DoomCanvas.targetX = startX;
        DoomCanvas.camY = DoomCanvas.targetY = startY;
        DoomCanvas.camHeight = DoomCanvas.targetAngle = startAngle;
        fadeLevel = 0;
        // Sized from the current viewWidth; render indexes it by column.
        depthBuffer = new double[viewWidth];
    }

    public static final void unloadMap() {
        mapText = new Vector();
        lines = new Line[0];
        sprites = new Sprite[0];
        entities = new Entity[0];
        // Also clears the seen bits the automap pass set.
        for (int i = 0; i < mapFlags.length; ++i) {
            mapFlags[i] = 0;
        }
    }

    // Effect: relinks the entity that owns the sprite at the sprite's new place.
    public static final void refreshTile(final Sprite sprite) {
        for (int i = 0; i < entities.length; ++i) {
            // The low 16 bits of an entity's flags give its sprite index plus one; every entity
            // that owns this sprite is unlinked and linked again at the sprite's position.
            if (sprites[(entities[i].flags & 0xFFFF) - 1] == sprite) {
                Game.unlinkEntity(entities[i]);
                Game.linkEntity(entities[i]);
            }
        }
        DoomCanvas.requestUpdate();
    }

    // Effect: colour c darkened to light/256, faded towards the fog by fog/256, times the tint,
    // then darkened by a negative fadeLevel.
    private static int shade(final int c, int light, final int fog) {
        // Only colour area 0 is read.
        final int fogColor = fogs[0];
        final int tint = tints[0];
        if (fadeLevel < 0) {
            // e.g. fadeLevel -8 turns light 256 into 256 * 24 >> 5 = 192.
            light = light * (32 + fadeLevel) >> 5;
            if (light < 0) {
                light = 0;
            }
        }
        // Each channel is scaled by light / 256, then mixed with the fog channel by fog / 256;
        // e.g. channel 200 at full light, fog 128 and a black fog gives 100.
        int r = ((c >> 16 & 0xFF) * light >> 8) * (256 - fog) + (fogColor >> 16 & 0xFF) * fog >> 8;
        int g = ((c >> 8 & 0xFF) * light >> 8) * (256 - fog) + (fogColor >> 8 & 0xFF) * fog >> 8;
        int b = ((c & 0xFF) * light >> 8) * (256 - fog) + (fogColor & 0xFF) * fog >> 8;
        // The tint multiplies by channel / 256, so a white tint of 255 still takes a little off,
        // e.g. 200 becomes 199.
        r = r * (tint >> 16 & 0xFF) >> 8;
        g = g * (tint >> 8 & 0xFF) >> 8;
        b = b * (tint & 0xFF) >> 8;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }

    private static boolean solid(final int cx, final int cy) {
        // Cells outside the 32x32 grid count as solid, so a ray stops at the edge.
        return cx < 0 || cy < 0 || cx > 31 || cy > 31 || (mapFlags[cy * 32 + cx] & 0x1) != 0;
    }

    // Effect: draws the view from x, y facing angle (0-255, 64 = -y) into frameBuffer. In the
    // automap pass it only marks the cells the rays cross as seen.
    public static final void render(final int x, final int y, final int angle) {
        renderStart = System.currentTimeMillis();
        if (frameBuffer == null || depthBuffer == null) {
            return;
        }
        // Position in cells.
        final double px = x / 64.0;
        final double py = y / 64.0;
        // Direction from the table: sin(angle + 64) is the cosine, so angle 0 faces +x and 64
        // faces -y, matching the method comment.
        final double dirX = sinTable[angle + 64 & 0xFF] / 65536.0;
        final double dirY = -sinTable[angle & 0xFF] / 65536.0;
        // The camera plane is perpendicular to the view with length 0.66, which gives a field of
        // view of about 66 degrees.
        final double planeX = -dirY * 0.66;
        final double planeY = dirX * 0.66;
        linesDrawn = linesVisible = nodesVisited = 0;
        if (!automapPass) {
            final int ceiling = shade(ceilingColor, 256, 0);
            final int floor = shade(floorColor, 256, 0);
            for (int i = 0; i < halfHeight * viewWidth; ++i) {
                frameBuffer[i] = ceiling;
            }
            for (int i = halfHeight * viewWidth; i < frameBuffer.length; ++i) {
                frameBuffer[i] = floor;
            }
        }
        for (int col = 0; col < viewWidth; ++col) {
            // Runs from -1 at the left column to just under 1 at the right.
            final double cam = 2.0 * col / viewWidth - 1.0;
            final double rx = dirX + planeX * cam;
            final double ry = dirY + planeY * cam;
            int cx = (int) px;
            int cy = (int) py;
            // Distance along the ray between successive x or y grid lines; 1e30 stops an
            // axis-parallel ray from ever stepping on that axis.
            final double ddx = rx == 0 ? 1e30 : Math.abs(1 / rx);
            final double ddy = ry == 0 ? 1e30 : Math.abs(1 / ry);
            final int sx = rx < 0 ? -1 : 1;
            final int sy = ry < 0 ? -1 : 1;
            double sideX = rx < 0 ? (px - cx) * ddx : (cx + 1.0 - px) * ddx;
            double sideY = ry < 0 ? (py - cy) * ddy : (cy + 1.0 - py) * ddy;
            int side = 0;
            // The walk takes at most 64 steps; dist keeps 64 when no wall is reached. dist is
            // taken before the step, so it measures along the view direction and straight walls
            // stay straight.
            double dist = 64;
            for (int n = 0; n < 64; ++n) {
                if (automapPass && cx >= 0 && cy >= 0 && cx < 32 && cy < 32) {
                    mapFlags[cy * 32 + cx] |= 0x10;
                }
                ++nodesVisited;
                if (sideX < sideY) {
                    dist = sideX;
                    sideX += ddx;
                    cx += sx;
                    side = 0;
                } else {
                    dist = sideY;
                    sideY += ddy;
                    cy += sy;
                    side = 1;
                }
                if (solid(cx, cy)) {
                    if (automapPass && cx >= 0 && cy >= 0 && cx < 32 && cy < 32) {
                        mapFlags[cy * 32 + cx] |= 0x10;
                    }
                    break;
                }
            }
            int color = wallColor;
            // Door lines nearer than the wall hide it.
            for (int i = 0; i < lines.length; ++i) {
                final Line l = lines[i];
                final double ax = l.start.x / 64.0;
                final double ay = l.start.y / 64.0;
                final double ex = l.end.x / 64.0 - ax;
                final double ey = l.end.y / 64.0 - ay;
                final double den = rx * ey - ry * ex;
                if (den == 0 || (ex == 0 && ey == 0)) {
                    continue;
                }
                // t is the distance on the ray, in the same units as dist; u is the position along
                // the line from 0 to 1. Hits closer than 0.01 are ignored, and side 2 keeps full
                // light.
                final double t = ((ax - px) * ey - (ay - py) * ex) / den;
                final double u = ((ax - px) * ry - (ay - py) * rx) / den;
                if (t > 0.01 && t < dist && u >= 0 && u <= 1) {
                    dist = t;
                    side = 2;
                    color = l.type == 7 ? 0xA04040 : 0x808890;
                    ++linesVisible;
                }
            }
            depthBuffer[col] = dist;
            if (automapPass) {
                continue;
            }
            ++linesDrawn;
            // Height falls with distance, and the distance is floored at 0.05; e.g. viewHeight 160
            // at 2 cells gives 80 rows.
            int h = (int) (viewHeight / (dist < 0.05 ? 0.05 : dist));
            final int top = halfHeight - h / 2 < 0 ? 0 : halfHeight - h / 2;
            final int bottom = halfHeight + h / 2 > viewHeight ? viewHeight : halfHeight + h / 2;
            // Walls crossed on a y grid line get 200/256 of the light, which separates the two
            // wall directions.
            final int light = side == 1 ? 200 : 256;
            // Fog grows by 32/256 per cell and is complete from 8 cells, e.g. 4 cells gives 128.
            final int fog = dist > 8 ? 256 : (int) (dist * 32);
            final int c = shade(color, light, fog);
            for (int yy = top; yy < bottom; ++yy) {
                frameBuffer[yy * viewWidth + col] = c;
            }
        }
        spritesDrawn = spritesVisible = 0;
        if (!automapPass) {
            // Inverse of the camera matrix; tx is the sideways offset and ty the depth in front of
            // the camera.
            final double inv = 1.0 / (planeX * dirY - dirX * planeY);
            for (int i = 0; i < sprites.length; ++i) {
                final Sprite s = sprites[i];
                // Doors and walls are drawn as lines; hidden sprites not at all.
                if ((s.flags & 0x10010000) != 0) {
                    continue;
                }
                final double rx = s.x / 64.0 - px;
                final double ry = s.y / 64.0 - py;
                final double tx = inv * (dirY * rx - dirX * ry);
                final double ty = inv * (-planeY * rx + planeX * ry);
                // Sprites behind the camera or nearer than 0.2 cells are skipped.
                if (ty < 0.2) {
                    continue;
                }
                ++spritesVisible;
                final int screenX = (int) (viewWidth / 2 * (1 + tx / ty));
                final int size = (int) (viewHeight / ty);
                // Corpses are drawn a fifth as tall as other sprites (size / 8 against size * 2 /
                // 5).
                final boolean corpse = (s.flags & 0x1000000) != 0;
                final int w = size / 4;
                final int hgt = corpse ? size / 8 : size * 2 / 5;
                final int bottom = halfHeight + size / 2;
                // The image number picks the colour; the firing frame is lighter.
                final int image = s.flags & 0x1FFF;
                int color = 0x400000 | (image * 0x9E3779 & 0x7F7F7F);
                if ((s.flags & 0x200) != 0) {
                    color |= 0x808080;
                }
                final int c = shade(color, 256, ty > 8 ? 256 : (int) (ty * 32));
                boolean drawn = false;
                for (int col = screenX - w / 2; col < screenX + w / 2; ++col) {
                    // Each column is tested against that column's wall depth, so a sprite partly
                    // hidden by a wall is cut off column by column.
                    if (col < 0 || col >= viewWidth || depthBuffer[col] < ty) {
                        continue;
                    }
                    drawn = true;
                    for (int yy = bottom - hgt < 0 ? 0 : bottom - hgt; yy < bottom && yy < viewHeight; ++yy) {
                        frameBuffer[yy * viewWidth + col] = c;
                    }
                }
                if (drawn) {
                    ++spritesDrawn;
                }
            }
        }
        renderEnd = System.currentTimeMillis();
    }

    // Effect: draws sprite index (240 + n: the weapon n) with the given frame into frameBuffer,
    // its 64x64 box scaled by scale / 128 with the top left corner at x, y. Frame 1 shows the
    // muzzle flash.
    public static final void drawSprite(final int index, final int frame, final int x, final int y) {
        final int f = scale;
        // Each part of the 64x64 box is scaled by scale / 128, e.g. at 128 the body starts at 26,
        // 30 and is 12 by 34 pixels.
        fill(x + 26 * f / 128, y + 30 * f / 128, 12 * f / 128, 34 * f / 128, 0xFF505860);
        fill(x + 22 * f / 128, y + 50 * f / 128, 20 * f / 128, 14 * f / 128, 0xFF303438);
        if (frame == 1) {
            fill(x + 24 * f / 128, y + 16 * f / 128, 16 * f / 128, 14 * f / 128, 0xFFFFE060);
        }
    }

    private static void fill(final int x, final int y, final int w, final int h, final int c) {
        // Clips to the frame buffer, so boxes partly off-screen draw only their visible part.
        for (int yy = y < 0 ? 0 : y; yy < y + h && yy < viewHeight; ++yy) {
            for (int xx = x < 0 ? 0 : x; xx < x + w && xx < viewWidth; ++xx) {
                frameBuffer[yy * viewWidth + xx] = c;
            }
        }
    }
}
