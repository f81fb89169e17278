import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the canvas once, shows it and runs its loop on a thread.
 */
public class Main extends MIDlet {
    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after each pause. The null check keeps a second canvas and a second
        // loop thread from starting.
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(this, display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
