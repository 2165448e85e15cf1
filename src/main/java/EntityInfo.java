/**
 * What a living entity carries: its stats, its target, its position while it moves, and the
 * next attacker chained after it in a monster turn (with that attacker's defender).
 */
public final class EntityInfo {
    public PlayerStats stats = new PlayerStats();
    public Entity target;
    public int posX;
    public int posY;
    public Entity nextEntity;
    public Entity defender;
}

/**
 * A thing on the map: its definition, flags (low 16 bits a 1-based index into Render.sprites;
 * 0x10000 acting, 0x20000 hidden, 0x40000 alive or intact, 0x4000000 done with: killed, taken
 * or opened), the next entity of its grid cell and, for the living, its info.
 */
final class Entity {
    public Entities def;
    public int flags;
    public Entity next;
    public int linkId;
    public EntityInfo info;
    // Grid cell (x + y * 32) the entity is linked in, or -1.
    public int cell = -1;

    public final Sprite sprite() {
        return Render.sprites[(flags & 0xFFFF) - 1];
    }

    // Effect: squared distance from the entity's sprite to the world point x, y.
    public final int distanceSquared(final int x, final int y) {
        final Sprite s = sprite();
        final int dx = s.x - x;
        final int dy = s.y - y;
        return dx * dx + dy * dy;
    }

    // Effect: stamina takes the stamina part first and passes what it lacks on to health.
    public final void takeDamage(int health, final int stamina) {
        final PlayerStats stats = info.stats;
        if (stats.stamina < stamina) {
            health += stamina - stats.stamina;
            stats.stamina = 0;
        } else {
            stats.stamina -= stamina;
        }
        stats.health -= health;
    }

    // Effect: a monster dies and leaves its corpse; anything else vanishes. Either way it leaves
    // the grid, and a monster gives its experience.
    public final void destroy() {
        final Sprite s = sprite();
        Game.unlinkEntity(this);
        flags = (flags & ~0x40000) | 0x4000000;
        if (def.type == 1) {
            s.flags = (s.flags & ~0x1E00) | 0x1000000;
            ++GameState.killCount;
            GameState.gainXp(5 + def.subtype * 3);
        } else {
            s.flags |= 0x10000;
        }
        DoomCanvas.requestUpdate();
    }

    // Effect: starts a walk to x, y; Game.update moves the sprite there.
    public final void moveTo(final int x, final int y) {
        info.posX = x;
        info.posY = y;
    }

    public final boolean isAnimating() {
        final Sprite s = sprite();
        return info != null && (s.x != info.posX || s.y != info.posY);
    }

    // Effect: marks the entity as acting, which it stays until its attack is over.
    public final void activate() {
        flags |= 0x10000;
    }
}
