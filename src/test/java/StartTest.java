import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnTheMainMenuWithItsTexts() throws Exception {
        try (Emulator game = new Emulator()) {
            assertEquals(61, ((String[]) game.get("GameScreen", "texts")).length);
            String[] items = (String[]) Emulator.get(game.menu(), "ITEMS_MAIN");
            assertEquals(game.text(4), items[4]);
            assertEquals(5, game.menuInt("itemCount"));
            assertEquals(176, game.get("GameScreen", "screenWidth"));
        }
    }
}
