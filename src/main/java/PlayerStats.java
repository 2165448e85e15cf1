/**
 * Fighting figures of the player or of a monster, and the rules that roll an attack and work out
 * its damage.
 */
public final class PlayerStats {
    public int health;
    public int maxHealth;
    public int stamina;
    public int maxStamina;
    public int defense;
    public int strength;
    public int accuracy;
    public int agility;
    public int lastItem;

    /**
     * Monster attacks by kind, two entries a kind: LevelTemplate index of the plain attack, then
     * of the one used with entity flag 0x800000.
     */
    public static final byte[] levelIndexByKind = { 12, 13, 12, 12, 13, 14, 12, 13, 15, 16, 13, 15,
            14, 17, 15, 15, 16, 17, 13, 14, 14, 16, 17, 17, 15, 16, 17, 17 };
    // Stand-in defenders for breakables and structures; BattleScreen sets their figures.
    public static final PlayerStats defaultTarget = new PlayerStats();
    public static final PlayerStats structureTarget = new PlayerStats();

    public final int getHealth() { return health; }
    public final void setHealth(final int value) { health = value; }
    public final int getMaxHealth() { return maxHealth; }
    public final void setMaxHealth(final int value) { maxHealth = value; }
    public final int getStamina() { return stamina; }
    public final void setStamina(final int value) { stamina = value; }
    public final int getMaxStamina() { return maxStamina; }
    public final void setMaxStamina(final int value) { maxStamina = value; }
    public final int getDefense() { return defense; }
    public final void setDefense(final int value) { defense = value; }
    public final int getStrength() { return strength; }
    public final void setStrength(final int value) { strength = value; }
    public final int getAccuracy() { return accuracy; }
    public final void setAccuracy(final int value) { accuracy = value; }
    public final int getAgility() { return agility; }
    public final void setAgility(final int value) { agility = value; }

    // Effect: returns 0 for a miss, 1 for a hit and 2 for a critical hit.
    public static final int rollAttack(final PlayerStats attacker, final LevelTemplate level,
            final PlayerStats defender, final int distanceSquared) {
        // Out of reach is a miss. The chance moves by half the gap between the attacker's
        // accuracy and the defender's, and stays within 5..95; a tenth of it is critical.
        if (distanceSquared > level.computeSpan()) {
            return 0;
        }
        int chance = level.chance + (attacker.accuracy - defender.accuracy) / 2;
        if (chance < 5) {
            chance = 5;
        } else if (chance > 95) {
            chance = 95;
        }
        final int roll = (DoomRPG.random.nextInt() & 0x7FFFFFFF) % 100;
        if (roll >= chance) {
            return 0;
        }
        return roll < chance / 10 ? 2 : 1;
    }

    // Effect: returns {health damage, stamina damage} of one hit. scale is in 1/256 units.
    public static final int[] computeDamage(final PlayerStats attacker, final LevelTemplate level,
            final PlayerStats defender, final int scale, final int distanceSquared) {
        // A roll between minCount and maxCount plus an eighth of the strength, less an eighth of
        // the defense, at least 1. A defender with stamina takes half of it, rounded up, there.
        int damage = level.minCount
                + (DoomRPG.random.nextInt() & 0x7FFFFFFF) % (level.maxCount - level.minCount + 1)
                + attacker.strength / 8 - defender.defense / 8;
        damage = damage * scale >> 8;
        if (damage < 1) {
            damage = 1;
        }
        final int staminaPart = defender.stamina > 0 ? (damage + 1) / 2 : 0;
        return new int[] { damage - staminaPart, staminaPart };
    }
}
