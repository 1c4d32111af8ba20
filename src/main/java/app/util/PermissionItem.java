/*
 * Holds one permission request: the permission name, its request code, string resource ids for the
 * name, label and settings message, whether it is required, and a shown flag.
 */
package app.util;

public class PermissionItem {

    private int requestCode;
    private String permission;
    private int labelRes;
    private boolean required;
    private int nameRes;
    private int messageRes;
    /**
     * The only field with a setter. It starts false and is set by PermissionHelper once the
     * settings dialog for this item has been answered.
     */
    private boolean shown;

    /**
     * The request code is used to match permission results to this item.
     */
    public PermissionItem(int requestCode, String permission, int nameRes, int labelRes, int messageRes, boolean required) {

        this.permission = permission;
        this.labelRes = labelRes;
        this.required = required;
        this.nameRes = nameRes;
        this.requestCode = requestCode;
        this.messageRes = messageRes;
        shown = false;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public String getPermission() {
        return permission;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getNameRes() {
        return nameRes;
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isRequired() {
        return required;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }


} // class
