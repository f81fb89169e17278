/*
 * Opens the in-game menu during a depth-mode level and checks that play holds while the menu is
 * open, that entries 2 to 4 open screens and return without leaving the game, and that entry 5
 * quits only once its yes/no dialog is answered with "yes".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
    @Test
    public void theInGameMenuResumesOpensItsScreensAndQuitsOnlyOnYes() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        GameScreen s = Phone.play(2);
        Sprite hero = s.map.units[s.map.selected];
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);
        int depth = s.cameraY;
        Thread.sleep(500);
        assertEquals(depth, s.cameraY); // the run holds while the menu is open

        // Pairs of menu entry and the state it opens; state 2 is left with the left soft key, the
        // others with the right soft key.
        int[][] screens = {{2, 1}, {3, -8}, {4, 2}};
        for (int[] screen : screens) {
            Phone.menu(screen[0]);
            Phone.waitFor(() -> GameCanvas.currentState == screen[1] && canvas.transition == 10, 5);
            Phone.press(screen[1] == 2 ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
            Phone.waitFor(() -> GameCanvas.currentState == -4, 5);
            assertTrue(GameCanvas.inGame);
        }

        Phone.menu(5);
        Phone.waitFor(() -> GameCanvas.currentState == -6 && canvas.transition == 6, 5);
        Phone.press(Phone.LEFT_SOFT); // "no" is focused first
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);

        Phone.menu(1); // continue
        Phone.waitFor(() -> GameCanvas.currentState == -5 && s.cameraY > depth, 5);
        assertSame(hero, s.map.units[s.map.selected]);

        Phone.press(Phone.LEFT_SOFT);
        Phone.menu(5);
        Phone.waitFor(() -> GameCanvas.currentState == -6 && canvas.transition == 6, 5);
        // DOWN moves the focus from "no" to "yes", so this time the game ends and the menu returns
        // to page 0.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4 && !GameCanvas.inGame, 5);
        assertEquals(0, canvas.menuPage);
    }
}
