/*
 * Holds the signed-in session: auth token, image base URL, mobile number, existence flag, current
 * class, and the current user and role. The user and role are transient and loaded lazily from
 * PreferenceManager. setCurrentUser, setCurrentClass and setUserRole also write through
 * PreferenceManager. The other setters only change this object.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.PreferenceManager;

import java.io.Serializable;

public class Session implements Serializable {

    private String xAuthToken;
    private String imageBaseURL;

    private String mobileNumber;
    private boolean is_exist;
    /**
     * Both fields are transient, so Java serialization skips them. Their getters refill them from
     * PreferenceManager when they are null.
     */
    private transient User mUser;
    private transient UserRole mUserRole;
    private SchoolClass mClass;

    public String getXAuthToken() {
        return xAuthToken;
    }

    public void setXAuthToken(String xAuthToken) {
        this.xAuthToken = xAuthToken;
    }

    public String getImageBaseURL() {
        return imageBaseURL;
    }

    public void setImageBaseURL(String imageBaseURL) {
        this.imageBaseURL = imageBaseURL;
    }

    public User getCurrentUser() {

        if (mUser == null) {
            // Only reads from PreferenceManager while mUser is null. If that read also yields
            // null, the field stays null and the next call tries again.
            mUser = PreferenceManager.sharedInstance().getUser();
        }

        return mUser;
    }

    public void setCurrentUser(User user) {

        mUser = user;

        // Saves the user first, then hands the whole session to PreferenceManager.
        PreferenceManager.sharedInstance().setUser(user);
        PreferenceManager.sharedInstance().setSession(this);
    }

    public SchoolClass getCurrentClass() {
        return mClass;
    }

    public void setCurrentClass(SchoolClass schoolClass) {
        mClass = schoolClass;

        PreferenceManager.sharedInstance().setSession(this);
    }

    public String getUserToken() {

        User user = getCurrentUser();

        // Returns null when no user is set or stored.
        if (user != null) {
            return user.getToken();
        }

        return null;
    }

    public boolean isExist() {
        return is_exist;
    }

    public void setIsExist(boolean isExist) {
        is_exist = isExist;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setUserRole(UserRole userType) {
        mUserRole = userType;

        PreferenceManager.sharedInstance().setUserRole(mUserRole);
    }

    public UserRole getUserRole() {
        if (mUserRole == null) {
            mUserRole = PreferenceManager.sharedInstance().getUserRole();
        }

        return mUserRole;
    }

}
