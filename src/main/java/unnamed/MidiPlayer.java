/*
 * Plays a MIDI resource through the Mobile Media API. loadMidi creates, realizes and prefetches a
 * Player and registers this object as its listener, and playerUpdate calls play again at end of
 * media while looping is set.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

    private Player player = null;
    private boolean looping = false;

    /**
     * On failure the partly built player is closed and nulled, so play and stop then do nothing.
     */
    public final boolean loadMidi(String path) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            player.prefetch();
            player.addPlayerListener(this);
            return true;
        } catch (Exception e) {
            closePlayer();
            return false;
        }
    }

    public final void play(boolean loop) {
        looping = loop;
        try {
            if (player != null) {
                player.stop();
                player.start();
            }
        } catch (Exception ignored) {
            // A player that fails is closed and dropped for good.
            closePlayer();
        }
    }

    public final void stop() {
        try {
            if (player != null)
                player.stop();
        } catch (Exception ignored) {
            closePlayer();
        }
    }

    /**
     * Afterwards loadMidi must be called again before anything plays.
     */
    public final void release() {
        stop();
        closePlayer();
        System.gc();
    }

    private void closePlayer() {
        if (player != null)
            player.close();
        player = null;
    }

    public final void playerUpdate(Player source, String event, Object data) {
        if (event.equals(END_OF_MEDIA) && looping)
            play(true);
    }
}
