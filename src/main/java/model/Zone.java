package model;

/**
 * A zone of the zone selector: its name, image and the app code it opens.
 */
public class Zone {
    private String name;
    /**
     * An Android resource id, not an image URL.
     */
    private int imageResId;
    private String code;

    public Zone(String name, int imageResId, String code) {
        this.name = name;
        this.imageResId = imageResId;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getCode() {
        return code;
    }
}
