/*
 * Holds a user's names, image names, school details and token; Student and Teacher extend it. The
 * image getters either prepend the image base URL from the session kept by PreferenceManager or
 * build a thumbnail address from a fixed endpoint.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.io.Serializable;

public class User implements Serializable {

    private String _id;
    private String first_name;
    private String middle_name;
    private String last_name;
    private String profile_image;
    private String school_id;
    private String school_name;
    private String school_logo;
    private String splash_screen;
    private String token;

    public String getId() {
        return _id;
    }

    public String getFirstName() {
        return first_name;
    }

    public String getMiddleName() {
        return middle_name;
    }

    public String getLastName() {
        return last_name;
    }

    public String getProfileImage() {

        // Returns null when no image name is stored. Otherwise the base URL is joined straight to
        // the name with no separator, so base B and name n.png give Bn.png. The session from
        // PreferenceManager must exist at call time. getSchoolImage and getSplashScreenURL work
        // the same way.
        if (profile_image != null) {
            return PreferenceManager.sharedInstance().getSession().getImageBaseURL() + profile_image;
        }

        return null;
    }

    public void setProfileImage(String profileImage)
    {
        profile_image = profileImage;
    }

    public String getProfileThumbUrl(int size)
    {
        // Unlike getProfileImage, this has no null check and does not use the session base. A
        // missing image name shows up as the text null in the query.
        return "http://api.school-app.example/api/get-image-thumb?image_name=" + profile_image + "&img_width=" + size;
    }

    public String getSchoolId() {
        return school_id;
    }

    public String getSchoolName() {
        return school_name;
    }

    public String getSchoolImage() {

        if (school_logo != null) {
            return PreferenceManager.sharedInstance().getSession().getImageBaseURL() + school_logo;
        }

        return null;
    }

    public String getSplashScreenFileName() {
        return splash_screen;
    }

    public String getSplashScreenURL() {

        if (splash_screen != null) {
            return PreferenceManager.sharedInstance().getSession().getImageBaseURL() + splash_screen;
        }

        return null;
    }

    public String getToken() {
        return token;
    }

    public String getFullName() {
        // Passes all three name parts, null or not, to Utils.getFullName, which does the joining.
        return Utils.getFullName(first_name, middle_name, last_name);
    }

}
