/*
 * Holds one diary note for a student, with subject, priority, read state and media, decoded from
 * JSON. Image URLs are turned into FileItem objects on demand and cached in mConvertedFileItems
 * for later calls.
 */
package co.in.midarix.tps.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Diary implements Serializable {
    private String _id;
    private String subject_name;
    private String note;
    private boolean is_high_priority;
    private String created_at;
    private String visible_date;
    private List<String> audio;
    private List<String> image;
    private Student student;
    private String student_session_id;
    private List<FileItem> attachments;
    /**
     * Built lazily from image and then reused, so later changes to image are not reflected in it.
     */
    private List<FileItem> mConvertedFileItems;
    private boolean read_flag;

    public List<FileItem> getAttachments() {
        return attachments;
    }

    public boolean isRead() {
        return read_flag;
    }

    /**
     * Changes only the local flag on this object.
     */
    public void setRead(boolean read) {
        read_flag = read;
    }


    public String getId() {
        return _id;
    }


    public String getSubjectName() {
        return subject_name;
    }

    public String getNote() {
        return note;
    }

    public boolean isHighPriority() {
        return is_high_priority;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public List<String> getAudio() {
        return audio;
    }

    public void setAudio(List<String> audio) {
        this.audio = audio;
    }

    public List<String> getImage() {
        return image;
    }

    public String getVisibleDate() {
        return visible_date;
    }

    public Student getStudent() {
        return student;
    }

    public String getStudentSessionId() {
        return student_session_id;
    }

    /**
     * The first call wraps each image URL as FileItem(null, url, "images"). For example, two URLs
     * give two items, and later calls return that same list. image must be non-null on that first
     * call, because the loop iterates it directly.
     */
    public List<FileItem> getConvertedFileItems() {
        if (mConvertedFileItems == null) {
            mConvertedFileItems = new ArrayList<>();
            for (String imageUrl : image) {
                mConvertedFileItems.add(new FileItem(null, imageUrl, "images"));
            }
        }
        return mConvertedFileItems;
    }
}
