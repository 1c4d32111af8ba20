package app.model;

import java.util.List;

/**
 * One selectable entry of a MapFilter. Equal by id, as selections are kept in maps keyed by items
 * that each getItems call builds anew.
 */
public class FilterItem {
    private long id;
    private String name;
    private String description;
    private String icon;
    private String titleImage;
    private boolean checked;
    private List<FilterItem> children;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubtitle() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getTitleImage() {
        return titleImage;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Null when the item has no children.
     */
    public List<FilterItem> getChildren() {
        return children;
    }

    public void setChildren(List<FilterItem> children) {
        this.children = children;
    }

    @Override
    public boolean equals(Object o) {
        // Only id counts: two items with the same id but other names or checked states are equal.
        return o instanceof FilterItem && ((FilterItem) o).id == id;
    }

    @Override
    public int hashCode() {
        // Matches equals: the same id always gives the same hash.
        return Long.valueOf(id).hashCode();
    }
}
