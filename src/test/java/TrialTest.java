/*
 * Drives the game through a simulated phone to check that trials run out. The test plays once and
 * quits, then opens a dialog that stays up while a send goes unanswered, and opens a second dialog
 * that closes once the test marks the send answered. The counters it sets must survive a reboot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TrialTest {
    /**
     * Opens the in-game menu, confirms its fifth entry and waits until the game has closed. Each
     * play step relies on leaving through this path.
     */
    private static void quitTheRun() throws Exception {
        Phone.press(Phone.LEFT_SOFT); // the in-game menu
        Phone.menu(5);
        Phone.waitFor(() -> GameCanvas.currentState == -6 && Phone.canvas.transition == 6, 5);
        Phone.press(Phone.UP); // "yes"
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4 && !GameCanvas.inGame, 5);
    }

    @Test
    public void trialsRunOutIntoAnUnpaidSmsDialogUnlessTheSendIsAnswered() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        Phone.play(2); // a fresh record store allows this play
        assertEquals(1, canvas.retryCount);
        quitTheRun();

        Phone.menu(2);
        Phone.waitFor(() -> GameCanvas.currentState == -11, 10);
        assertEquals(1, canvas.dialogType);
        assertEquals(0, canvas.retryCount);
        // With no message connection the send never finishes, so half a second later the dialog
        // must still be up and neither flag set.
        Phone.press(Phone.LEFT_SOFT); // "yes": no sms connection here, so nothing is bought
        Thread.sleep(500);
        assertFalse(canvas.sending || GameCanvas.sendResponded);
        assertEquals(-11, GameCanvas.currentState);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT); // "no"
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);
        assertEquals(0, canvas.retryCount);

        Phone.play(3);
        quitTheRun();
        Phone.menu(3);
        Phone.waitFor(() -> GameCanvas.currentState == -11 && canvas.dialogType == 2, 10);
        // Setting the flag before the press lets the dialog close as though the message had gone
        // out.
        GameCanvas.sendResponded = true; // the test answers the send itself
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 15);
        assertEquals(-100, canvas.reviveCount);

        // The restarted canvas must report the same counters, showing they outlast the reboot.
        GameCanvas again = Phone.reboot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10);
        assertEquals(0, again.retryCount);
        assertEquals(-100, again.reviveCount);
    }
}
