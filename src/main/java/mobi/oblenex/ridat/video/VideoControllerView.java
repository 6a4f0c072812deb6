/*
 * Holds the seek callback interface and an empty controller listener type; the class cannot be
 * instantiated.
 */
package mobi.oblenex.ridat.video;

public final class VideoControllerView {
    private VideoControllerView() {
    }

    /**
     * Seeking from the controller.
     */
    public interface Listener {
        void onSeekTo(long position);

        void onSeekFinished();
    }

    public interface VideoControllerListener {
    }
}
