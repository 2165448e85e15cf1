/*
 * Loads entity definitions from the "/entities.db" resource into the static entities array and
 * looks them up by linear scan. loadAll must run before either finder, because both walk that
 * array. Each finder returns the first matching entry, or null when nothing matches.
 */
import java.io.InputStream;

public final class EntityDef {
  public short typeId;
  public byte kind;
  public byte variant;
  public StringBuffer name;
  public int param;
  public static long memoryUsed;
  public static EntityDef[] entities;

  public static final EntityDef findByKindVariant(byte kind, byte variant) {
    int length = entities.length;
    for (int index = 0; index < length; index++) {
      if (entities[index].kind != kind
              || entities[index].variant != variant)
        continue;

      return entities[index];
    }
    return null;
  }

  public static final void loadAll() throws Exception {
    // memoryUsed starts as the free memory before loading; the subtraction at the end turns it
    // into the drop in free memory over the whole load.
    memoryUsed = DoomRPG.runtime.freeMemory();
    InputStream in = Strings.openStream("/entities.db");

    StringBuffer[] nameTable;
    if (in != null)
      nameTable = Strings.readStringBufferArray(in);
    else
      nameTable = null;
    if (in != null)
      in.close();

    in = Resources.loaderClass.getResourceAsStream("/entities.db");
    // One 16-byte buffer is reused for the 2-byte count, each 8-byte record and the optional
    // 16-byte name.
    byte[] buffer = new byte[16];
    Resources.readBytes(in, buffer, 2);
    entities = new EntityDef[DoomCanvas.readShort(buffer,
                                                       (0))];
    for (int index = 0; index < entities.length; index++) {
      entities[index] = new EntityDef();
      // Each record is 8 bytes: a short typeId at offset 0, kind at 2, variant at 3 and an int
      // param at 4 to 7.
      Resources.readBytes(in, buffer, 8);
      entities[index].typeId = DoomCanvas.readShort(buffer, 0);
      entities[index].kind = buffer[2];
      entities[index].variant = buffer[3];
      entities[index].param = DoomCanvas.readInt(buffer, 4);
      if (nameTable != null) {
        // Names are matched to records by position, so the name table must list them in record
        // order.
        entities[index].name = nameTable[index];
      } else {
        // Fallback: fixed 16-byte, zero-terminated name in the record
        Resources.readBytes(in, buffer, 16);
        entities[index].name = new StringBuffer(16);
        // The name stops at the first zero byte or after 16 bytes, and each byte is cast straight
        // to a char.
        for (int charIndex = 0; charIndex < 16 && buffer[charIndex] != 0; charIndex++)
          entities[index].name.append((char)buffer[charIndex]);

      }
    }

    in.close();
    memoryUsed -= DoomRPG.runtime.freeMemory();
  }

  public static final EntityDef findById(int typeId) {
    int length = entities.length;

    for (int index = 0; index < length; index++) {
      if (entities[index].typeId != typeId)
        continue;

      return entities[index];
    }
    return null;
  }
}
