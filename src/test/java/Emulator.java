import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.*;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.microemu.*;
import org.microemu.app.*;
import org.microemu.app.util.*;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;

/**
 * Test helper: runs a MIDlet jar in MicroEmulator 2.0.4, headless, in this JVM, as its Headless
 * launcher does. The jar's classes are loaded by MicroEmulator's MIDlet class loader (so their
 * getResourceAsStream reads the jar); tests reach them by name, through reflection. Never name a
 * game class directly in a test: that would be another copy, from the plain class path.
 */
public final class Emulator {
    private final ClassLoader loader;

    private Emulator(ClassLoader loader) { this.loader = loader; }
    /** The jar under test: system property game.jar (failsafe sets it), else target/doomrpg.jar. */
    public static String jar() { return System.getProperty("game.jar", "target/doomrpg.jar"); }
    public static Emulator start() { return start(jar(), null); }

    /** Starts the jar's first MIDlet. rmsDir null: record stores in memory; else files in rmsDir. */
    public static Emulator start(String jarPath, File rmsDir) {
        System.setProperty("java.awt.headless", "true");
        Common common = (Common) unchecked(() -> {
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            return f.get(new Headless());
        });
        if (rmsDir != null) {
            rmsDir.mkdirs();
            common.setRecordStoreManager(new FileRecordStoreManager() {
                protected File getSuiteFolder() { return rmsDir; } });
        }
        common.initParams(new LinkedList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                new File(jarPath).getAbsolutePath())),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);
        Object m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m.getClass().getName().startsWith("org.microemu."))
            throw new IllegalStateException("no MIDlet started from " + jarPath + " (see the log above)");
        return new Emulator(m.getClass().getClassLoader());
    }

    /** Ends the MIDlet: destroyApp, then MicroEmulator stops its threads (5 s grace). start() may follow. */
    public void stop() {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        if (a != null) unchecked(() -> { a.destroyApp(true); return null; });
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
    }

    /** A class of the jar, as the MIDlet class loader loaded it. */
    public Class<?> cls(String name) { return (Class<?>) unchecked(() -> Class.forName(name, false, loader)); }

    /** A static field of cls, or a path of fields from it ("player.health"); null if a link is null. */
    public Object get(String cls, String path) {
        Object o = null;
        Class<?> c = cls(cls);
        for (String name : path.split("\\.")) {
            if (c == null) return null;
            Field f = field(c, name);
            Object from = o;
            o = unchecked(() -> f.get(from));
            c = o == null ? null : o.getClass();
        }
        return o;
    }

    public int num(String cls, String path) { return ((Number) get(cls, path)).intValue(); }
    /** Sets a static field, or the last field of a path; boxed values fit primitive fields. */
    public void set(String cls, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? null : get(cls, path.substring(0, dot));
        Field f = field(o == null ? cls(cls) : o.getClass(), path.substring(dot + 1));
        unchecked(() -> { f.set(o, value); return null; });
    }

    /** Calls a method of any access on an object (or a static one on a Class), by name and arg count. */
    public static Object call(Object target, String name, Object... args) {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return unchecked(() -> m.invoke(isStatic ? null : target, args));
                }
        throw new IllegalArgumentException("no method " + name + " with " + args.length + " args");
    }

    /** Presses and releases a key as the phone does: queued to the display's event thread; key states kept. */
    public void key(int code) {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        d.keyReleased(code);
    }

    /** Calls keyPressed then keyReleased(code) on canvasCls's static field instance, in this thread. */
    public void keyDirect(String canvasCls, int code) {
        Object canvas = get(canvasCls, "instance");
        call(canvas, "keyPressed", code);
        call(canvas, "keyReleased", code);
    }

    /** Polls cond every 10 ms for up to ms; an exception in cond counts as false. */
    public static boolean poll(long ms, BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + ms; ; ) {
            try { if (cond.getAsBoolean()) return true; } catch (RuntimeException notYet) { /* e.g. still null */ }
            if (System.currentTimeMillis() > end) return false;
            unchecked(() -> { Thread.sleep(10); return null; });
        }
    }

    /** Like poll, but fails on timeout, naming the values of the given "Class.field.path"s. */
    public void waitFor(long ms, BooleanSupplier cond, String... show) {
        if (poll(ms, cond)) return;
        StringBuilder b = new StringBuilder("timed out after " + ms + " ms:");
        for (String s : show) {
            Object v;
            try { v = get(s.substring(0, s.indexOf('.')), s.substring(s.indexOf('.') + 1)); } catch (RuntimeException e) { v = e; }
            b.append(' ').append(s).append('=').append(v).append(';');
        }
        System.err.println(b);
        throw new AssertionError(b.toString());
    }

    /** A copy of the phone's screen (176x220 on the default device), or null before the first paint. */
    public static BufferedImage screen() {
        MutableImage m = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        if (m == null) return null;
        BufferedImage i = (BufferedImage) ((J2SEMutableImage) m).getImage();
        return new BufferedImage(i.getColorModel(), i.copyData(null), false, null);
    }

    private static Field field(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            for (Field f : k.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new IllegalArgumentException("no field " + name + " in " + c.getName());
    }

    private static Object unchecked(Callable<Object> c) {
        try {
            return c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
