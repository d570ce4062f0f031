/*
 * Models a leave request: its dates as ISO strings, reason, status code, type, the applying user
 * and the user who updated the status. The end date is also offered in milliseconds, parsed once
 * through DateTimeHelper and cached in mMillisEndDate. Nested classes hold the user and leave-type
 * details, and only LeaveType has setters. Every nested class is a non-static inner class, so its
 * instances need an enclosing LeaveManagement.
 */
package co.in.midarix.tps.model;

import co.in.midarix.tps.utils.DateTimeHelper;

import java.io.Serializable;

public class LeaveManagement implements Serializable{
    private String _id ;
    private String start_date;
    private String end_date ;
    private String reason;
    private AppliedUser user_id ;
    /**
     * Status is a raw int; this class gives its values no names.
     */
    private int leave_status ;
    private UpdatedUser status_updated_by ;
    private LeaveType leave_type ;
    /**
     * -1 marks "not parsed yet"; after the first getEndDateInMillis call it holds the parsed time
     * or 0.
     */
    private long mMillisEndDate = -1;

    public String getId() {
        return _id;
    }

    public String getStartDate() {
        return start_date;
    }

    /**
     * Parses end_date on the first call only; later calls return the cached value even if end_date
     * changed.
     */
    public long getEndDateInMillis(){
        if(mMillisEndDate == -1){
            Long millis = DateTimeHelper.getTimeInMSFromISODateFormat(end_date);
            // An unparseable or missing end date gives 0, which is also cached, so a failed parse
            // is not retried.
            if(millis == null){
                mMillisEndDate = 0;
            }else{
                // Unboxes the Long only after the null check, avoiding a NullPointerException.
                mMillisEndDate = millis;
            }
        }
        return  mMillisEndDate;
    }

    /**
     * Returns the raw ISO string, unlike getEndDateInMillis.
     */
    public String getEndDateString() {
        return end_date;
    }

    public String getReason() {
        return reason;
    }

    public AppliedUser getUserId() {
        return user_id;
    }

    public int getLeaveStatus() {
        return leave_status;
    }

    public UpdatedUser getStatusUpdatedBy() {
        return status_updated_by;
    }

    public LeaveType getLeaveType() {
        return leave_type;
    }

    /**
     * Applicant details; getProfileThumbUrl adds a thumbnail URL helper.
     */
    public class AppliedUser implements Serializable {
        private String _id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String profile_image;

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
            return profile_image;
        }

        /**
         * Inserts profile_image without a null or empty check, so a missing image still yields a
         * URL with the text null as the image name.
         */
        public String getProfileThumbUrl(int width) {
            return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + profile_image + "&img_width=" + width;
        }

    }

    /**
     * Same shape and thumbnail helper as AppliedUser, used for whoever last changed the leave
     * status.
     */
    public class UpdatedUser implements Serializable{
        private String _id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String profile_image;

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
            return profile_image;
        }

        public String getProfileThumbUrl(int width) {
            return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + profile_image + "&img_width=" + width;
        }

    }

    /**
     * Same name and image fields as the other user classes but without the thumbnail helper.
     */
    public class ReportingTo implements Serializable{
        private String _id;
        private String first_name;
        private String middle_name;
        private String last_name;
        private String profile_image;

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
            return profile_image;
        }
    }

    /**
     * Leave category; unlike the other nested classes it has setters for all three fields.
     */
    public class LeaveType implements Serializable{
        private String _id;
        private String name;
        private boolean is_active;

        public String getId() {
            return _id;
        }

        public void setId(String _id) {
            this._id = _id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isActive() {
            return is_active;
        }

        public void setIsActive(boolean _b) {
            this.is_active = _b;
        }
    }
}
