/*
 * Holds a driver's contact, licence and vehicle details decoded from JSON, and builds the full
 * profile image URL from the session's image base URL.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.PreferenceManager;

import java.io.Serializable;

public class Driver implements Serializable {
    private String name;
    private String mobile;
    private String profile_image;
    private String license_number;
    private String vehicle_number;
    private String ownerId;

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getName() {
        return name;
    }

    public String getMobile() {
        return mobile;
    }

    public String getLicenseNo() {
        return license_number;
    }

    public String getVehicleNo() {
        return vehicle_number;
    }

    /**
     * Concatenates the session image base URL and profile_image with no separator, so one of the
     * two must supply the slash. For example, a base ending in "/" plus "d1.jpg" gives the base
     * followed by d1.jpg. Returns null when no image is set.
     */
    public String getProfileImageUrl() {
        if (profile_image != null) {
            return PreferenceManager.sharedInstance().getSession().getImageBaseURL()
                    + profile_image;
        } else {
            return null;
        }
    }

}
