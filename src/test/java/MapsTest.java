/*
 * Loads each of the twenty stage maps into one GameScreen on a phone held at the sound prompt,
 * steps each until play (state 41), and checks the diver, exactly one goal unit and that every
 * other unit is live. Printed output is captured, and any "not found" or "haven't load" line fails
 * the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MapsTest {
    @Test
    public void everyStageMapLoadsWithItsDiverGoalAndTargets() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10); // nothing else loads at this prompt
        GameScreen level = new GameScreen(Phone.canvas);
        // The goal's expected slot per stage: 0 for most, and 2 to 6 on every fourth stage
        // starting at stage 3.
        int[] kinds = {0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0, 4, 0, 0, 0, 5, 0, 0, 0, 6};
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            for (int stage = 0; stage < 20; stage++) {
                level.mode = stage;
                level.resetState();
                level.enterState();
                for (int tick = 0; tick <= 20; tick++) {
                    level.updateState();
                }
                assertEquals(41, level.state);
                Sprite diver = level.map.units[level.map.selected];
                assertEquals(0, diver.type);
                assertEquals(1, diver.status);
                assertTrue(diver.maxHp > 0);
                int goals = 0;
                for (int i = 0; i < level.map.unitIndex; i++) {
                    if (level.map.units[i].category == 9) {
                        goals++;
                        assertEquals(kinds[stage], level.map.units[i].slot);
                        // mapHeight * 16 - 208 is the camera position the story tests use for the
                        // stage end, so each goal must lie below that line.
                        assertTrue(level.map.units[i].originY > level.map.mapHeight * 16 - 208);
                    } else {
                        assertEquals(1, level.map.units[i].status);
                    }
                }
                assertEquals(1, goals);
                assertTrue(level.killThresholdA > 0);
            }
        } finally {
            System.setOut(out);
        }
        assertFalse(log.toString(), log.toString().contains("not found"));
        assertFalse(log.toString(), log.toString().contains("haven't load"));
    }
}
