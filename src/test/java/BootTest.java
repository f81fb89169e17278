import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {
    @Test
    public void mainReachesSoundPromptThenTitle() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 30);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == 0, 10);
        assertEquals(0, GameCanvas.currentState);
    }
}
