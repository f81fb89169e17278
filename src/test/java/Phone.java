import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Boots Main in MicroEmulator's headless phone (memory RMS, system class loader, so the test sees
 * the game's static state) and presses keys through the canvas's own handlers. Each boot starts a
 * new Main on the same emulator; a reboot keeps the record store.
 */
final class Phone {
    /**
     * The soft keys and directions are negative codes. Digit keys are pressed as their characters,
     * such as '2'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static Common emulator;
    static GameCanvas canvas;

    interface Condition {
        boolean holds();
    }

    /** Boots on a fresh record store. */
    static GameCanvas boot() throws Exception {
        if (emulator != null) {
            // The stores are deleted only once the emulator exists, that is, after the first boot.
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        return reboot();
    }

    /** Boots again on the record store the last boot left. */
    static GameCanvas reboot() throws Exception {
        if (emulator == null) {
            // Headless keeps its emulator private. Reflection reaches it so that initParams and
            // initMIDlet can be called directly.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--usesystemclassloader", "Main")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
        } else if (canvas != null) {
            // The old loop is stopped and given time to end, so two loops never drive the shared
            // static state.
            canvas.stopRunning();
            Thread.sleep(300);
        }
        // GameCanvas.stage is static, so waiting for a different one tells the new boot from the
        // old.
        GameScreen old = GameCanvas.stage;
        emulator.initMIDlet(true);
        waitFor(() -> GameCanvas.stage != null && GameCanvas.stage != old, 10);
        canvas = GameCanvas.stage.game;
        waitFor(() -> GameCanvas.currentState == -2, 10);
        press(FIRE); // skips the logo
        return canvas;
    }

    /** Boots and confirms the sound prompt, so the title screen (state 0) shows. */
    static GameCanvas bootToTitle() throws Exception {
        boot();
        waitFor(() -> GameCanvas.currentState == -10, 30);
        press(LEFT_SOFT);
        waitFor(() -> GameCanvas.currentState == 0, 10);
        return canvas;
    }

    /** Picks entry 1..8 of the main menu (or of the stage page) once the menu is at rest. */
    static void menu(int entry) throws InterruptedException {
        // Outside a run, the menu's page slide must also have finished.
        waitFor(() -> GameCanvas.currentState == -4 && (GameCanvas.inGame || canvas.transitionTimer == 0), 10);
        while (canvas.selection != entry) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    /** Picks a menu entry that starts a level and waits for play (stage state 41). */
    static GameScreen play(int entry) throws InterruptedException {
        menu(entry);
        // Some levels show a mode notice (47) before play (41), so either may come first.
        waitFor(() -> GameCanvas.currentState == -5 && (GameCanvas.stage.prevState == 47 || GameCanvas.stage.prevState == 41), 20);
        if (GameCanvas.stage.prevState == 47) {
            press(RIGHT_SOFT); // closes the mode's notice
        }
        waitFor(() -> GameCanvas.stage.prevState == 41, 10);
        return GameCanvas.stage;
    }

    /**
     * This polls every 20 ms. On timeout the error carries the state, the stage state and the
     * diver's air.
     */
    static void waitFor(Condition condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                GameScreen s = GameCanvas.stage;
                Sprite hero = s.map == null || s.map.units == null ? null : s.map.units[s.map.selected];
                throw new AssertionError("timed out in state " + GameCanvas.currentState + ", stage state " + s.prevState
                        + (hero == null ? "" : ", diver status " + hero.status + " air " + hero.slot));
            }
            Thread.sleep(20);
        }
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // A 250 ms pause each way lets the game loop see both the press and the release.
        Thread.sleep(250);
        canvas.keyReleased(keyCode);
        Thread.sleep(250);
    }
}
