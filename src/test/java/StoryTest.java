/*
 * Plays the story path on the headless phone: from the stage page into the opening story, onto the
 * stage map, through a stage to its goal and settlement, across a chapter end and the last stage,
 * and out through a game over. The helpers set maxStage, progress and currentStage directly to
 * start any stage, and reachGoal puts the camera and diver on the goal unit. Two tests reboot to
 * check what was saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
    /** From a fresh boot: stage page, start from the story, skip it, and wait on the stage map. */
    private static GameCanvas toMap() throws Exception {
        GameCanvas canvas = Phone.bootToTitle();
        Phone.press(Phone.FIRE);
        Phone.menu(1);
        Phone.waitFor(() -> canvas.menuPage == 1 && canvas.transitionTimer == 0, 10);
        assertEquals(2, canvas.selection); // nothing to continue yet
        Phone.press(Phone.LEFT_SOFT);
        // stageKind tells which story is shown: 1 for the opening story here, 2 after a chapter
        // end and 6 after the last stage.
        Phone.waitFor(() -> GameCanvas.currentState == 4 && canvas.transition == 0, 10);
        assertEquals(1, canvas.stageKind);
        short countdown = canvas.countdown;
        Phone.waitFor(() -> canvas.countdown < countdown, 5); // the story scrolls
        Phone.press(Phone.LEFT_SOFT); // and is skipped
        // The map takes keys once mapStep reaches 25, so the tests wait for that after each
        // arrival on the map.
        Phone.waitFor(() -> GameCanvas.currentState == 3 && canvas.mapStep == 25, 15);
        assertEquals(0, canvas.currentStage);
        return canvas;
    }

    /** Starts the stage picked on the map and waits for play (state 41; 40 lasts one frame). */
    private static GameScreen enterStage() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -5 && GameCanvas.stage.prevState == 41, 15);
        return GameCanvas.stage;
    }

    private static GameScreen startStage(GameCanvas canvas, int stage) throws Exception {
        // With maxStage and progress at 19, any stage up to 19 can be picked and entered without
        // the dialog that a stage above progress raises.
        canvas.maxStage = 19;
        canvas.progress = 19;
        canvas.currentStage = (byte) stage;
        return enterStage();
    }

    /**
     * Returns the first unit of category 9; every stage map has exactly one such goal unit.
     */
    private static Sprite goal(GameScreen s) {
        for (int i = 0; i < s.map.unitIndex; i++) {
            if (s.map.units[i].category == 9) {
                return s.map.units[i];
            }
        }
        throw new AssertionError("no goal");
    }

    /** Scrolls to the stage end and puts the diver on the goal, which starts settlement. */
    private static void reachGoal(GameScreen s) throws Exception {
        Sprite goal = goal(s);
        Sprite hero = s.map.units[s.map.selected];
        // The camera jumps to the stage end, then the diver is put on the goal every 200 ms,
        // closing any hint (stage state 47), until settlement (state 46) starts or twenty tries
        // pass.
        s.cameraY = s.map.mapHeight * 16 - 208;
        for (int i = 0; i < 20 && s.prevState != 46; i++) {
            if (s.prevState == 47) {
                Phone.press(Phone.RIGHT_SOFT); // hints passed on the way
            }
            hero.originX = goal.originX;
            hero.originY = goal.originY;
            Thread.sleep(200);
        }
        assertEquals(46, s.prevState);
    }

    @Test
    public void theStageMapMovesWithinReachAndSellsLockedStagesUnpaid() throws Exception {
        GameCanvas canvas = toMap();
        Phone.press(Phone.LEFT);
        Phone.press(Phone.RIGHT);
        assertEquals(0, canvas.currentStage); // maxStage 0 bounds it
        canvas.maxStage = 3;
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(3, canvas.currentStage);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT); // stage 2 lies above progress 1
        Phone.waitFor(() -> GameCanvas.currentState == -11 && canvas.dialogType == 0, 5);
        Phone.press(Phone.LEFT_SOFT); // "yes", unpaid here
        // Without a send reply the dialog stays in state -11 and progress keeps its value.
        Thread.sleep(500);
        assertEquals(-11, GameCanvas.currentState);
        assertEquals(1, canvas.progress);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT); // "no"
        Phone.waitFor(() -> GameCanvas.currentState == 3, 5);

        // '*' opens the same dialog; with sendResponded set, "yes" raises progress to 2 and
        // selects stage 2, whose level then starts with mode 2, the stage number.
        Phone.press('*');
        Phone.waitFor(() -> GameCanvas.currentState == -11 && canvas.dialogType == 0, 5);
        GameCanvas.sendResponded = true; // the test answers the send itself
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == 3, 15);
        assertEquals(2, canvas.progress);
        assertEquals(2, canvas.currentStage);
        Phone.waitFor(() -> canvas.mapStep == 25, 5);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -5 && GameCanvas.stage.mode == 2, 5);
    }

    @Test
    public void aStagePlaysToItsGoalAndSettles() throws Exception {
        GameCanvas canvas = toMap();
        GameScreen s = enterStage();
        // Stage 0 asks for three coins; the loop below moves each type-10 unit onto the diver
        // until it is gone, bringing killCountA to 3.
        assertEquals(3, s.killThresholdA);
        Sprite hero = s.map.units[s.map.selected];
        Phone.waitFor(() -> s.prevState == 47, 10); // the first hint
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> s.prevState == 41, 5);

        // Air drains on its own; a bubble from spawnSprite put on the diver lifts it from 500 past
        // 600.
        int air = hero.slot;
        Phone.waitFor(() -> hero.slot < air, 5);
        hero.slot = 500;
        int bubble = s.spawnSprite();
        s.map.units[bubble].originX = hero.originX;
        s.map.units[bubble].originY = hero.originY;
        Phone.waitFor(() -> hero.slot > 600, 5);

        for (int i = 0; i < s.map.unitIndex; i++) {
            Sprite coin = s.map.units[i];
            if (coin.type == 10) {
                coin.originX = hero.originX;
                coin.originY = hero.originY;
                Phone.waitFor(() -> coin.status == 0, 5);
            }
        }
        assertEquals(3, s.killCountA);

        // Once the camera passes waterPointY[0], the water rises until waterHeight equals
        // waterTarget.
        s.cameraY = s.waterPointY[0] + 1; // past the water mark
        Phone.waitFor(() -> s.waterHeight > 0 && s.waterHeight == s.waterTarget, 5);

        // Score 1900 with unhurt cleared lets the settled score be checked as exactly 1900 plus
        // bonusScores[0] while the transition reaches 50.
        s.score = 1900;
        hero.slot = 1000;
        s.unhurt = false;
        reachGoal(s);
        Phone.waitFor(() -> s.score == 1900 + GameConstants.bonusScores[0] && canvas.transition == 50, 15);
        assertEquals(1, s.lives); // the chapter's score threshold gives a life
        // After settlement the map returns with stage 1 selected and maxStage raised to 1, and the
        // reboot shows maxStage was saved.
        Phone.waitFor(() -> GameCanvas.currentState == 3, 10);
        assertEquals(1, canvas.currentStage);
        assertEquals(1, canvas.maxStage);

        GameCanvas again = Phone.reboot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10);
        assertEquals(1, again.maxStage);
    }

    @Test
    public void aCurrentPushesAndAChapterEndTellsItsStory() throws Exception {
        GameCanvas canvas = toMap();
        GameScreen s = startStage(canvas, 3);
        // Stage 3 has one current; with the camera 100 pixels above flowY[0] and the diver 10
        // below it, the current moves the diver sideways.
        assertEquals(1, s.flowCount);
        Sprite hero = s.map.units[s.map.selected];
        s.cameraY = s.flowY[0] - 100;
        hero.originY = s.flowY[0] + 10;
        hero.slot = 1000;
        int x = hero.originX;
        Phone.waitFor(() -> hero.originX != x, 5);

        reachGoal(s);
        Phone.waitFor(() -> GameCanvas.currentState == 4, 15); // keys skip the settlement's wait
        assertEquals(2, canvas.stageKind);
        // The test waits for countdown to reach -4997 with transition 0 before paging; each left
        // soft key turns a page until the story leaves state 4 and the map returns on stage 4.
        Phone.waitFor(() -> canvas.countdown == -4997 && canvas.transition == 0, 5);
        while (GameCanvas.currentState == 4 && canvas.transition == 0) {
            Phone.press(Phone.LEFT_SOFT); // pages
        }
        Phone.waitFor(() -> GameCanvas.currentState == 3, 5);
        assertEquals(4, canvas.currentStage);
    }

    @Test
    public void theLastStageEndsInTheLastStoryAndTheEndingImage() throws Exception {
        GameCanvas canvas = toMap();
        GameScreen s = startStage(canvas, 19);
        reachGoal(s);
        // Three left soft presses go through settlement into the last story (stageKind 6); one
        // more shows stage state 44, the ending image, and the last ends the game on main menu
        // page 0.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == 4 && canvas.transition == 0, 10);
        assertEquals(6, canvas.stageKind);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -5 && s.prevState == 44, 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == -4 && !GameCanvas.inGame, 5);
        assertEquals(0, canvas.menuPage);
    }

    @Test
    public void gameOverInAStageReturnsToTheMapWithNothingKept() throws Exception {
        GameCanvas canvas = toMap();
        GameScreen s = enterStage();
        // Air 2 runs out at once with no lives left, so the level passes through 42 and 43; the
        // left soft key returns to the map with score and lives at 0 and the game over.
        s.score = 300;
        s.map.units[s.map.selected].slot = 2;
        Phone.waitFor(() -> s.prevState == 42, 10);
        Phone.waitFor(() -> s.prevState == 43, 10);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentState == 3, 5);
        assertEquals(0, s.score);
        assertEquals(0, s.lives);
        assertFalse(GameCanvas.inGame);
        assertTrue(canvas.currentStage == 0);
    }
}
