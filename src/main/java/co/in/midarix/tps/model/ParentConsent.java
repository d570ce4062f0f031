/*
 * Holds one parent consent request as data: its text, choice options, visibility and limit
 * settings, the classes and teacher id it is tied to, and a nested Response with an accept flag
 * and chosen options. Except for the expanded flag, fields are only read through getters. Their
 * values are therefore filled in by whatever builds the object.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ParentConsent implements Serializable {

    private String _id;
    private String description;
    private String created_at;
    private String title;
    private boolean is_single_choice;
    private String visible_date;
    private List<String> options;
    private Response response;
    private boolean is_active;
    private int wants_number_of_response;
    private boolean wants_to_set_limit;
    private String terms_and_conditions;
    private boolean is_editable;
    private String teacher_id;
    private List<String> class_id;

    /**
     * This is local view state rather than request data. It starts collapsed and only setExpanded
     * changes it. It is not transient, so it travels with the object when serialized.
     */
    private boolean mIsExpanded = false;

    public String getDescription() {
        return description;
    }

    public String getId() {
        return _id;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSingleChoice() {
        return is_single_choice;
    }

    public String getVisibleDate() {
        return visible_date;
    }

    public List<String> getOptions() {
        return options;
    }

    public Response getResponse() {
        return response;
    }

    public boolean isActive() {
        return is_active;
    }

    public int getLimit() {
        return wants_number_of_response;
    }

    public boolean isLimitSet() {
        return wants_to_set_limit;
    }

    public String getTermsAndConditions() {
        return terms_and_conditions;
    }

    public List<String> getClassIds() {
        // A missing class list yields a new empty list on every call. Callers can iterate without
        // a null check, but items added to that list are not kept.
        return class_id == null ? new ArrayList<String>() : class_id;
    }

    public boolean isEditable() {
        return is_editable;
    }

    public String getUserId() {
        return teacher_id;
    }

    public boolean isExpanded() {
        return mIsExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        mIsExpanded = isExpanded;
    }

    /**
     * This is a non-static inner class, so each Response holds a reference to its enclosing
     * ParentConsent.
     */
    public class Response implements Serializable {

        private String _id;
        private boolean is_accept;
        private List<String> response_options;

        public String getId() {
            return _id;
        }

        public boolean isAccept() {
            return is_accept;
        }

        public List<String> getResponseOptions() {
            return response_options;
        }

    }

}
