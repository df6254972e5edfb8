import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;


/**
 * One looping MIDI tune from a resource. A player that cannot be made leaves the game silent, and
 * then play, pause and close do nothing.
 */
public final class MusicPlayer {

    private Player player;

    public MusicPlayer(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
        }
    }

    // stops where it is, so the next play goes on from there
    public void pause() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }

    public void close() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
