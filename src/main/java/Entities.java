/*
 * Loads the entity definitions from the /entities.db resource into a static table and finds them
 * by id or by type and subtype. The resource opens with a 2-byte count, then holds one 8-byte
 * record per entity: a 2-byte id, a type byte, a subtype byte and a 4-byte param. Names come from
 * a separate string list when Strings.openStream yields one, else from a 16-byte field after each
 * record. loadEntities must run before either lookup.
 */
import java.io.InputStream;

public final class Entities {
    public short id;
    public byte type;
    public byte subtype;
    public int param;
    public StringBuffer name;
    public static Entities[] entities;
    public static long memoryUsed;
    
    /**
     * Scans in load order and returns the first definition with that id, or null.
     */
    public static final Entities getById(final int id) {
        for (int i = Entities.entities.length, j = 0; j < i; ++j) {
            if (Entities.entities[j].id == id) {
                return Entities.entities[j];
            }
        }
        return null;
    }
    
    public static final Entities getByType(final byte type, final byte subtype) {
        for (int i = Entities.entities.length, j = 0; j < i; ++j) {
			if (entities[j].type == type && entities[j].subtype == subtype) {
				return entities[j];
			} 
			
        }
        return null;
    }
    
    public static final void loadEntities() throws Exception {
        Entities.memoryUsed = DoomRPG.runtime.freeMemory();
        StringBuffer[] nameInfo = null;
        InputStream nameStream;
        if((nameStream = Strings.openStream("/entities.db")) != null) {
            nameInfo = Strings.readStringBufferArray(nameStream);
        }
        final InputStream is = Resources.loaderClass.getResourceAsStream("/entities.db");
        // One buffer serves the count, each record and each name field; 16 bytes fits the largest
        // of these reads.
        final byte[] buffer = new byte[16];
        Resources.readBytes(is, buffer, 2);
        final short numEntities = DoomCanvas.readShort(buffer, 0);
        Entities.entities = new Entities[numEntities];
        for (int i = 0; i < numEntities; ++i) {
            final Entities e = Entities.entities[i] = new Entities();
            Resources.readBytes(is, buffer, 8);
            e.id = DoomCanvas.readShort(buffer, 0);
            e.type = buffer[2];
            e.subtype = buffer[3];
            e.param = DoomCanvas.readInt(buffer, 4);
            // Names from the string list are matched by record position, not by id.
            if (nameInfo != null) {
                e.name = nameInfo[i];
            }
            else {
                // Names are stored inline as zero-terminated 16-byte fields
                Resources.readBytes(is, buffer, 16);
                e.name = new StringBuffer(16);
                for (int j = 0; j < 16 && buffer[j] != 0; ++j) {
                    e.name.append((char)buffer[j]);
                }
            }
        }
        is.close();
        // Records the drop in free memory across the load.
        Entities.memoryUsed -= DoomRPG.runtime.freeMemory();
    }
}
