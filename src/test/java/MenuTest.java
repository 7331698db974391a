/*
 * Drives the real game through Emulator, one fresh MIDlet per test: taps move through the menus,
 * each step waits for the expected screenId, and the game's fields are read by reflection.
 * Selection, captions, wrapped lines, settings, the typed name and the high-score table are
 * checked that way, and settings and names also in the SETTINGS record. One Storage object shared
 * by two starts shows that the second start reads back what the first saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuTest {
    /**
     * Returns the ARGB pixels of the image in column 1 of the given row's itemImages, so a test
     * can tell when that row has been redrawn after a change.
     */
    private static int[] pixels(Emulator game, int row) throws Exception {
        Image image = ((Image[][]) Emulator.get(game.menu(), "itemImages"))[row][1];
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** An in-memory record store that can be made full, as a phone's storage can be. */
    private static class Storage extends MemoryRecordStoreManager {
        boolean full;

        @Override
        public int getSizeAvailable(RecordStoreImpl store) {
            return full ? 0 : super.getSizeAvailable(store);
        }
    }

    private static boolean flag(Emulator game, String name) throws Exception {
        return (Boolean) game.get("GameScreen", name);
    }

    @Test
    public void theMainMenuWrapsAndOpensEachItem() throws Exception {
        try (Emulator game = new Emulator()) {
            // UP from row 0 wraps to the last row, 4, so the main menu has five rows; DOWN then
            // wraps back to 0.
            game.tap(Emulator.UP);
            assertEquals(4, game.menuInt("selectedItem"));
            game.tap(Emulator.DOWN);
            assertEquals(0, game.menuInt("selectedItem"));
            int[] screens = { 1, 7, 5, 13 };
            // choose counts rows down from the current selection, so each pass expects the main
            // menu to come back with row 0 selected; row 4 is left to
            // exitFadesOutAndEndsTheMIDlet.
            for (int item = 0; item < screens.length; item++) {
                game.choose(item, screens[item]);
                game.back(0);
            }
        }
    }

    @Test
    public void textPagesShowTheirCaptionScrollAndGoBack() throws Exception {
        try (Emulator game = new Emulator()) {
            game.choose(0, 1);
            int[] captions = { 5, 6, 7 };
            for (int page = 0; page < 3; page++) {
                game.choose(page, 2 + page);
                assertEquals(game.text(captions[page]), Emulator.get(game.menu(), "captionText"));
                game.back(1);
            }
            game.back(0);
            game.choose(3, 13);
            assertEquals(game.text(3), Emulator.get(game.menu(), "captionText"));
            game.back(0);
            // The rules are longer than the page: holding DOWN scrolls them.
            game.choose(1, 7);
            game.choose(2, 11);
            game.press(Emulator.DOWN);
            // Awaited rather than asserted, since press returns after only a few frames and
            // scrolling goes on while DOWN is held.
            game.waitFor(() -> game.menuInt("scrollOffset") < 0);
            game.release(Emulator.DOWN);
            game.back(7);
        }
    }

    @Test
    public void wrapTextBreaksAtSpacesMarksAndNewlines() throws Exception {
        try (Emulator game = new Emulator()) {
            Object menu = game.menu();
            Font font = (Font) Emulator.get(menu, "fontCurrent");
            java.lang.reflect.Method wrap = menu.getClass().getMethod("wrapText", Font.class, String.class, int.class);
            // Just wider than "abcd@", so each break falls right after the '@' or '.' and the mark
            // stays at the end of its line.
            int width = font.stringWidth("abcd@") + 1;
            // The width holds "abcd abcd a" but not the whole third word, so the line breaks at
            // the second space and that space is dropped.
            assertArrayEquals(new String[] { "abcd abcd", "abcd" }, (String[]) wrap.invoke(menu, font, "abcd abcd abcd", font.stringWidth("abcd abcd a")));
            assertArrayEquals(new String[] { "abcd@", "abcd.", "abcd" }, (String[]) wrap.invoke(menu, font, "abcd@abcd.abcd", width));
            // The newline breaks although "ab" is short, and wrapText itself keeps the '|'.
            assertArrayEquals(new String[] { "ab", "|cd" }, (String[]) wrap.invoke(menu, font, "ab\n|cd", width));
            // On a page a leading '|' is dropped and marks the line for a bullet.
            game.choose(0, 1);
            game.choose(0, 2);
            String[] lines = (String[]) Emulator.get(game.menu(), "itemLabels");
            boolean[] marked = (boolean[]) Emulator.get(game.menu(), "itemMarked");
            assertEquals("Left soft key: back", lines[lines.length - 2]);
            assertTrue(marked[lines.length - 2]);
            assertFalse(marked[0]);
        }
    }

    @Test
    public void settingsChangeTheirRowsAndAreReadBackOnANewStart() throws Exception {
        // One Storage serves both starts below, so the second MIDlet finds the record the first
        // one saved.
        Storage storage = new Storage();
        try (Emulator game = new Emulator(storage)) {
            game.choose(2, 5);
            // Row 0 is toggled with FIRE where the selection starts, rows 1 and 2 after one DOWN
            // each; a change in that row's pixels shows the game took the tap.
            for (int row = 0; row < 3; row++) {
                int[] before = pixels(game, row);
                if (row > 0) {
                    game.tap(Emulator.DOWN);
                }
                game.tap(Emulator.FIRE);
                final int changed = row;
                game.waitFor(() -> !java.util.Arrays.equals(before, pixels(game, changed)));
            }
            assertTrue(flag(game, "sfxEnabled"));
            assertNotNull(game.get("GameScreen", "currentSound"));
            // The record starts with two flags and a volume byte; the check after turning sound
            // off shows the first flag is sfxEnabled, and one FIRE on row 2 has left the volume at
            // 2.
            DataInputStream record = game.settings();
            assertTrue(record.readBoolean());
            assertTrue(record.readBoolean());
            assertEquals(2, record.readByte());
        }
        try (Emulator game = new Emulator(storage)) {
            assertTrue(flag(game, "sfxEnabled"));
            assertTrue(flag(game, "musicOn"));
            assertEquals((byte) 2, game.get("GameScreen", "volume"));
            assertNotNull(game.get("GameScreen", "currentSound"));
            game.choose(2, 5);
            game.tap(Emulator.FIRE);
            // One FIRE on row 0 turns sfxEnabled off; after a few frames no sound is held and the
            // record's first flag reads false.
            game.waitFor(() -> !flag(game, "sfxEnabled"));
            game.frames();
            assertNull(game.get("GameScreen", "currentSound"));
            assertFalse(game.settings().readBoolean());
            // With storage full the change is not saved, and the last saved settings stay.
            storage.full = true;
            game.tap(Emulator.FIRE);
            game.waitFor(() -> flag(game, "sfxEnabled"));
            game.frames();
            assertFalse(game.settings().readBoolean());
        }
    }

    @Test
    public void nameEntryTypesClearsAndConfirms() throws Exception {
        try (Emulator game = new Emulator()) {
            game.choose(2, 5);
            game.choose(3, 6);
            // Three presses of key 2 put C in the first place of playerName at once, but
            // entryLength reaches 1 only later, so it is awaited.
            game.tap('2', '2', '2');
            assertEquals('C', ((String) game.get("GameScreen", "playerName")).charAt(0));
            game.waitFor(() -> game.menuInt("entryLength") == 1);
            // Key 2 once gives A and key 3 once D; while editing, playerName is padded with spaces
            // to eight characters, and RIGHT_SOFT then deletes the last letter.
            game.tap('2', '3');
            game.waitFor(() -> game.menuInt("entryLength") == 3);
            assertEquals("CAD     ", game.get("GameScreen", "playerName"));
            game.tap(Emulator.RIGHT_SOFT);
            game.waitFor(() -> "CA      ".equals(game.get("GameScreen", "playerName")));
            // Two letters are not enough to confirm.
            game.tap(Emulator.LEFT_SOFT);
            game.frames();
            assertEquals(6, game.menuInt("screenId"));
            // A third letter, G from key 4, lets LEFT_SOFT confirm: the screen returns to 5, the
            // padding is gone, and the name is stored after the record's three settings bytes.
            game.tap('4', Emulator.LEFT_SOFT);
            game.waitScreen(5);
            assertEquals("CAG", game.get("GameScreen", "playerName"));
            DataInputStream record = game.settings();
            record.skipBytes(3);
            assertEquals("CAG", record.readUTF());
        }
    }

    @Test
    public void theHighScoreTableHasEightDefaultRowsInAscendingTime() throws Exception {
        try (Emulator game = new Emulator()) {
            game.choose(1, 7);
            game.choose(3, 14);
            String[] names = (String[]) Emulator.get(game.menu(), "itemLabels");
            // Each row has the default name, text 50, and each time is greater than the one above,
            // so the lowest time is on row 0.
            int[] times = (int[]) game.get("GameScreen", "highScoreTimes");
            assertEquals(8, names.length);
            for (int row = 0; row < 8; row++) {
                assertEquals(game.text(50), names[row]);
                assertTrue(row == 0 || times[row] > times[row - 1]);
            }
            game.back(7);
        }
    }

    @Test
    public void exitFadesOutAndEndsTheMIDlet() throws Exception {
        try (Emulator game = new Emulator()) {
            // Row 4 of the main menu opens screen 18; its left soft key leads to screen 12, after
            // which the MIDlet's context goes away, which waitFor checks.
            game.choose(4, 18);
            game.back(12);
            game.waitFor(() -> MIDletBridge.getMIDletContext((MIDlet) game.midlet) == null);
        }
    }
}
