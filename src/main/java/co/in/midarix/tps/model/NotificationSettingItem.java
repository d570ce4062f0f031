/*
 * One notification preference, a name with an on/off choice, plus id and slug.
 */
package co.in.midarix.tps.model;

public class NotificationSettingItem {
    private boolean wants_notification = false;
    private String name;
    private String _id;
    private String slug;

    /**
     * Sets only name and choice; id and slug stay null.
     */
    public NotificationSettingItem(String name, boolean wants) {
        this.name = name;
        this.wants_notification = wants;
    }

    public String getId() {
        return _id;
    }

    public boolean isChecked() {
        return wants_notification;
    }

    /**
     * Changes only this object; nothing else is notified of the new value.
     */
    public void setChecked(boolean checked) {
        this.wants_notification = checked;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }
}
