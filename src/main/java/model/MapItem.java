/*
 * Holds one place in plain fields: a database id, coordinates, the app code it opens, three
 * display strings, an image reference and a resource id. The constructor sets them all and the
 * getters only read them.
 */
package model;

/**
 * A place shown on the apps map or in the resources list.
 */
public class MapItem {
    private long id;
    private double latitude;
    private double longitude;
    private String appCode;
    private String title;
    private String subtitle;
    private String description;
    /**
     * ItemParser passes the category's map icon URL here, or null when the item's category id has
     * no entry in its icon map.
     */
    private String image;
    /**
     * ItemParser passes 0 for every map item.
     */
    private long resourceId;

    /**
     * No checks: nulls are stored as given, and MapItemAdapter shows a null text field as empty.
     */
    public MapItem(long id, double latitude, double longitude, String appCode, String title, String subtitle, String description, String image, long resourceId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.appCode = appCode;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.image = image;
        this.resourceId = resourceId;
    }

    public long getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public long getResourceId() {
        return resourceId;
    }
}
