/*
 * Drives the main menu on the headless phone: the title's rising bubbles, each menu entry's screen
 * and the way back, the stage page, help and about paging, the two ranking tabs, and what happens
 * when the canvas is hidden and shown again, both in the menu and during play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    /**
     * Waits for the screen state and for its transition to reach 10, the point at which these
     * tests send keys, then leaves with the right soft key and waits for the menu, state -4.
     */
    private static void backToMenu(int screen) throws Exception {
        Phone.waitFor(() -> GameCanvas.currentState == screen, 10);
        Phone.waitFor(() -> Phone.canvas.transition == 10, 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 10);
    }

    @Test
    public void titleBubblesRiseAndEveryEntryOpensItsScreen() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        int y = canvas.sprites[0].originY;
        Phone.waitFor(() -> canvas.sprites[0].originY != y, 5);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 10);

        Phone.menu(1); // the stage page, and back to the main page
        Phone.waitFor(() -> canvas.menuPage == 1 && canvas.transitionTimer == 0, 10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> canvas.menuPage == 0 && canvas.transitionTimer == 0, 10);

        // Entries 4 to 6 open states -9, 1 and -8, each left with the right soft key; entry 7
        // opens state 2, which is left with the left soft key instead.
        Phone.menu(4);
        backToMenu(-9);
        Phone.menu(5);
        backToMenu(1);
        Phone.menu(6);
        backToMenu(-8);
        Phone.menu(7);
        Phone.waitFor(() -> GameCanvas.currentState == 2 && canvas.transition == 10, 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 10);

        Phone.menu(2);
        Phone.waitFor(() -> GameCanvas.currentState == -5, 10);
        assertEquals(-1, GameCanvas.stage.mode);
    }

    @Test
    public void secondModeStartsFromTheMenu() throws Exception {
        Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        Phone.menu(3);
        Phone.waitFor(() -> GameCanvas.currentState == -5, 10);
        assertEquals(-2, GameCanvas.stage.mode);
    }

    @Test
    public void helpAndAboutPageRoundAndBack() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        for (int entry = 5; entry <= 6; entry++) {
            Phone.menu(entry);
            // The page count is read only once the entry's screen has replaced the menu and its
            // transition is at 10.
            Phone.waitFor(() -> canvas.transition == 10 && GameCanvas.currentState != -4, 10);
            int pages = canvas.textRenderer.getPageCount();
            // LEFT from page 0 wraps to the last page and RIGHT from there wraps back to 0; with a
            // single page both presses stay on 0.
            Phone.press(Phone.LEFT);
            assertEquals(pages - 1, canvas.pageIndex);
            Phone.press(Phone.RIGHT);
            assertEquals(0, canvas.pageIndex);
            if (pages > 1) {
                Phone.press(Phone.RIGHT);
                assertEquals(1, canvas.pageIndex);
            }
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor(() -> GameCanvas.currentState == -4, 10);
        }
    }

    @Test
    public void rankingShowsBothTables() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        Phone.menu(4);
        Phone.waitFor(() -> GameCanvas.currentState == -9 && canvas.transition == 10, 10);
        assertEquals(0, canvas.tabIndex);
        // RIGHT and LEFT switch between tab 0 and tab 1, one table each.
        Phone.press(Phone.RIGHT);
        assertEquals(1, canvas.tabIndex);
        Phone.press(Phone.LEFT);
        assertEquals(0, canvas.tabIndex);
    }

    @Test
    public void hiddenMenuShowsThePromptUntilTheLeftSoftKey() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 10);
        assertTrue(canvas.soundOn);
        canvas.hideNotify();
        Thread.sleep(1500); // long enough for the JVM to compile the idle game loop
        GameCanvas.sound = new SoundPlayer(0, 2); // the emulator plays no AMR: every slot stays empty
        canvas.showNotify();
        // After showNotify with sound on, the canvas raises pausedPrompt and frameCounter stops
        // advancing, so the game loop is held.
        assertTrue(canvas.pausedPrompt);
        int frame = GameCanvas.frameCounter;
        Thread.sleep(500);
        assertEquals(frame, GameCanvas.frameCounter);
        // UP leaves the prompt up; only the left soft key clears it, with sound still on, after
        // which menu keys and frameCounter move again.
        Phone.press(Phone.UP);
        assertTrue(canvas.pausedPrompt);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(!canvas.pausedPrompt && canvas.soundOn);
        int selection = canvas.selection;
        Phone.press(Phone.DOWN);
        assertNotEquals(selection, canvas.selection);
        assertNotEquals(frame, GameCanvas.frameCounter);

        GameScreen s = Phone.play(2); // hidden in play: the pause menu, then "continue" runs on
        // Hidden during play, the canvas comes back on the menu (-4), and entry 1 resumes the same
        // level, whose cameraY grows again.
        canvas.hideNotify();
        Thread.sleep(1500);
        canvas.showNotify();
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);
        int depth = s.cameraY;
        Phone.menu(1);
        Phone.waitFor(() -> GameCanvas.currentState == -5 && s.cameraY > depth, 5);
    }
}
