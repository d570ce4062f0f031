/*
 * Extends User with a student's class, section, session, contact and gender details, a list of
 * addresses, parent details, and approval and birthday flags. Parent builds thumbnail image
 * addresses for the father and mother from their stored image names and a requested width.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.List;

public class Student extends User implements Serializable {

    private String class_id;
    private String class_name;
    private String section_name;
    private String student_session_detail_id;
    private String session_year;
    private String mobile;
    private String gender;
    private List<Address> address;
    private Parent parent_details;
    private boolean is_approved;
    private boolean is_birthday;

    /**
     * Every Student made through its constructor carries this value in deSerializableKey.
     * getDeSerializableKey returns it so code can compare the result with KEY_STUDENT.
     */
    public static final String KEY_STUDENT = "deSerializableKey";
    private String deSerializableKey = KEY_STUDENT;

    public boolean isBirthdayToday()
    {
        return is_birthday;
    }

    public String getDeSerializableKey()
    {
        return deSerializableKey;
    }

    public String getClassId() {
        return class_id;
    }

    public String getClassName() {
        return class_name;
    }

    public String getSectionName() {
        return section_name;
    }

    public String getStudentSessionDetailId() {
        return student_session_detail_id;
    }

    public String getSessionYear() {
        return session_year;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    /**
     * May return null, since no empty-list fallback is given.
     */
    public List<Address> getAddress() {
        return address;
    }

    public Parent getParentDetails() {
        return parent_details;
    }

    public boolean isApproved() {
        return is_approved;
    }

    /**
     * This is a non-static inner class, so each Address holds a reference to its enclosing
     * Student. Parent is built the same way.
     */
    public class Address implements Serializable {

        private String _id;
        private String pincode;
        private String state;
        private String city;
        private String address;

        public String getId() {
            return _id;
        }

        public String getPinCode() {
            return pincode;
        }

        public String getState() {
            return state;
        }

        public String getCity() {
            return city;
        }

        public String getAddress() {
            return address;
        }

    }

    public class Parent implements Serializable {

        private String father_name;
        private String mother_name;
        private String father_mobile;
        private String mother_mobile;
        /**
         * May be null; getOtherContacts returns it as is.
         */
        private List<String> other_contacts;
        private String father_profile_image;
        private String mother_profile_image;

        public String getFatherName() {
            return father_name;
        }

        public String getMotherName() {
            return mother_name;
        }

        /**
         * Appends the stored image name and the width as query parameters to a fixed thumbnail
         * address; a null image name becomes the text null. getMotherProfileImage does the same
         * with the mother's image name.
         */
        public String getFatherProfileImage(int width) {
            return "http://api.school-app.example/api/get-image-thumb?image_name=" + father_profile_image + "&img_width=" + width;
        }

        public String getMotherProfileImage(int width) {
            return "http://api.school-app.example/api/get-image-thumb?image_name=" + mother_profile_image + "&img_width=" + width;
        }

        public List<String> getOtherContacts() {
            return other_contacts;
        }

        public String getMotherMobile() {
            return mother_mobile;
        }

        public String getFatherMobile() {
            return father_mobile;
        }

    }

}
