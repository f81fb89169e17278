import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BootTest {
    @Test
    public void mainReachesSoundPromptThenTitle() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 30);
        SoundPlayer shown = GameCanvas.sound; // made when the canvas was shown
        // The second call is deliberate. The player made at boot must be released before it is
        // replaced.
        Phone.canvas.initRecordsAndSound();
        assertNull(shown.players); // released, not left open beside the new one
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == 0, 10);
        assertEquals(0, GameCanvas.currentState);
    }
}
