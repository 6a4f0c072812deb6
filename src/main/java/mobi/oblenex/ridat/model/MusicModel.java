package mobi.oblenex.ridat.model;

/**
 * A song on the device: its name, path and length in ms.
 */
public class MusicModel {
    private final String name;
    private final String path;
    private final long duration;

    public MusicModel(String name, String path, long duration) {
        this.name = name;
        this.path = path;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }
}
