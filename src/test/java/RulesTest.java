/*
 * Calls GameScreen.applyDamage, moveTowards and configureUnit directly on one depth-mode level,
 * which loadLevel builds once by stepping updateState until state 41. The tests share that level
 * and its diver, so each one first sets the fields it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The damage and movement rules, on a depth-mode level loaded the way the game loads one. */
public class RulesTest {
    private static GameScreen level;
    private static int diver;

    @BeforeClass
    public static void loadLevel() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10);
        level = new GameScreen(Phone.canvas);
        level.mode = -1;
        level.enterState();
        for (int tick = 0; tick <= 20; tick++) {
            level.updateState();
        }
        assertEquals(41, level.state);
        diver = level.map.selected;
    }

    @Test
    public void applyDamageDoublesHitsHoldsOffDuringCooldownClampsAndUsesALife() {
        Sprite hero = level.map.units[diver];
        hero.slot = 500;
        level.hitCooldown = 0;
        // -50 costs 100 air, 500 to 400, and starts a 20-tick cooldown during which the next two
        // hits leave the air alone; +400 still heals, stopping at maxHp.
        level.applyDamage(diver, 3, -50);
        assertEquals(400, hero.slot);
        assertEquals(20, level.hitCooldown);
        assertFalse(level.unhurt);
        level.applyDamage(diver, 3, -50);
        level.applyDamage(diver, -1, -1);
        assertEquals(400, hero.slot);
        level.applyDamage(diver, 3, 400);
        assertEquals(hero.maxHp, hero.slot);

        level.hitCooldown = 0;
        // Kind -1 with -1 takes a single unit of air and starts no cooldown.
        level.applyDamage(diver, -1, -1);
        assertEquals(hero.maxHp - 1, hero.slot);
        assertEquals(0, level.hitCooldown);

        // 10 minus 100 would go below zero; with one life left, the life is used, air refills to
        // half of maxHp and the level moves to state 47.
        level.lives = 1;
        hero.slot = 10;
        level.applyDamage(diver, 3, -50);
        assertEquals(hero.maxHp / 2, hero.slot);
        assertEquals(0, level.lives);
        assertEquals(47, level.state);
    }

    @Test
    public void moveTowardsSplitsTheStepAndKeepsTheDiverInBounds() {
        Sprite hero = level.map.units[diver];
        level.cameraY = 0;
        hero.originX = 100;
        hero.originY = 100;
        // The step of 4 is split by the ratio of the distances, 30 to 10, giving 3 and 1; the call
        // returns false only when the diver ends on the target.
        assertTrue(level.moveTowards(diver, 130, 110, 4));
        assertEquals(103, hero.originX);
        assertEquals(101, hero.originY);
        assertFalse(level.moveTowards(diver, 103, 103, 5));
        assertEquals(103, hero.originY);
        assertFalse(level.moveTowards(diver, 103, 103, 5));

        // With the camera at 0, any step keeps the diver between x 20 and 220 and y 5 and 208 -
        // 12.
        for (int i = 0; i < 20; i++) {
            level.moveTowards(diver, 0, 103, 10);
        }
        assertEquals(20, hero.originX);
        level.moveTowards(diver, 400, 103, 500);
        assertEquals(220, hero.originX);
        assertTrue(level.moveTowards(diver, 220, -100, 500));
        assertEquals(5, hero.originY);
        level.moveTowards(diver, 220, 900, 500);
        assertEquals(208 - 12, hero.originY);
    }

    @Test
    public void aUnitGivenAnotherTypeStartsFromTheDefaults() {
        Sprite unit = level.map.units[level.map.spriteSet.ATotal];
        level.mode = -2; // where a jellyfish starts moving up (variant 1)
        level.map.configureUnit(unit, (short) 4, 100, 100);
        assertEquals(1, unit.variant);
        // Retyping to 10 resets variant to 0 even though mode is still -2 at that call.
        level.map.configureUnit(unit, (short) 10, 100, 100);
        level.mode = -1;
        assertEquals(0, unit.variant);
    }
}
