/**
 * Holds the attack templates: shot count bounds, bonus, hit chance, ammo row, cost and a scaled
 * delay. BattleScreen reads them by levelIndex, both for its rolls and for its ammo checks against
 * GameState.ammo.
 */
public final class LevelTemplate {
    public int minCount;
    public int maxCount;
    public int bonus;
    public int chance;
    public int row;
    public int cost;
    public int delay;

    /**
     * Nineteen entries; the last one, all zeros, is entry 18, the one BattleScreen uses for the
     * special move.
     */
    public static final LevelTemplate[] levels = new LevelTemplate[] {
            new LevelTemplate(3, 12, 0, 70, 0, 0, toScale(10)),
            new LevelTemplate(1, 2, 0, 100, 0, 1, toScale(80)),
            new LevelTemplate(6, 7, 5, 80, 1, 1, toScale(40)),
            new LevelTemplate(6, 10, 2, 80, 2, 1, toScale(50)),
            new LevelTemplate(3, 6, 3, 90, 1, 3, toScale(40)),
            new LevelTemplate(12, 18, 1, 90, 2, 2, toScale(20)),
            new LevelTemplate(6, 8, 4, 90, 4, 3, toScale(90)),
            new LevelTemplate(15, 36, 8, 70, 3, 1, toScale(50)),
            new LevelTemplate(60, 105, 8, 100, 4, 15, toScale(30)),
            new LevelTemplate(5, 9, 0, 75, 5, 0, toScale(10)),
            new LevelTemplate(8, 12, 0, 75, 5, 0, toScale(10)),
            new LevelTemplate(15, 18, 0, 75, 5, 0, toScale(10)),
            new LevelTemplate(3, 5, 0, 90, 0, 0, toScale(50)),
            new LevelTemplate(4, 7, 0, 80, 0, 0, toScale(50)),
            new LevelTemplate(5, 15, 0, 70, 0, 0, toScale(50)),
            new LevelTemplate(4, 10, 3, 85, 0, 0, toScale(50)),
            new LevelTemplate(10, 20, 3, 75, 0, 0, toScale(50)),
            new LevelTemplate(15, 30, 2, 80, 0, 0, toScale(50)),
            new LevelTemplate(0, 0, 0, 0, 0, 0, 0)
    };

    public LevelTemplate(int minCount, int maxCount, int bonus, int chance, int row, int cost, int delay) {
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.bonus = bonus;
        this.chance = chance;
        // row indexes GameState.ammo, and cost sets the ammo thresholds BattleScreen grades
        // against.
        this.row = row;
        this.cost = cost;
        this.delay = delay;
    }

    public final int computeSpan() {
        // Returns (bonus*64) squared plus 4096, so bonus 2 gives 16384 + 4096 = 20480.
        final int reach = this.bonus * 64;
        return reach * reach + 4096;
    }

    public static final int toScale(int i) {
        // Floors i*2.56, so 10 gives 25 and 80 gives 204.
        return (i << 16) / 25600;
    }
}
