import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper doing the host's part: starts the real GameMIDlet in MicroEmulator's headless host,
 * in this process and on an in-memory record store, presses keys through the emulator's
 * DisplayAccess, and reads the game's state through the MIDlet's class loader.
 */
public class Emulator implements AutoCloseable {
    public static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final Object midlet;

    public Emulator() throws Exception {
        this(null);
    }

    /** With records given, the MIDlet starts on that record store; a second start on it is as on the same phone. */
    public Emulator(RecordStoreManager records) throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        common.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (records != null) {
            common.setRecordStoreManager(records);
        }
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        waitFor(() -> screen() != null && (Integer) get(screen(), "screenState") == 3);
        waitScreen(0);
    }

    public void close() {
        MIDletContext context = MIDletBridge.getMIDletContext((MIDlet) midlet);
        if (context != null) {
            context.getMIDletAccess().getDisplayAccess().clean();
            MIDletBridge.destroyMIDletContext(context);
        }
    }

    /** A static field of one of the game's classes. */
    public Object get(String className, String name) throws Exception {
        return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    /** A field of an object of the game's. */
    public static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public Object screen() throws Exception {
        return get(midlet, "screen");
    }

    public Object menu() throws Exception {
        return get(screen(), "activeMenu");
    }

    public Object scene() throws Exception {
        return get(screen(), "activeGameScene");
    }

    public int menuInt(String name) throws Exception {
        return (Integer) get(menu(), name);
    }

    public String text(int index) throws Exception {
        return ((String[]) get("GameScreen", "texts"))[index];
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game never got there");
            }
            Thread.sleep(5);
        }
    }

    public void waitScreen(final int id) throws Exception {
        waitFor(() -> menu() != null && menuInt("screenId") == id);
    }

    /** Waits until the game has drawn a few more frames. */
    public void frames() throws Exception {
        final int start = (Integer) get("GameScreen", "frameCounter");
        waitFor(() -> (Integer) get("GameScreen", "frameCounter") - start >= 3);
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses a key and holds it until the game has taken it in. */
    public void press(int key) throws Exception {
        final Object before = get(screen(), "keyState");
        display().keyPressed(key);
        waitFor(() -> !get(screen(), "keyState").equals(before));
        frames();
    }

    public void release(int key) throws Exception {
        final Object before = get(screen(), "keyState");
        display().keyReleased(key);
        waitFor(() -> !get(screen(), "keyState").equals(before));
        frames();
    }

    public void tap(int... keys) throws Exception {
        for (int key : keys) {
            press(key);
            release(key);
        }
    }

    /** Moves the selection down a number of rows and confirms, then waits for the next screen. */
    public void choose(int row, int screen) throws Exception {
        for (int i = 0; i < row; i++) {
            tap(DOWN);
        }
        tap(FIRE);
        waitScreen(screen);
    }

    /** Presses the left soft key (back on most pages) and waits for the screen it leads to. */
    public void back(int screen) throws Exception {
        tap(LEFT_SOFT);
        waitScreen(screen);
    }

    /** Types a name on the name entry screen with multi-tap keys and confirms it. */
    public void typeName(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            tap(key);
        }
        tap(LEFT_SOFT);
    }

    /** Holds FIRE through a race that has started, until the result screen is up. */
    public void race() throws Exception {
        waitFor(() -> scene() != null);
        press(FIRE);
        waitScreen(15);
        release(FIRE);
    }

    /** The SETTINGS record, as a stream at its first field. */
    public DataInputStream settings() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SETTINGS", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }
}
