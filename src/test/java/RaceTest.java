/*
 * Races through the real game: start walks Main menu, Play and Practice to an event, race holds
 * FIRE until the result screen, and the tables raceTimes, bonusItems and bonusCollected are read
 * by reflection. Tests compare two runs, steering against running straight and a plain name
 * against 1CHEAT1, and follow a championship's total into the high-score table and the SETTINGS
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class RaceTest {
    /** Main menu → Play → Practice → the event in that row; the race is then up. */
    private static void start(Emulator game, int event) throws Exception {
        game.choose(1, 7);
        game.choose(1, 10);
        game.choose(event, 9);
    }

    /** A practice race of the event with FIRE held, its result, and back to the main menu. */
    private static void practice(Emulator game, int event) throws Exception {
        start(game, event);
        game.race();
        // The result screen must show the event just run, with listKind 2.
        assertEquals(2, game.menuInt("listKind"));
        assertEquals(event, game.get("GameScreen", "currentEvent"));
        game.tap(Emulator.RIGHT_SOFT);
        game.waitScreen(0);
    }

    private static int[] table(Emulator game, String name) throws Exception {
        return (int[]) game.get("GameScreen", name);
    }

    @Test
    public void aPracticeRaceHeldToTheFinishEndsOnItsResult() throws Exception {
        try (Emulator game = new Emulator()) {
            practice(game, 2);
            assertTrue(table(game, "raceTimes")[2] > 0);
            assertTrue(table(game, "bonusItems")[2] > 0);
            assertTrue(table(game, "bonusCollected")[2] <= table(game, "bonusItems")[2]);
        }
    }

    @Test
    public void movingLanesOntoTheItemsCollectsMore() throws Exception {
        try (Emulator game = new Emulator()) {
            practice(game, 0);
            // Event 0 has six items in lanes 0, 2, 1, 0, 2, 1 and the runner starts in lane 1, so
            // a straight run collects two.
            int straight = table(game, "bonusCollected")[0];
            start(game, 0);
            game.waitFor(() -> game.scene() != null);
            game.press(Emulator.FIRE);
            Object scene;
            // Polls the scene until it is gone at the finish; whenever the next item is in another
            // lane, one tap moves a lane toward it, UP lowering the lane number. Each tap waits
            // for frames, so an item may be passed before its lane is reached; only more than the
            // straight run is required.
            while ((scene = game.scene()) != null) {
                int next = (Integer) Emulator.get(scene, "nextItem");
                int[] lanes = (int[]) Emulator.get(scene, "itemLane");
                int lane = (Integer) Emulator.get(scene, "lane");
                if (next < lanes.length && lanes[next] != lane) {
                    game.tap(lanes[next] < lane ? Emulator.UP : Emulator.DOWN);
                }
            }
            game.waitScreen(15);
            game.release(Emulator.FIRE);
            assertTrue(table(game, "bonusCollected")[0] > straight);
        }
    }

    @Test
    public void aChampionshipPutsItsTotalIntoTheHighScoreTable() throws Exception {
        try (Emulator game = new Emulator()) {
            game.choose(1, 7);
            game.choose(0, 6);
            game.typeName("234");
            for (int event = 0; event < 3; event++) {
                game.waitScreen(9);
                game.race();
                assertEquals(event, game.get("GameScreen", "currentEvent"));
                game.tap(Emulator.RIGHT_SOFT);
            }
            game.waitScreen(16);
            game.tap(Emulator.RIGHT_SOFT);
            game.waitScreen(17);
            int total = game.menuInt("totalFinalTime");
            int expected = 0;
            for (int event = 0; event < 3; event++) {
                // Each collected item takes 100 hundredths, one second, off its race's time, never
                // below zero: 1234 with 3 items counts 934.
                expected += Math.max(0, table(game, "raceTimes")[event] - 100 * table(game, "bonusCollected")[event]);
            }
            assertEquals(expected, total);
            game.tap(Emulator.RIGHT_SOFT);
            game.waitScreen(14);
            // selectedRow is the row the new entry took; the record holds three settings bytes,
            // the name, then a name and time per high-score row, so the rows above it are read
            // past first.
            int row = game.menuInt("selectedRow");
            assertEquals("ADG", ((String[]) game.get("GameScreen", "highScoreNames"))[row]);
            assertEquals(total, table(game, "highScoreTimes")[row]);
            DataInputStream record = game.settings();
            record.skipBytes(3);
            assertEquals("ADG", record.readUTF());
            for (int i = 0; i < row; i++) {
                record.readUTF();
                record.readInt();
            }
            assertEquals("ADG", record.readUTF());
            assertEquals(total, record.readInt());
        }
    }

    @Test
    public void theName1CHEAT1RacesFaster() throws Exception {
        try (Emulator game = new Emulator()) {
            practice(game, 0);
            int plain = table(game, "raceTimes")[0];
            game.choose(2, 5);
            game.choose(3, 6);
            // Multi-tap types 1CHEAT1, which doubles the top speed: 1200 px with 0.5 s of speeding
            // up to 120 px/s takes at least about 10.25 s, at 240 px/s about 5.5 s.
            game.typeName("12224433281");
            game.waitScreen(5);
            assertEquals("1CHEAT1", game.get("GameScreen", "playerName"));
            game.back(0);
            practice(game, 0);
            assertTrue(table(game, "raceTimes")[0] < plain);
        }
    }
}
