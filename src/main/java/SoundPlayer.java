import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Loads the numbered sound resources ("/0.ext", "/1.ext", ...) and plays them.
 */
public final class SoundPlayer {

    /**
     * Format of the play sound:amr
     *  
     */
    private final int formatAmr = 0;

    /**
     * Format of the play sound:mid
     *  
     */
    private final int formatMid = 1;

    /**
     * Format of the play sound:wav
     *  
     */
    private final int formatWav = 2;

    /**
     * Mime type of the sound
     */
    private String mimeSubtype;

    /**
     * File extension type
     */
    private String fileExtension;

    /**
     * Volume controls of the players
     */
    private VolumeControl[] volumeControls;

    /**
     * Input stream to create the manager players
     */
    private InputStream stream;

    /**
     * Player array
     */
    Player[] players;

    /**
     * Size of the array
     */
    private int playerCount;

    /**
     * Current selected item
     */
    int currentIndex;

    /**
     * Loads resources "/0.ext" to "/(p_count-1).ext", with the extension taken from the format
     * code. An exception stops the loop and is swallowed, so that slot and every later one in
     * players and volumeControls stays null.
     */
    public SoundPlayer(int p_formatType, int p_count) {
        try {
            playerCount = p_count;
            // Must run before the loop, because the loop uses fileExtension and mimeSubtype to
            // build the names.
            setMimeType(p_formatType);
            currentIndex = 0;
            players = new Player[p_count];
            volumeControls = new VolumeControl[p_count];
            for (int i = 0; i < p_count; i++) {
                stream = this.getClass().getResourceAsStream(
                    "/" + i + "." + fileExtension);
                players[i] = Manager.createPlayer(stream, "audio/" + mimeSubtype);
                // Realizing now moves the load cost to construction and makes the VolumeControl
                // available.
                players[i].realize();
                volumeControls[i] = (VolumeControl)players[i]
                    .getControl("VolumeControl");
            }
            stream = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * An index outside the range only prints a message, and the current selection stays the same.
     */
    public void select(int p_position) {
        if (p_position >= 0 && p_position < players.length) {
            // Switching to another sound rewinds the current one; the same sound plays on.
            if (p_position != currentIndex && currentIndex >= 0 && currentIndex < players.length) {
                rewind();
            }
            currentIndex = p_position;
        } else {
            System.out.println("soundOpen Error!");
        }

    }

    /**
     * A loop count of 0 leaves the player's existing count alone. Starting a player that is
     * already STARTED is skipped, so repeated calls do not restart it.
     */
    public void play(int p_loopCount) {
        if (currentIndex < 0 || currentIndex >= players.length) {
            return;
        }
        if (players[currentIndex] == null
            || players[currentIndex].getState() == Player.STARTED) {
            return;
        }

        try {
            if (p_loopCount != 0) {
                players[currentIndex].setLoopCount(p_loopCount);
            }
            players[currentIndex].start();

 
        } catch (Exception e) {
        }

    }

    /**
     * Stops the current player without rewinding it.
     */
    public void stop() {
        try {
            if (players[currentIndex] == null) {
                return;
            }
            // The media time is kept, so the next play() resumes from here.
            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
            }
        } catch (Exception e) {
        }

    }

    public void rewind() {
        try {
            if (players[currentIndex] == null) {
                return;
            }
            // Only a player that is STARTED is rewound. A stopped player keeps its position.
            if (players[currentIndex].getState() == Player.STARTED) {
                players[currentIndex].stop();
                players[currentIndex].setMediaTime(0);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Sets the same level on every player. VolumeControl takes 0 to 100, so a p_level of 0 to 10
     * covers the full range, for example 7 gives 70.
     */
    public void setVolume(int p_level) {
        try {

            for (int i = 0; i < playerCount; i++) {
                if (volumeControls[i] != null) {
                    volumeControls[i].setLevel(p_level * 10);
                }

            }
        } catch (Exception e) {
        }

    }

    public void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }

        players = null;
        stream = null;
        System.gc();

    }

    public void seekTo(long p_position) {
        try {
            // The seek is skipped when the player is already at that time.
            if (p_position != players[currentIndex].getMediaTime()) {

                players[currentIndex].setMediaTime(p_position);
            }

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

    }

    private void setMimeType(int p_formatType) {
        // Case labels can be these fields because they are final with constant initializers.
        switch (p_formatType) {
            case formatAmr:
                fileExtension = "amr";
                mimeSubtype = "amr";
                break;
            case formatMid:
                fileExtension = "mid";
                mimeSubtype = "midi";
                break;
            case formatWav:
                fileExtension = "wav";
                mimeSubtype = "x-wav";
                break;
        }
    }
}
