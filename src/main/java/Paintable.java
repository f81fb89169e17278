/*
 * Declares the reset, per-tick, release, paint and input calls an implementer must provide.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable {
    void reset();

    void tick();

    void release();

    void paint(Graphics g);

    void onKey(int keyCode);

    void onAction(int action);
}
