/*
 * Carries the students of a class together with flags for the detail, birthday, invite and wish
 * features and a default wish message. The only logic is the empty-list fallback for students.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MyClassData implements Serializable {

    private List<Student> my_class_data;
    private boolean is_detail;
    private boolean is_default_wish_message;
    private String default_wish_message;
    private boolean is_invite_enable;
    private boolean is_wish_by_others_enable;
    private boolean is_birthday_enable;

    public boolean isDetailEnable() {
        return is_detail;
    }

    public boolean isBirthdayEnable() {
        return is_birthday_enable;
    }

    public boolean isWishByOtherEnable() {
        return is_wish_by_others_enable;
    }

    public boolean isInviteEnable() {
        return is_invite_enable;
    }

    /**
     * Returns a fresh empty list on null without storing it, so callers can iterate without a null
     * check, but items added to that list are not kept.
     */
    public List<Student> getStudents() {
        if(my_class_data == null){
            return new ArrayList<>();
        }
        return my_class_data;
    }

    /**
     * Flag for whether default_wish_message should be used; the message itself comes from
     * getDefault_wish_message.
     */
    public boolean is_default_wish_message() {
        return is_default_wish_message;
    }

    public String getDefault_wish_message() {
        return default_wish_message;
    }
}
