/*
 * Changes the volume on the settings screen (state 2), sets progress, counters and ranking entries
 * by hand, saves by leaving with the left soft key, and reboots on the same record store to see
 * each value read back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest {
    @Test
    public void volumeStepsAndSavedProgressSurviveANewBoot() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        assertEquals(6, canvas.volume);
        Phone.press(Phone.FIRE);
        Phone.menu(7);
        Phone.waitFor(() -> GameCanvas.currentState == 2 && canvas.transition == 10, 10);
        // Volume starts at 6 and moves by 2 per press within 0 to 10: three RIGHT presses stop at
        // 10, six LEFT presses stop at 0, two RIGHT presses give 4.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(10, canvas.volume);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, canvas.volume);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals(4, canvas.volume);
        canvas.maxStage = 5;
        canvas.progress = 7;
        canvas.retryCount = 1;
        canvas.reviveCount = -100;
        canvas.names[0] = "ABC";
        canvas.scoresHard[4] = 4321;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 10);

        GameCanvas again = Phone.reboot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10);
        assertEquals(4, again.volume);
        assertEquals(5, again.maxStage);
        assertEquals(7, again.progress);
        assertEquals(1, again.retryCount);
        assertEquals(-100, again.reviveCount);
        assertEquals("ABC", again.names[0]);
        assertEquals(4321, again.scoresHard[4]);
    }
}
