import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
    @Test
    public void quitEntryEndsTheMidletThroughDestroyApp() throws Exception {
        Phone.bootToTitle();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        assertTrue(game instanceof Main);
        Phone.press(Phone.FIRE);
        // Entry 8 is the quit entry.
        Phone.menu(8);
        // Main.destroyApp calls notifyDestroyed, on which the emulator drops the game for its
        // launcher.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 10);
        // The canvas loop ends together with the MIDlet.
        assertFalse(Phone.canvas.running);
    }
}
