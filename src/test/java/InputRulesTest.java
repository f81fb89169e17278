/*
 * Tests two static helpers without a running level: the rectangle overlap check on {x, y, width,
 * height} arrays, and the key-code-to-action mapping, which reads the static
 * GameCanvas.currentState, so each group of assertions sets that state first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InputRulesTest {
    @Test
    public void rectanglesWhoseEdgesOnlyTouchDoNotCollide() {
        // Boxes meeting at x = 10 share only an edge and give 0; moving the second to (9, 9)
        // overlaps by one pixel and gives 1; a null box gives 0.
        assertEquals(0, GraphicsUtil.collides(new int[] {0, 0, 10, 10}, new int[] {10, 0, 10, 10}));
        assertEquals(1, GraphicsUtil.collides(new int[] {0, 0, 10, 10}, new int[] {9, 9, 10, 10}));
        assertEquals(0, GraphicsUtil.collides(new int[] {0, 0, 10, 10}, new int[] {5, 10, 10, 10}));
        assertEquals(0, GraphicsUtil.collides(null, new int[] {0, 0, 10, 10}));
    }

    @Test
    public void keyCodesMapToActionsByState() {
        GameCanvas.currentState = -4;
        assertEquals(10, KeyUtil.toGameAction(-6));
        assertEquals(3, KeyUtil.toGameAction(-7));
        assertEquals(10, KeyUtil.toGameAction(-5));
        assertEquals(4, KeyUtil.toGameAction(52));
        assertEquals(8, KeyUtil.toGameAction(-2));
        assertEquals(42, KeyUtil.toGameAction(42));
        // In state -5 FIRE gives 5, not the 10 it gives in state -4.
        GameCanvas.currentState = -5;
        assertEquals(5, KeyUtil.toGameAction(-5));
        GameCanvas.currentState = -9;
        assertEquals(50, KeyUtil.toGameAction(50));
        assertEquals(2, KeyUtil.toGameAction(-1));
    }
}
