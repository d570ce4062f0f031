/*
 * Holds a theme's name, key name, colors and image names, with defaults named Blue. Unlike most
 * models here, it is not Serializable.
 */
package co.in.midarix.tps.model;

public class Theme {

    /**
     * No setters exist, so the defaults below change only if the fields are written from outside,
     * for example by reflection. _id has no default.
     */
    private String _id;
    private String name = "Blue";
    private String slug = "blue";
    private String background_color = "#0000FF";
    private String text_color = "#0000FF";
    private String button_bg_color = "#0000FF";
    private String navigation_bg_color = "#0000FF";
    private String navigation_text_color = "#0000FF";
    private String splash_image = null;
    private String background_watermark_image = null;

    public String getID() {
        return _id;
    }

    public String getThemeName() {
        return name;
    }

    public String getKeyName() {
        return slug;
    }

    public String getBackgroundColor() {
        return background_color;
    }

    public String getTextColor() {
        return text_color;
    }

    public String getButtonBGColor() {
        return button_bg_color;
    }

    public String getNavigationBGColor() {
        return navigation_bg_color;
    }

    public String getNavigationTextColor() {
        return navigation_text_color;
    }

    public String getSplashImage() {
        return splash_image;
    }

    public String getBackgroundWatermarkImage() {
        return background_watermark_image;
    }

}
