/*
 * One menu entry, either described by data fields such as slug, sequence and image names, or
 * created locally with a name and a drawable resource id. mIsInternalMenu tells the two apart, and
 * only the (name, resId) constructor sets it. Image fields are turned into thumbnail URLs with a
 * requested width.
 */
package co.in.midarix.tps.model;

import android.text.TextUtils;

import java.io.Serializable;

public class MenuItem implements Serializable {
    private String _id;
    private String name;
    private String slug;
    private String description;
    private int sequence;
    private boolean show_in_mobile_app_for_admin;
    private boolean is_notification;
    private String menu_image_with_text;
    private String icon_image;
    /**
     * Used only for internal menus; otherwise it stays 0.
     */
    private int mResId;
    private boolean mIsInternalMenu = false;


    public String getId() {
        return _id;
    }

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getDescription() {
        return description;
    }

    public int getSequence() {
        return sequence;
    }

    public boolean isShowInMobileAppForAdmin() {
        return show_in_mobile_app_for_admin;
    }

    public boolean isNotification() {
        return is_notification;
    }

    public String getMenuImageWithText() {
        return menu_image_with_text;
    }

    /**
     * Returns null when icon_image is null or empty, so callers can fall back to another icon.
     */
    public String getIconImage(int width) {
        if (TextUtils.isEmpty(icon_image)) {
            return null;
        }
        return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + icon_image + "&img_width=" + width;
    }

    /**
     * The only constructor; it marks the entry as internal and leaves all data fields null or
     * zero.
     */
    public MenuItem(String name, int resId) {
        this.name = name;
        this.mResId = resId;
        this.mIsInternalMenu = true;
    }

    /**
     * Unlike getIconImage, this has no empty check and always returns a URL, even when
     * menu_image_with_text is null.
     */
    public String getImageWithText(int width) {
        return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + menu_image_with_text + "&img_width=" + width;
    }

    public int getResId() {
        return mResId;
    }

    public boolean isInternalMenu() {
        return mIsInternalMenu;
    }

}
