/*
 * Groups one MediaSource with an ordered, growable list of VideoFrame records, each carrying an
 * index, timestamp, path, caption, count, selection flag and optional thumbnail Bitmap. Callers
 * change the list returned by getFrames directly, while getFramesArray hands out a separate array
 * of the current order. Both item types extend BaseItem and so share a public rank field.
 */
package mobi.oblenex.ridat.video;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class FrameList {
    private MediaSource source;
    /**
     * Starts empty rather than null, so getFrames and getFramesArray work before any frame is
     * added.
     */
    private List<VideoFrame> frames;


    public FrameList () {
        frames = new ArrayList<VideoFrame>();
    }

    public MediaSource getSource() {
        return source;
    }

    /**
     * Because the array is sized to the list, toArray fills and returns it; a later add or remove
     * on the list does not change an array already returned.
     */
    public VideoFrame[] getFramesArray() {
        VideoFrame[] vFrames = new VideoFrame[frames.size()];
        vFrames = frames.toArray(vFrames);
        return vFrames;
    }

    /**
     * Returns the live list, not a copy, so frames added or removed through it are what
     * getFramesArray sees next.
     */
    public List<VideoFrame> getFrames() {
        return frames;
    }

    public void setSource(MediaSource source) {
        this.source = source;
    }

    public static class VideoFrame extends BaseItem {
        private int index;
        private long timestamp;
        private String path;
        private boolean selected = false;
        private Bitmap thumbnail;
        /**
         * weight and label have no accessors and are read and written directly; the constructor
         * leaves them at 0 and null.
         */
        public float weight;
        public String label;
        private String caption;
        private int count;

        public VideoFrame(int index, long timestamp, String path, Bitmap thumbnail, String caption, int count){
            this.index = index;
            this.timestamp = timestamp;
            this.path = path;
            this.thumbnail = thumbnail;
            this.caption = caption;
            this.count = count;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }

        public int getCount() {
            return count;
        }

        public String getPath() {
            return path;
        }

        public String getCaption() {
            return caption;
        }

        public Bitmap getThumbnail() {
            return thumbnail;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public int getIndex(){
            return index;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public void setIndex(int i){
            this.index = i;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setThumbnail(Bitmap thumbnail) {
            this.thumbnail = thumbnail;
        }

    }

    public static class MediaSource extends BaseItem {
        private String path;

        public MediaSource(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }
    }

    public static abstract class BaseItem {
        /**
         * No code here assigns it, so it stays 0 until a caller sets it.
         */
        public int rank;
    }
}
