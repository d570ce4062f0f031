/*
 * Describes one file, either on the device (localFilePath) or on the server (path), with its
 * title, type and selection state. Mime type and extension are worked out lazily from path, or
 * from localFilePath when path is empty, and cached. getIconFromExt maps the extension to a
 * drawable, and the static getFileType maps a file name to one of the FILE_ type categories.
 * Remote URLs come from the session's image base URL or from a thumbnail endpoint built with a
 * width.
 */
package co.in.midarix.tps.model;

import android.text.TextUtils;

import co.in.midarix.tps.R;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class FileItem implements Serializable {

    /**
     * Category values stored in file_type; FILE_IMAGE also decides whether isAllowDownload checks
     * the stored flag.
     */
    public static final String FILE_IMAGE = "images";
    public static final String FILE_DOC = "doc";
    public static final String FILE_VIDEO = "video";
    public static final String FILE_AUDIO = "audio";
    public static final String FILE_ALL = "all";

    /**
     * Extensions compared exactly in the switches below, so only these lowercase spellings are
     * recognized.
     */
    public static final String EXT_PNG = "png";
    public static final String EXT_JPEG = "jpeg";
    public static final String EXT_JPG = "jpg";

    public static final String EXT_PDF = "pdf";
    public static final String EXT_PPT = "ppt";
    public static final String EXT_PPTX = "pptx";
    public static final String EXT_DOC = "doc";
    public static final String EXT_DOCX = "docx";
    public static final String EXT_XLS = "xls";
    public static final String EXT_XLSX = "xlsx";

    public static final String EXT_MP3 = "mp3";
    public static final String EXT_MP4 = "mp4";

    private String parent_id;
    private String path;
    private String title;
    private String file_type;
    private List<String> class_id;
    private String _id;
    private String reference_number;

    /**
     * Defaults to true; only the (localFilePath, status) constructor sets it.
     */
    public boolean status = true;
    private long mLocalId;
    /**
     * A null cache means not yet computed; if the helper returns null, the lookup runs again on
     * the next call.
     */
    private String mMimeType = null;
    private String mExtension = null;
    private long mTimestamp;
    private boolean mIsSelected = false;
    public String localFilePath;
    public boolean is_directory;
    private boolean is_allow_download;

    public List<String> getClass_id() {
        return class_id;
    }

    public String getReferenceNo() {
        return reference_number;
    }


    public void setReferenceNo(String referenceNo) {
        this.reference_number = referenceNo;
    }

    /**
     * Only image files use the stored flag; every other type, including a null type, is always
     * downloadable.
     */
    public boolean isAllowDownload() {
        if (FILE_IMAGE.equalsIgnoreCase(file_type)) {
            return is_allow_download;
        }
        return true;
    }

    public String getParentId() {
        return parent_id;
    }

    public void setId(String id) {
        _id = id;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setLocalId(long id) {
        mLocalId = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Full constructor; it is the only one that sets the local id and timestamp, which otherwise
     * stay 0.
     */
    public FileItem(long localId, String id, String localFilePath, String path, String title, String file_type, long timeStamp) {
        mLocalId = localId;
        this._id = id;
        this.localFilePath = localFilePath;
        this.path = path;
        this.title = title;
        this.file_type = file_type;
        mTimestamp = timeStamp;
    }

    /**
     * Derives the title from the last part of the local path and trims it, so localFilePath must
     * be one that Utils.getFileNameFromUrl accepts.
     */
    public FileItem(String localFilePath, String file_type) {
        this.localFilePath = localFilePath;
        this.file_type = file_type;
        title = Utils.getFileNameFromUrl(localFilePath).trim();
    }

    /**
     * Remote file constructor; localFilePath stays null, so mime type and extension come from
     * path.
     */
    public FileItem(String title, String path, String file_type) {
        this.title = title;
        this.path = path;
        this.file_type = file_type;
    }

    /**
     * Sets only the local path and status; title and type stay null.
     */
    public FileItem(String localFilePath, boolean status) {
        this.localFilePath = localFilePath;
        this.status = status;
    }

    public long getLocalId() {
        return mLocalId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }

    public String getId() {
        return _id;
    }

    public String getFileType() {
        return file_type;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the server path, not the title.
     */
    public String getName() {
        return path;
    }

    /**
     * Returns null for a null or empty path; otherwise the session's image base URL plus path,
     * read at call time.
     */
    public String getUrl() {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return PreferenceManager.sharedInstance().getSession().getImageBaseURL() + path;
    }

    /**
     * Thumbnail URL for the server path at the given width, or null when path is empty; path is
     * inserted without encoding.
     */
    public String getUrl(int width) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        return "http://api.thumbs-host.example/api/get-image-thumb?image_name=" + path + "&img_width=" + width;
    }

    public boolean isSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }

    public boolean isDirectory() {
        return is_directory;
    }

    /**
     * Prefers the server path and falls back to the local path only when path is null or empty;
     * the result is cached after the first non-null lookup.
     */
    public String getMimeType() {
        if (mMimeType == null) {
            if (TextUtils.isEmpty(path)) {
                mMimeType = Utils.getMimeType(localFilePath);
            } else {
                mMimeType = Utils.getMimeType(path);
            }
        }
        return mMimeType;
    }

    /**
     * Same source choice and caching as getMimeType; for example, path docs/report.pdf gives the
     * cached value pdf through Utils.getFileExtension.
     */
    public String getExtension() {
        if (mExtension == null) {
            if (TextUtils.isEmpty(path)) {
                mExtension = Utils.getFileExtension(localFilePath);
            } else {
                mExtension = Utils.getFileExtension(path);
            }
        }
        return mExtension;
    }

    /**
     * Switching on a null string throws NullPointerException, so the extension must be non-null.
     * Any unmatched value, including PDF in upper case, returns the image icon.
     */
    public int getIconFromExt() {
        switch (getExtension()) {
            case EXT_PDF:
                return R.drawable.ic_pdf_small;

            case EXT_DOC:
            case EXT_DOCX:
                return R.drawable.ic_word_small;

            case EXT_PPT:
            case EXT_PPTX:
                return R.drawable.ic_ppt_small;

            case EXT_XLS:
            case EXT_XLSX:
                return R.drawable.ic_excel_small;

            case EXT_MP3:
                return R.drawable.ic_mic_black_24dp;

            case EXT_MP4:
                return R.drawable.ic_videocam_black_24dp;

            default:
                return R.drawable.ic_image_small;
        }
    }

    /**
     * Classifies by extension alone: an empty extension gives FILE_DOC, jpeg, jpg or png give
     * FILE_IMAGE, mp3 gives FILE_AUDIO, and mp4 gives FILE_VIDEO. Anything else, such as txt, also
     * falls through to FILE_DOC.
     */
    public static String getFileType(String fileName) {
        String extension = Utils.getFileExtension(fileName);
        if(TextUtils.isEmpty(extension)){
            return FILE_DOC;
        }
        switch (extension) {
            case EXT_JPEG:
            case EXT_JPG:
            case EXT_PNG:
                return FILE_IMAGE;
            case EXT_MP3:
                return FILE_AUDIO;

            case EXT_MP4:
                return FILE_VIDEO;
        }
        return FILE_DOC;
    }
}
