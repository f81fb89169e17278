/*
 * Tests the two asset loaders on a phone held at the sound prompt: RspImageLoader for packed
 * images, and AnimationLoader for .anj files. AnimationLoader's log lines on System.out are
 * captured to see which files were read, reused, refused or skipped. One test loads the game's
 * classes in a separate class loader so that a temporary hero.anj is found ahead of the bundled
 * one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class LoaderTest {
    @BeforeClass
    public static void phone() throws Exception {
        Phone.boot();
        Phone.waitFor(() -> GameCanvas.currentState == -10, 10); // nothing loads at this prompt
    }

    /**
     * Lets captured actions throw checked exceptions, which Runnable does not allow.
     */
    private interface Action {
        void run() throws Exception;
    }

    /**
     * Runs the action with System.out swapped for an in-memory stream and returns what it printed;
     * the finally block restores the real stream even when the action or an assertion inside it
     * throws, so later tests still print normally.
     */
    private static String printed(Action action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void rspLoadsAPackedImageAndGivesNullForAMissingFileOrAnOldPacker() throws Exception {
        // The packed "word" image reads as 120 by 224; a name with no file gives null, and a file
        // from an older packer gives null after logging a version error.
        Image word = new RspImageLoader().loadImage("word");
        assertEquals(120, word.getWidth());
        assertEquals(224, word.getHeight());
        assertNull(new RspImageLoader().loadImage("nothing"));
        String log = printed(() -> assertNull(new RspImageLoader().loadImage("oldpacker.png")));
        assertTrue(log.contains("RSPacker version error"));
    }

    @Test
    public void anjOfAnotherVersionIsRefused() throws Exception {
        Path dir = Files.createTempDirectory("anj");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir.resolve("hero.anj").toFile()))) {
            // The file holds only a version number one above FORMAT_VERSION, so the loader must
            // refuse it at the header and never report it as used.
            out.writeInt(AnimationLoader.FORMAT_VERSION + 1);
        }
        // The game's own classes, loaded apart so that this hero.anj stands before the real one.
        URLClassLoader apart = new URLClassLoader(new URL[] {dir.toUri().toURL(),
                AnimationLoader.class.getProtectionDomain().getCodeSource().getLocation(),
                MIDletBridge.class.getProtectionDomain().getCodeSource().getLocation()}, null);
        Class<?> loaderClass = apart.loadClass("AnimationLoader");
        // Reflection is needed because this AnimationLoader class is not the one the test is
        // compiled against; its first public constructor is called with null, as new
        // AnimationLoader(null) is elsewhere.
        Object loader = loaderClass.getConstructors()[0].newInstance((Object) null);
        String log = printed(() -> loaderClass.getMethod("load", int.class, short[].class).invoke(loader, 1, new short[] {0}));
        assertTrue(log.contains("Animate version error"));
        assertFalse(log.contains("hero.anj used"));
    }

    @Test
    public void aTypeBothStagesListIsReusedNotReadAgain() throws Exception {
        AnimationLoader loader = new AnimationLoader(null);
        // The first load reads both bubble files; the second list shares type 9 with the first, so
        // only the coin file for type 10 is read and the type-9 file is not opened again.
        String first = printed(() -> loader.load(2, new short[] {8, 9}));
        assertTrue(first.contains("paopao1.anj used") && first.contains("paopao2.anj used"));
        String second = printed(() -> loader.load(2, new short[] {9, 10}));
        assertTrue(second.contains("jinbi.anj used") && second.contains("jinbi used"));
        assertFalse(second.contains("paopao2.anj used") || second.contains("paopao2 used"));
        // After the second load both sprites find their frames through the loader: frame 1 of the
        // reused type 9 yields a rectangle, and type 10 sits at index 1 of the current list {9,
        // 10}.
        Sprite coin = new Sprite((short) 10, GameCanvas.stage);
        coin.attachTo(loader);
        Sprite bubble = new Sprite((short) 9, GameCanvas.stage);
        bubble.attachTo(loader);
        bubble.setFrame(1);
        assertNotNull(bubble.getFrameRect(50));
        assertEquals(1, loader.typeIndex((short) 10));

        loader.releaseArrays(); // a loader whose arrays were released loads afresh
        String third = printed(() -> loader.load(1, new short[] {8}));
        assertTrue(third.contains("paopao1.anj used") && third.contains("paopao1 used"));
    }

    @Test
    public void aMissingAnimationIsSkippedNowAndAtTheNextStage() throws Exception {
        short[] types = {999, 8}; // 999 is in no table, so its .anj is not there
        AnimationLoader loader = new AnimationLoader(null);
        GameScreen level = new GameScreen(Phone.canvas);
        AnimationLoader staged = new AnimationLoader(new StageController(level));
        String log = printed(() -> {
            for (int stage = 0; stage < 2; stage++) {
                loader.load(2, types);
                // Two passes stand for two stages; in each, loadStaged runs for level.loadTick 3
                // through 16, the way the level's loading ticks would drive it.
                for (level.loadTick = 3; level.loadTick <= 16; level.loadTick++) {
                    staged.loadStaged(2, types);
                }
            }
        });
        // The missing type only logs a line; type 8 still lands at index 1 in both loaders, so the
        // gap keeps its place and loading goes on.
        assertTrue(log.contains("null.anj not exist!"));
        assertEquals(1, loader.typeIndex((short) 8));
        assertEquals(1, staged.typeIndex((short) 8));
    }
}
