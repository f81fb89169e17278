import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeTest {
    /** Makes unit i of the running level the given type, the way spawnEnemies does, on the diver. */
    private static Sprite onDiver(GameScreen s, int i, short type) {
        Sprite hero = s.map.units[s.map.selected];
        s.map.configureUnit(s.map.units[i], type, hero.originX, hero.originY);
        s.map.units[i].originX = hero.originX; // depth mode picks its own x for path followers
        s.map.units[i].originY = hero.originY;
        return s.map.units[i];
    }

    /** Changes the level while it is held, as the in-game menu holds it. */
    private static void hold(Runnable change) throws Exception {
        // State -4 is the in-game menu, where the run holds. Changes made there all take effect
        // together when play (-5) resumes.
        GameCanvas.nextState = -4;
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);
        change.run();
        GameCanvas.nextState = -5;
    }

    /** The air runs out; the revive offer is declined, or left to run out, and the diver dies. */
    private static void dieAndReachRanking(GameScreen s, boolean decline) throws Exception {
        GameCanvas canvas = Phone.canvas;
        // Air 2 runs out almost at once, which brings up the revive offer (dialog 3).
        s.map.units[s.map.selected].slot = 2;
        Phone.waitFor(() -> GameCanvas.currentState == -11 && canvas.dialogType == 3, 10);
        // The offer counts down in tenths of a second, at most 100, which is ten seconds.
        assertTrue(canvas.messageTimer > 0 && canvas.messageTimer <= 100);
        if (decline) {
            Phone.press(Phone.RIGHT); // "no"
            Phone.press(Phone.LEFT_SOFT);
        } else {
            canvas.messageTimer = 3; // the last few tenths of the ten seconds
        }
        Phone.waitFor(() -> s.prevState == 42, 10); // the diver died, the title falls
        Phone.waitFor(() -> s.prevState == 43, 10);
        // 20000 beats a ranking entry, so the ranking (-9) opens in name entry at letter 0.
        s.score = 20000;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -9 && canvas.editIndex == 0, 10);
    }

    @Test
    public void depthModeScrollsSpawnsDrainsAndEndsInTheRanking() throws Exception {
        Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        GameScreen s = Phone.play(2);
        assertEquals(-1, s.mode);
        Sprite hero = s.map.units[s.map.selected];
        // In depth mode the score keeps pace with how far the camera has gone down.
        int depth = s.cameraY;
        int air = hero.slot;
        Phone.waitFor(() -> s.cameraY > depth + 20 && hero.slot < air, 10);
        assertTrue(s.score >= depth + 20);

        hold(() -> {
            // Air 500 with no cooldown lets the fish's hit land at once: 500 - 2 * 150 = 200.
            hero.slot = 500;
            s.hitCooldown = 0;
            onDiver(s, 1, s.map.ids[8]);
        });
        Phone.waitFor(() -> hero.slot <= 200, 5); // a fish takes air (-150, doubled)
        Sprite starfish = onDiver(s, 2, s.map.ids[7]);
        Phone.waitFor(() -> starfish.status == 9 || starfish.status == 0, 5); // a starfish explodes

        // spawnSprite gives the index of a new bubble. It is moved onto the diver to be collected.
        int bubble = s.spawnSprite();
        int before = hero.slot;
        s.map.units[bubble].originX = hero.originX;
        s.map.units[bubble].originY = hero.originY;
        Phone.waitFor(() -> hero.slot > before + 100, 5); // a bubble gives air back
        // A collected bubble is spent and its status drops to 0.
        assertEquals(0, s.map.units[bubble].status);

        Sprite whirlpool = onDiver(s, 3, s.map.ids[10]);
        // Fifteen pixels to the diver's right, so the pull shows as a rise in his x.
        whirlpool.originX = hero.originX + 15;
        int x = hero.originX;
        Phone.waitFor(() -> hero.originX > x, 5); // a whirlpool pulls

        // The kind in slot 9 depends on the level. Types 4 and 25 are jellyfish, anything else an
        // octopus.
        short kind = s.map.ids[9];
        hold(() -> {
            for (int i = 1; i < 4; i++) {
                s.map.units[i].status = 0; // out of the way of the last one
            }
            hero.slot = 1000;
            s.hitCooldown = 0;
            onDiver(s, 4, kind);
        });
        if (kind == 4 || kind == 25) {
            Phone.waitFor(() -> s.reverseTimer > 0, 5); // a jellyfish reverses the keys
        } else {
            Phone.waitFor(() -> s.stunTimer > 0, 5); // an octopus stuns
        }
        dieAndReachRanking(s, true);
    }

    @Test
    public void coinModeFollowsTheDiverTurnsPortalsIntoUnitsAndCountsCoins() throws Exception {
        Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        GameScreen s = Phone.play(3);
        assertEquals(-2, s.mode);
        Sprite hero = s.map.units[s.map.selected];
        // The keys are held down without release, so the diver keeps going until the camera
        // follows on both axes.
        Phone.canvas.keyPressed(Phone.DOWN);
        Phone.canvas.keyPressed(Phone.RIGHT);
        Phone.waitFor(() -> s.cameraY > 0 && s.cameraX > 32, 10);
        Phone.canvas.keyReleased(Phone.DOWN);
        Phone.canvas.keyReleased(Phone.RIGHT);
        Thread.sleep(1000);

        Sprite portal = s.map.units[1];
        // A type 36 unit with slot 9 turns into the level's ids[9] type.
        s.map.configureUnit(portal, (short) 36, 40, 40);
        portal.slot = 9;
        Phone.waitFor(() -> portal.type == s.map.ids[9], 5);

        int score = s.score;
        // Type 10 is a coin. It is worth 30 points and vanishes when taken.
        Sprite coin = onDiver(s, 2, (short) 10);
        Phone.waitFor(() -> s.score > score, 5);
        assertEquals(score + 30, s.score);
        assertEquals(0, coin.status);
        dieAndReachRanking(s, false);
        // Coin mode ranks in the second table, tab 1.
        assertEquals(1, Phone.canvas.tabIndex);
    }

    @Test
    public void aScoreAboveATableEntryTakesANameThatANewBootShows() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        dieAndReachRanking(Phone.play(2), true);
        // Transition 10 means the ranking screen has finished entering.
        Phone.waitFor(() -> canvas.transition == 10, 5);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // C
        Phone.press('2');
        Phone.press(Phone.RIGHT); // B, from the digit key
        Phone.press(Phone.LEFT); // deletes it
        Phone.press('9');
        // The letter picked with '9' is not in the name until the left soft key confirms it.
        assertEquals("C", canvas.names[0]);
        Phone.press(Phone.LEFT_SOFT); // W, and the save box
        assertEquals(1, canvas.dialogState);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4, 5);

        // The reboot keeps the record store, so the saved name and score show.
        GameCanvas again = Phone.reboot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10);
        assertEquals("CW", again.names[0]);
        assertEquals(20000, again.scores[0]);
    }
}
