/*
 * An immutable media record that can travel between components as a Parcelable; the duration is
 * kept as a string of digits, not as a number.
 */
package mobi.oblenex.ridat.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video on the device or a saved result: its name, path, length in ms (as digits) and size in
 * bytes.
 */
public class VideoModel implements Parcelable {
    private final String name;
    private final String path;
    private final String duration;
    private final long size;

    public VideoModel(String name, String path, String duration, long size) {
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them (name, path, duration,
     * size); changing one side alone corrupts every later field.
     */
    protected VideoModel(Parcel in) {
        name = in.readString();
        path = in.readString();
        duration = in.readString();
        size = in.readLong();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(duration);
        dest.writeLong(size);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The framework uses CREATOR to rebuild instances and arrays from a parcel, so it must stay
     * public static and keep this name.
     */
    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };
}
