/*
 * Holds one callback interface that reports the playback position.
 */
package mobi.oblenex.ridat.custom.nicevideoplayer;

public final class PlayerEvents {
    private PlayerEvents() {
    }

    public interface Listener {
        void onPositionChanged(long position);
    }
}
