/*
 * Tests game classes that need no map, all against one emulator that start opens at the title menu
 * and stop closes after the last test. Each test builds a binary string table, PlayerStats values
 * or a LevelTemplate through reflection, calls a static game method and compares the result.
 * Because the emulator is shared, the message queue test empties MessageBox.lineCount both before
 * and after it runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules without a map, called on the game's classes while the title menu rests (nothing there
 * reads them): the string reader, text templates, attack rolls, damage, the message queue.
 */
public class RulesIT {
    private static Phone p;

    @BeforeClass
    public static void start() { p = Phone.title(); }

    @AfterClass
    public static void stop() { p.stop(); }

    private static Object call(String cls, String m, Object... args) { return p.call(cls, m, args); }

    private static Object make(String cls, Object... ints) throws Exception {
        // Picks the constructor whose parameters are all int, one per argument, so every argument
        // must be an Integer; with no arguments it finds the no-argument constructor.
        Class<?>[] types = new Class<?>[ints.length];
        Arrays.fill(types, int.class);
        return p.e.cls(cls).getConstructor(types).newInstance(ints);
    }

    private static Object stats(int accuracy, int strength, int defense, int stamina) throws Exception {
        Object s = make("PlayerStats");
        Phone.setField(s, "accuracy", accuracy);
        Phone.setField(s, "strength", strength);
        Phone.setField(s, "defense", defense);
        Phone.setField(s, "stamina", stamina);
        return s;
    }

    /**
     * Writes a 16-bit little-endian count, then for each string a 16-bit little-endian length and
     * its bytes. The count is written as given, whatever the number of strings, and each length
     * comes from s.length(), which equals the byte count only for single-byte characters.
     */
    private static byte[] table(int count, String... strings) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(count & 0xFF);
        b.write(count >> 8 & 0xFF);
        for (String s : strings) {
            b.write(s.length() & 0xFF);
            b.write(s.length() >> 8 & 0xFF);
            b.write(s.getBytes(), 0, s.length());
        }
        return b.toByteArray();
    }

    @Test
    public void stringReaderReadsLittleEndianCountsAndLengths() {
        char[] c200 = new char[200], c300 = new char[300];
        Arrays.fill(c200, 'x');
        Arrays.fill(c300, 'y');
        // Lengths 200 (0xC8, a low byte above 127) and 300 (0x012C, a nonzero high byte) check
        // that both length bytes are read unsigned and combined.
        String[] in = { "ab", "", new String(c200), new String(c300) };
        String[] out = (String[]) call("Strings", "readStringArray", new ByteArrayInputStream(table(4, in)));
        assertArrayEquals(in, out);
    }

    @Test
    public void stringReaderRefusesNegativeCount() {
        try {
            // 0xFFFF read as a signed 16-bit count is -1, so the read must fail; the failure
            // reaches the test as a RuntimeException that carries a cause.
            Object r = call("Strings", "readStringArray", new ByteArrayInputStream(table(0xFFFF)));
            fail("a count of -1 read as " + Arrays.toString((Object[]) r));
        } catch (RuntimeException expected) {
            assertNotNull(expected.getCause());
        }
    }

    private static String fill(String template, String... args) {
        Object t = call("TextTemplate", "of", template);
        for (String a : args) Emulator.call(t, "addArgument", a);
        return t.toString();
    }

    @Test
    public void textTemplateFillsArgumentsPercentAndDropsUnknown() {
        // %2 and %1 insert the second and first arguments, %% gives one percent sign, and the
        // unknown %q disappears; %9 reaches the ninth argument.
        assertEquals("b-a 100% !", fill("%2-%1 100%% %q!", "a", "b"));
        assertEquals("9:i", fill("9:%9", "a", "b", "c", "d", "e", "f", "g", "h", "i"));
        assertEquals("plain", fill("plain"));
        StringBuffer into = new StringBuffer("> ");
        // addArgument returns the template, so the calls chain, and appendTo adds to the end of a
        // buffer that already holds text.
        Emulator.call(Emulator.call(call("TextTemplate", "of", "%1%%"), "addArgument", "5"), "appendTo", into);
        assertEquals("> 5%", into.toString());
    }

    private int roll(Object level, Object attacker, Object defender, int distanceSquared, int random) {
        p.fixRandom(random);
        return (Integer) call("PlayerStats", "rollAttack", attacker, level, defender, distanceSquared);
    }

    @Test
    public void rollAttackMissesOutOfReachAndClampsChance() throws Exception {
        Object level = make("LevelTemplate", 6, 7, 1, 80, 1, 1, 0); // reach 64*64 + 4096
        Object a = stats(14, 0, 0, 0), d = stats(10, 0, 0, 0);
        // Accuracy 14 against 10: a roll of 7 is a critical and 8 is not, 50 hits and 82 misses,
        // which places the chance between 80 and 82. Distance squared 8192 is still in reach,
        // while 8193 misses even with a roll of 0.
        assertEquals(1, roll(level, a, d, 8192, 50));
        assertEquals("out of reach", 0, roll(level, a, d, 8193, 0));
        assertEquals("critical below a tenth of the chance", 2, roll(level, a, d, 0, 7));
        assertEquals(1, roll(level, a, d, 0, 8));
        assertEquals(0, roll(level, a, d, 0, 82));
        Object sure = stats(200, 0, 0, 0), blind = stats(-200, 0, 0, 0);
        // A roll hits only below the chance, so accuracy 200 is capped at 95 (94 hits, 95 misses)
        // and -200 is floored at 5 (4 hits, 5 misses).
        assertEquals("at most 95", 1, roll(level, sure, d, 0, 94));
        assertEquals(0, roll(level, sure, d, 0, 95));
        assertEquals("at least 5", 1, roll(level, blind, d, 0, 4));
        assertEquals(0, roll(level, blind, d, 0, 5));
    }

    private int[] damage(Object level, Object attacker, Object defender, int scale, int random) {
        p.fixRandom(random);
        return (int[]) call("PlayerStats", "computeDamage", attacker, level, defender, scale, 0);
    }

    @Test
    public void computeDamageIsAtLeastOneAndSplitsOnlyWithStamina() throws Exception {
        Object level = make("LevelTemplate", 6, 7, 0, 80, 1, 1, 0);
        Object a = stats(0, 16, 0, 0);
        // 6 + 1 (the roll) + 16 / 8 - 8 / 8 = 8
        assertArrayEquals(new int[] { 8, 0 }, damage(level, a, stats(0, 0, 8, 0), 256, 1));
        // The second part of the result is nonzero only when the defender has stamina. With
        // stamina 3 the 8 points split 4 and 4, a scale of 512 instead of 256 doubles both parts,
        // and with stamina 1 the floor of 1 goes wholly to the second part.
        assertArrayEquals(new int[] { 4, 4 }, damage(level, a, stats(0, 0, 8, 3), 256, 1));
        assertArrayEquals("a critical doubles", new int[] { 8, 8 }, damage(level, a, stats(0, 0, 8, 3), 512, 1));
        assertArrayEquals("at least 1", new int[] { 1, 0 }, damage(level, a, stats(0, 0, 400, 0), 256, 0));
        assertArrayEquals(new int[] { 0, 1 }, damage(level, a, stats(0, 0, 400, 1), 256, 0));
    }

    private String queue() {
        StringBuilder b = new StringBuilder();
        Object[] lines = (Object[]) p.e.get("MessageBox", "lines");
        for (int k = 0; k < p.i("MessageBox.lineCount"); ++k) b.append(lines[k]).append(';');
        return b.toString();
    }

    @Test
    public void addMessageSkipsRepeatAndDropsOldestWhenFull() {
        p.set("MessageBox.lineCount", 0);
        call("MessageBox", "addMessage", "a");
        // A repeat of the last line is skipped; five lines fit, so adding b through f after a
        // pushes a out.
        call("MessageBox", "addMessage", "a");
        assertEquals("a;", queue());
        for (String m : new String[] { "b", "c", "d", "e", "f" }) call("MessageBox", "addMessage", m);
        assertEquals("b;c;d;e;f;", queue());
        call("MessageBox", "addMessage", "b");
        assertEquals("only the last line counts as a repeat", "c;d;e;f;b;", queue());
        call("MessageBox", "addMessage", "p", true);
        assertEquals("a priority line clears the queue", "p;", queue());
        p.set("MessageBox.lineCount", 0);
    }
}
