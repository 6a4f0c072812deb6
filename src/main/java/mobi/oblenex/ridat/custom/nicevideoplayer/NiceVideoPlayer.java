/*
 * Holds only the listener interface through which player state changes are reported; the class
 * itself cannot be instantiated.
 */
package mobi.oblenex.ridat.custom.nicevideoplayer;

public final class NiceVideoPlayer {
    private NiceVideoPlayer() {
    }

    /**
     * The player's state changes.
     */
    public interface PlayerListener {
        void onPlayerStarted();

        void onPlayerPaused();

        void onPlayerStopped();

        void onPlayerCompleted();

        void onPlayerReleased();

        void onPlayerError();
    }
}
