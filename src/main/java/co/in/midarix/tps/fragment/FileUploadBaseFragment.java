/*
 * Base fragment that lets subclasses offer a file picker: camera photo, gallery image, document,
 * or the recent uploads screen. showOptionDialog stores the caller's request code in
 * mChildRequestCode, and the chosen option starts an external activity once camera, audio and
 * storage permissions are held. onActivityResult turns the result into file paths or a list of
 * FileItem; single files pass through uploadToServer, which records them in FileDataSource.
 * Subclasses get results through onAddFileItem, onAddFileItems and onAddOptionClick, which do
 * nothing here. The camera output URI and the request code are kept in saved state so a recreated
 * fragment can still handle the result.
 */
package co.in.midarix.tps.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.RecentUploadActivity;
import co.in.midarix.tps.database.FileDataSource;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.FileUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class FileUploadBaseFragment extends BaseFragment {

    /**
     * Used both as the request code for the recent uploads activity and for the permission
     * request.
     */
    protected static final int REQUEST_ADD_FILE = 0;
    protected static final int REQUEST_CAMERA = 1;
    protected static final int REQUEST_GALLERY = 2;
    protected static final int REQUEST_DOC = 3;
    private static final String STATE_IMAGE_OUTPUT_URI = "image_output_uri";
    private static final String STATE_CHILD_REQUEST_CODE = "child_request_code";
    /**
     * Where the camera writes its photo; set in showFile and read back in onActivityResult.
     */
    private Uri mImageOutputUri;
    /**
     * The subclass's own request code from showOptionDialog, handed back with each result so the
     * subclass knows what the file was picked for.
     */
    private int mChildRequestCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera URI and request code when the fragment is recreated, which can
        // happen while the camera or picker is in front.
        if (savedInstanceState != null) {
            mImageOutputUri = savedInstanceState.getParcelable(STATE_IMAGE_OUTPUT_URI);
            mChildRequestCode = savedInstanceState.getInt(STATE_CHILD_REQUEST_CODE, mChildRequestCode);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_IMAGE_OUTPUT_URI, mImageOutputUri);
        outState.putInt(STATE_CHILD_REQUEST_CODE, mChildRequestCode);
    }

    /**
     * items are the labels shown in the dialog; limit and type are only passed on to
     * RecentUploadActivity.
     */
    protected void showOptionDialog(final CharSequence[] items, final int limit, final String type, int requestCode) {
        mChildRequestCode = requestCode;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.select));


        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Options are matched by comparing labels with string resources; a label that
                // matches none of them goes to onAddOptionClick.
                if (items[item].equals(getString(R.string.image_camera))) {
                    addFile(REQUEST_CAMERA);
                } else if (items[item].equals(getString(R.string.image_gallery))) {
                    addFile(REQUEST_GALLERY);
                } else if (items[item].equals(getString(R.string.document_gallery))) {
                    addFile(REQUEST_DOC);
                } else if (items[item].equals(getString(R.string.recent_upload_recommended))) {
                    Intent intent = new Intent(getActivity(), RecentUploadActivity.class);
                    intent.putExtra("file_type", type);
                    intent.putExtra("max_file", limit);

                    // The result comes back in onActivityResult under REQUEST_ADD_FILE with a
                    // "files" extra.
                    startActivityForResult(intent, REQUEST_ADD_FILE);
                } else {
                    onAddOptionClick(items[item]);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void addFile(int code) {
        // All three permissions must be granted; if any is missing they are requested and nothing
        // opens, so the user has to pick the option again after granting.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermission();
        } else {
            showFile(code);
        }
    }

    private void showFile(int code) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        switch (code) {
            case REQUEST_DOC:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                            "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"});
                } else {
                    intent.setType("application/pdf");
                }

                startActivityForResult(Intent.createChooser(intent, getString(R.string.select)), code);
                break;
            case REQUEST_GALLERY:
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select)), code);

                break;
            // Any other code, in practice REQUEST_CAMERA, opens the camera.
            default:
                try {
                    // The photo goes to a newly created file through EXTRA_OUTPUT, so
                    // onActivityResult reads the path from this URI, not from the returned intent.
                    mImageOutputUri = Uri.fromFile(FileUtils.createImageFile());
                    Intent intentOpenCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentOpenCamera.putExtra(MediaStore.EXTRA_OUTPUT, mImageOutputUri);
                    startActivityForResult(intentOpenCamera, REQUEST_CAMERA);
                } catch (Exception e) {
                    // If the file cannot be created, the camera is not launched.
                    e.printStackTrace();
                }

        }
    }

    protected void requestPermission() {
        requestPermissions(
                new String[]{android.Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_ADD_FILE);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only camera and audio grants are checked
        if (grantResults.length <= 1
                || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            // Denied permissions only produce an alert; this method never opens the picker, even
            // when all are granted.
            Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.error_api_permissions_not_granted));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        FragmentActivity activity = getActivity();
        // Cancelled or failed results are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (activity == null)
                return;
            if (requestCode == REQUEST_ADD_FILE) {
                // The recent uploads screen returns a serializable list of FileItem under "files",
                // which goes straight to the subclass.
                ArrayList<FileItem> recentUpItems = (ArrayList<FileItem>) data.getSerializableExtra("files");
                onAddFileItems(mChildRequestCode, recentUpItems);
            } else if (requestCode == REQUEST_CAMERA) {
                // The path comes from the URI saved before the camera started, which is why that
                // URI is kept in saved state.
                String path = mImageOutputUri.getPath();
                uploadToServer(path, requestCode);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    List<String> filePaths = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        // multiple attachments; only the first one is used
                        int itemCount = clipData.getItemCount();
                        for (int index = 0; index < itemCount; ++index) {
                            ClipData.Item item = clipData.getItemAt(index);
                            String path = FileUtils.getPath(activity, item.getUri());
                            // Items whose URI cannot be turned into a file path are skipped.
                            if (path != null)
                                filePaths.add(path);
                        }

                    } else {
                        // for single attachment
                        String path = FileUtils.getPath(activity, data.getData());
                        if (path != null)
                            filePaths.add(path);
                    }
                    // Nothing is added when no path could be resolved.
                    if (filePaths.size() > 0) {
                        uploadToServer(filePaths.get(0), requestCode);
                    }
                } else {
                    // before KitKat only a single data URI is returned
                    String path = FileUtils.getPath(activity, data.getData());
                    if (path != null) {
                        uploadToServer(path, requestCode);
                    }
                }
            }
        }

    }

    private void uploadToServer(String path, int requestCode) {
        User currentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        FileItem fileItem = null;
        // A camera photo is always a new file, so only gallery and document picks are looked up
        // for an earlier record of the same path for this user.
        if (requestCode != REQUEST_CAMERA) {
            fileItem = FileDataSource.getFileItem(currentUser == null ? null : currentUser.getId(), path);
            if (fileItem != null) {
                // A repeated pick keeps the existing record and only moves its timestamp to now.
                fileItem.setTimestamp(System.currentTimeMillis());
                FileDataSource.updateTimestampOfFileItem(fileItem);
            }
        }
        if (fileItem == null) {
            // The type is derived from the path; the new record is stored under the user id, or
            // under null when the session has no user.
            fileItem = new FileItem(path, FileItem.getFileType(path));
            FileDataSource.createFileItem(fileItem, currentUser != null ? currentUser.getId() : null);
        }
        // The subclass receives the record with the request code it gave to showOptionDialog, not
        // the picker's own code.
        onAddFileItem(mChildRequestCode, fileItem);


    }

    /**
     * Hooks with empty defaults; subclasses override the ones they need.
     */
    protected void onAddOptionClick(CharSequence option) {
    }

    protected void onAddFileItems(int request, ArrayList<FileItem> fileItems) {
    }

    protected void onAddFileItem(int request, FileItem item) {
    }


    protected void renameDocument(final FileItem fileItem, final TextView fileNameTextView) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.simple_edittext, null);
        alertBuilder.setView(dialogView);
        final EditText editText = (EditText) dialogView.findViewById(R.id.editText);
        editText.setMaxLines(1);
        editText.setSingleLine(true);
        editText.setText(fileItem.getTitle());

        alertBuilder.setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String fileNewName = editText.getText().toString().trim();
                // A blank name leaves both the item title and the label unchanged.
                if (TextUtils.isEmpty(fileNewName))
                    return;

                // Only the item in memory and the label change; this method writes nothing to
                // FileDataSource.
                fileItem.setTitle(fileNewName);
                fileNameTextView.setText(fileNewName);
                dialog.dismiss();
            }
        });

        alertBuilder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertBuilder.show();
    }
}
