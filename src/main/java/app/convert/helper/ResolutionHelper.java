package app.convert.helper;

/**
 * The sizes a video can be re-encoded at.
 */
public final class ResolutionHelper {
    private static final int[] STANDARD_SIZES = {1080, 720, 480, 360, 240, 144};
    private static final int[][] SIZES_3GP = {{704, 576}, {352, 288}, {176, 144}, {128, 96}};

    private ResolutionHelper() {
    }

    /**
     * Space-separated "WxH" sizes: the source's own first, then the smaller standard sizes that
     * keep its aspect ratio (the short side set to the standard size), in even numbers. 3GP
     * sources get the smaller 3GP frame sizes instead.
     */
    public static String getSupportedResolutions(int height, int width, boolean is3gp) {
        StringBuilder result = new StringBuilder(width + "x" + height);
        if (is3gp) {
            for (int[] size : SIZES_3GP) {
                if (size[0] < width && size[1] < height) {
                    result.append(' ').append(size[0]).append('x').append(size[1]);
                }
            }
            return result.toString();
        }
        int shortSide = Math.min(width, height);
        for (int size : STANDARD_SIZES) {
            if (size >= shortSide) continue;
            int longSide = even(Math.max(width, height) * (double) size / shortSide);
            if (width >= height) {
                result.append(' ').append(longSide).append('x').append(size);
            } else {
                result.append(' ').append(size).append('x').append(longSide);
            }
        }
        return result.toString();
    }

    private static int even(double value) {
        return (int) Math.round(value / 2) * 2;
    }
}
