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
    public Entity nextArg;
}
