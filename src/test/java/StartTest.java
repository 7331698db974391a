/*
 * Starts the game inside an emulator and checks its state right after launch and after a pause and
 * resume cycle, reading fields by class and name; each emulator is closed by try-with-resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void startsOnTheMainMenuWithItsTexts() throws Exception {
        try (Emulator game = new Emulator()) {
            assertEquals(61, ((String[]) game.get("GameScreen", "texts")).length);
            String[] items = (String[]) Emulator.get(game.menu(), "ITEMS_MAIN");
            // The main menu labels must match entries of the loaded text table, so item 4 equals
            // text 4.
            assertEquals(game.text(4), items[4]);
            assertEquals(5, game.menuInt("itemCount"));
            assertEquals(176, game.get("GameScreen", "screenWidth"));
        }
    }

    @Test
    public void aResumeGoesOnWithTheScreenItShows() throws Exception {
        try (Emulator game = new Emulator()) {
            Object shown = game.screen();
            // MicroEmulator's bridge lets the test pause and resume the MIDlet as the platform
            // would.
            MIDletAccess system = MIDletBridge.getMIDletContext((MIDlet) game.midlet).getMIDletAccess();
            system.pauseApp();
            system.startApp();
            // assertSame checks identity: a resume must keep the same screen object, not build a
            // new one.
            assertSame(shown, game.screen());
            assertSame(shown, Display.getDisplay((MIDlet) game.midlet).getCurrent());
            // Choosing after the resume shows the kept screen still takes input.
            game.choose(1, 7);
        }
    }
}
