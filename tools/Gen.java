/*
 * Generates the game's binary resource files into OUT. main creates the folder, then runs five
 * generators in a fixed order. Each generator builds its bytes in memory and passes them to write,
 * which saves the file and prints its size. The text inputs from tools/ must be printable ASCII,
 * every multi-byte integer is little-endian through le16, and images are PNG-encoded by png.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.imageio.ImageIO;

/** Build tool: writes the game's resources into src/main/resources. Run `java tools/Gen.java`. */
public class Gen {
  static final Path OUT = Path.of("src/main/resources");

  public static void main(String[] args) throws Exception {
    // This is set before any drawing, so the font and image steps can run without a display.
    System.setProperty("java.awt.headless", "true");
    Files.createDirectories(OUT);
    strings();
    entities();
    font();
    images();
    midi();
  }

  static void write(String name, byte[] data) throws IOException {
    Files.write(OUT.resolve(name), data);
    System.out.println(name + " " + data.length + " bytes");
  }

  /**
   * Only the low 16 bits are written, low byte first: 0x1234 becomes 34 12, and counts above 65535
   * wrap.
   */
  static void le16(ByteArrayOutputStream o, int v) {
    o.write(v & 0xff);
    o.write((v >> 8) & 0xff);
  }

  static byte[] ascii(String s, String where) {
    for (char c : s.toCharArray()) {
      // Only codes 32 to 126 pass, and tabs fail too, so the US_ASCII encoding below never has to
      // replace a character.
      if (c < 32 || c > 126) throw new IllegalArgumentException("non-ASCII text in " + where);
    }
    return s.getBytes(StandardCharsets.US_ASCII);
  }

  /** base.str: LE count, then per line an LE length and its bytes. */
  static void strings() throws IOException {
    List<String> lines = Files.readAllLines(Path.of("tools/base.txt"), StandardCharsets.UTF_8);
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    le16(o, lines.size());
    for (int i = 0; i < lines.size(); i++) {
      byte[] b = ascii(lines.get(i), "base.txt line " + (i + 1));
      // Empty lines are rejected, so every stored length is at least 1.
      if (b.length == 0) throw new IllegalArgumentException("empty base.txt line " + (i + 1));
      le16(o, b.length);
      o.write(b, 0, b.length);
    }
    write("base.str", o.toByteArray());
  }

  /** entities.db: LE count, then per record id, type, subtype, param and a 16-byte name. */
  static void entities() throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ByteArrayOutputStream recs = new ByteArrayOutputStream();
    Set<Integer> ids = new HashSet<>();
    int n = 0;
    for (String line : Files.readAllLines(Path.of("tools/entities.txt"), StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // The limit of five fields keeps spaces inside the name. The first four fields are required,
      // and decode also accepts hex such as 0x10.
      String[] f = line.split("\\s+", 5);
      int id = Integer.decode(f[0]);
      int param = Integer.decode(f[3]);
      byte[] name = ascii(f.length > 4 ? f[4] : "", "entity " + id);
      // A duplicate id or a name over 15 bytes is rejected, so each 16-byte name slot ends in at
      // least one zero byte.
      if (!ids.add(id) || name.length > 15) throw new IllegalArgumentException("entity " + line);
      le16(recs, id);
      // write(int) keeps only the low 8 bits of type and subtype.
      recs.write(Integer.decode(f[1]));
      recs.write(Integer.decode(f[2]));
      // param is stored as 32 bits, low half first: 0x12345 becomes 45 23 01 00, so each record is
      // 24 bytes.
      le16(recs, param);
      le16(recs, param >> 16);
      recs.write(name, 0, name.length);
      recs.write(new byte[16 - name.length], 0, 16 - name.length);
      n++;
    }
    // The count is only known after the loop, so the records are buffered in recs and appended
    // after it.
    le16(o, n);
    recs.writeTo(o);
    write("entities.db", o.toByteArray());
  }

  /** a.png / a.map: glyphs '!'..'~', 16 per row in 9x12 cells, white on transparent. */
  static void font() throws IOException {
    // 94 glyphs at 16 per row need 6 rows, so the sheet is 16x9 by 6x12 pixels.
    BufferedImage img = new BufferedImage(144, 72, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
    g.setColor(Color.WHITE);
    for (char c = '!'; c <= '~'; c++) {
      int i = c - '!';
      // For 'A', i is 32, which gives column 0 and row 2, so x is 0 and y is 24.
      int x = (i & 15) * 9, y = (i >> 4) * 12;
      // The clip keeps a glyph from spilling into the next cell; the baseline sits 9 pixels down.
      g.setClip(x, y, 7, 12);
      g.drawString(String.valueOf(c), x, y + 9);
    }
    g.dispose();
    png("a.png", img);
    // a.map holds the first and last character on the sheet.
    write("a.map", new byte[] {'!', '~'});
  }

  static void images() throws IOException {
    BufferedImage b = blank(6, 48);
    // Eight 6x6 frames, each with a yellow 4x4 square inset by one pixel.
    for (int y = 0; y < 48; y += 6) fill(b, 1, y + 1, 4, 4, 0xffffff00);
    png("b.png", b);
    png("c.png", solid(192, 128, 0x000000));
    png("d.png", blank(192, 128));
    png("e.png", blank(128, 128));
    png("f.png", blank(9, 9));
    png("g.png", solid(128, 512, 0x000000));
    png("j.png", solid(176, 208, 0x181818));
    png("k.png", solid(20, 20, 0x404040));
    png("l.png", blank(13, 117));
    png("m.png", blank(18, 180));
    png("n.png", blank(18, 54));
    png("o.png", blank(30, 14));
    BufferedImage p = blank(8, 8);
    // Columns 2 to 5 get heights 7, 5, 3 and 1, each starting one row lower, which forms a
    // right-pointing triangle.
    for (int x = 0; x < 4; x++) fill(p, 2 + x, x, 1, 7 - 2 * x, 0xffffffff);
    png("p.png", p);
    BufferedImage q = blank(7, 14);
    for (int r = 0; r < 4; r++) {
      // Widths 1, 3, 5 and 7 are centred on column 3 and grow downward from row 1, then are
      // mirrored upward from row 12.
      fill(q, 3 - r, 1 + r, 1 + 2 * r, 1, 0xffffffff);
      fill(q, 3 - r, 12 - r, 1 + 2 * r, 1, 0xffffffff);
    }
    png("q.png", q);
    png("r.png", blank(8, 8));
  }

  static BufferedImage blank(int w, int h) {
    return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
  }

  static BufferedImage solid(int w, int h, int rgb) {
    // TYPE_INT_RGB has no alpha, so the image is opaque.
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    fill(img, 0, 0, w, h, rgb);
    return img;
  }

  static void fill(BufferedImage img, int x, int y, int w, int h, int argb) {
    for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) img.setRGB(i, j, argb);
  }

  static void png(String name, BufferedImage img) throws IOException {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    ImageIO.write(img, "png", o);
    write(name, o.toByteArray());
  }

  /** Silent format-0 MIDI: one track holding a one-bar rest and end of track. */
  static void midi() throws IOException {
    // The header declares format 0, one track and 96 ticks per quarter note. The delta 0x83 0x00
    // is 384 ticks (four quarters) before the end-of-track event FF 2F 00.
    byte[] smf = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
        'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xff, 0x2f, 0};
    String[] names = {"i", "t", "e", "n", "p", "m"};
    for (String s : names) write(s + ".mid", smf);
    // The loop covers 0 through 11, giving twelve numbered files that all share the same silent
    // bytes.
    for (int i = 0; i <= 11; i++) write(i + ".mid", smf);
  }
}
