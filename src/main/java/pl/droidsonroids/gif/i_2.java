package pl.droidsonroids.gif;

// Styleable attribute ids and the indexes into them
public final class i_2 {
    public static final int b = 0;
    public static final int c = 1;
    /**
     * Index b reads the first entry and c the second.
     */
    public static final int[] a = new int[] { 2130903288, 2130903425 };
}
