import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the canvas once, shows it and runs its loop on a thread.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
