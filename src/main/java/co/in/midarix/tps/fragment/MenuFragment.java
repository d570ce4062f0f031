/*
 * Builds the navigation drawer: a header showing the signed-in user's name, school, class and
 * profile photo, above a menu list whose entries depend on the user's role. A profile photo can be
 * replaced by choosing camera or gallery, passing a permission check and an optional crop step,
 * and then handing the file to FileUploadService. Two local broadcasts feed back into the
 * fragment: one carries the uploaded file name, which is written into the session's current user
 * and the matching role entry, and the other refreshes the class line. Role data fetched from the
 * server is saved to the session and re-selects the current user. The session held by
 * PreferenceManager is the shared state that almost every method reads or writes.
 */
package co.in.midarix.tps.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.adapter.MenuAdapter;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.SchoolClass;
import co.in.midarix.tps.model.Session;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.model.UserRole;
import co.in.midarix.tps.services.FileUploadService;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.FileUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MenuFragment extends BaseMenuFragment {
    /**
     * Created on the first getAdapter call and reused afterwards, with its items replaced. The
     * item click listener reads entries from it, so it must exist before any row can be tapped.
     */
    private MenuAdapter mAdapter;
    private ListView mListView;

    /**
     * Re-renders the class line in the header whenever USER_CLASS_UPDATE_NOTIFICATION is
     * broadcast. It is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mClassUpdateNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUserClass();
        }
    };

    /**
     * These codes serve both startActivityForResult and requestPermissions. Because of that, a
     * permission result can resume the same camera or gallery path it interrupted.
     */
    public static final int REQUEST_CROP = 2;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CAMERA = 0;

    /**
     * Both names are resolved through FileUtils.getFilePath. The camera writes to the input file
     * and the crop step writes to the output file, so each new photo overwrites the previous one.
     */
    private static final String INPUT_FILE_NAME = "profile_input.jpeg";
    private static final String OUTPUT_FILE_NAME = "profile.jpeg";
    private ImageView mProfileImageView;
    /**
     * Both URIs are saved in onSaveInstanceState and restored in onCreate. The fragment may be
     * recreated while the camera or crop activity is in front, and the result handlers still need
     * these paths.
     */
    private Uri mImageInputUri;
    private Uri mImageOutputUri;

    TextView mSubSubTitleView;

    private BroadcastReceiver mUploadNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "file" extra is treated as a failed upload. Any non-null name counts as
            // success and becomes the new profile image.
            String fileName = intent.getStringExtra("file");
            if (fileName != null) {
                Toast.makeText(getActivity(), getString(R.string.profile_update_success), Toast.LENGTH_SHORT).show();

                /*Update the image file */
                Session session = PreferenceManager.sharedInstance().getSession();
                // The new image name is written into the current user and also into the matching
                // entry in the role lists. Without the second write, switching roles or users
                // later could bring back the old image from the role data.
                User user = session.getCurrentUser();
                user.setProfileImage(fileName);
                session.setCurrentUser(user);
                UserRole userRole = session.getUserRole();
                if (userRole != null) {
                    if (user instanceof Student) {
                        List<Student> students = userRole.getStudents();
                        for (Student student : students) {
                            // Ids are compared case-insensitively, and only the first match is
                            // updated.
                            if (student.getId().equalsIgnoreCase(user.getId())) {
                                student.setProfileImage(fileName);
                                break;
                            }
                        }
                    } else if (user instanceof Teacher) {
                        Teacher teacher = (Teacher) user;
                        List<Teacher> teacherList;
                        // School admins are searched in the admin list and every other teacher in
                        // the teacher list. This is the same choice getAdapter makes when deciding
                        // on the change-school entry.
                        if (teacher.isSchoolAdmin())
                            teacherList = userRole.getSchoolAdmin();
                        else
                            teacherList = userRole.getTeachers();
                        for (Teacher t : teacherList) {
                            if (t.getId().equalsIgnoreCase(user.getId())) {
                                t.setProfileImage(fileName);
                                break;
                            }
                        }
                    }

                    // The role is stored back only when it was present. Without a role, just the
                    // current user receives the new image.
                    session.setUserRole(userRole);
                }
            } else {
                Toast.makeText(getActivity(), getString(R.string.profile_update_failed), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers are tied to the fragment's lifetime rather than its view. They can therefore
        // fire even when no view has been inflated yet.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUploadNotificationReceiver, new IntentFilter("PROFILE_UPLOAD_SUCCESS_NOTIFICATION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mClassUpdateNotificationReceiver, new IntentFilter("USER_CLASS_UPDATE_NOTIFICATION"));
        // Restores the camera and crop paths after recreation, so onActivityResult can still find
        // the captured or cropped file.
        if (savedInstanceState != null) {
            mImageInputUri = savedInstanceState.getParcelable("image_input_uri");
            mImageOutputUri = savedInstanceState.getParcelable("image_output_uri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_input_uri", mImageInputUri);
        outState.putParcelable("image_output_uri", mImageOutputUri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        mListView = (ListView) view.findViewById(R.id.listView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListener != null) {
                    // The header view takes list position 0, so adapter index = position - 1.
                    // Because the header was added as not selectable, position 0 never reaches
                    // this listener.
                    mListener.onMenuClick((MenuItem) mAdapter.getItem(position - 1));
                }
            }
        });

        ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.nav_header_home, mListView, false);
        // Passing false as the last argument keeps the header from acting as a list item. Taps on
        // it are handled only by its own click listener.
        mListView.addHeaderView(headerView, null, false);

        TextView mTitleView = (TextView) headerView.findViewById(R.id.txt_title);
        TextView mSubTitleView = (TextView) headerView.findViewById(R.id.txt_sub_title);
        mSubSubTitleView = (TextView) headerView.findViewById(R.id.txt_sub_sub_title);
        mProfileImageView = (ImageView) headerView.findViewById(R.id.image_view_profile);
        ImageView editImageView = (ImageView) headerView.findViewById(R.id.image_view_edit_profile);
        editImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionDialog();
            }
        });

        // Only students get a tappable header, which opens the student detail screen. This assumes
        // the host activity is a HomeActivity.
        if (PreferenceManager.sharedInstance().getSession().getCurrentUser() instanceof Student) {
            headerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).showStudentDetail();
                }
            });
        }

        User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        if (user instanceof Student) {
            Student student = (Student) user;
            mTitleView.setText(Utils.getFullName(user.getFirstName(), user.getMiddleName(), user.getLastName()));
            mSubTitleView.setText(user.getSchoolName());
            // Class and section are joined by Utils.getFullName, with null as the third part.
            mSubSubTitleView.setText(Utils.getFullName(student.getClassName(), student.getSectionName(), null));

            setProfileImage(student.getProfileImage());
        } else if (user instanceof Teacher) {
            Teacher teacher = (Teacher) user;
            mTitleView.setText(Utils.getFullName(teacher.getFirstName(), teacher.getMiddleName(), teacher.getLastName()));
            mSubTitleView.setText(teacher.getSchoolName());

            // For teachers, the third line comes from updateUserClass. It shows either the
            // school-admin label or the session's current class.
            updateUserClass();

            setProfileImage(teacher.getProfileImage());
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // Matches the two registrations in onCreate, so the receivers stop running once the
        // fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUploadNotificationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mClassUpdateNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected AbsListView getListView() {
        return mListView;
    }

    @Override
    protected BaseAdapter getAdapter(List<MenuItem> menuItems) {
        // Extends the caller's list in place. For a non-admin teacher with two teacher entries,
        // plus students but no admin list, the final order is: Home, Recent upload, Notification
        // list, the passed items, Change school, Change class, Change role, Add new child, Logout.
        Session session = PreferenceManager.sharedInstance().getSession();
        User user = session.getCurrentUser();
        UserRole userRole = session.getUserRole();
        if (user instanceof Student) {
            // The switch-student entry appears only when the role holds more than one student.
            if (userRole.getStudents().size() > 1) {
                menuItems.add(new MenuItem(getString(R.string.change_student), R.drawable.ic_menu_switch_children));
            }
        } else if (user instanceof Teacher) {
            // Home is inserted at 0 last, so these fixed-index inserts end up at positions 1, 2
            // and 3 of the final list.
            menuItems.add(0, new MenuItem(getString(R.string.recent_upload), R.drawable.ic_menu_recent_upload));
            menuItems.add(1, new MenuItem(getString(R.string.notification_list), R.drawable.ic_menu_notification_list));
            Teacher teacher = (Teacher) user;
            if (teacher.isSchoolAdmin()) {
                menuItems.add(2, new MenuItem(getString(R.string.admin_download), R.drawable.admin_download));
            }
            List<Teacher> teacherList;
            if (teacher.isSchoolAdmin())
                teacherList = userRole.getSchoolAdmin();
            else
                teacherList = userRole.getTeachers();
            if (teacherList.size() > 1) {
                menuItems.add(new MenuItem(getString(R.string.change_school), R.drawable.ic_menu_switch_school));
            }

            if (!teacher.isSchoolAdmin()) {
                menuItems.add(new MenuItem(getString(R.string.change_class), R.drawable.ic_menu_switch_class));
            }
        }
        // Change role is offered when at least two of the three role lists are non-null. A list
        // that is present but empty still counts.
        if ((userRole.getStudents() != null && userRole.getTeachers() != null) || (userRole.getStudents() != null && userRole.getSchoolAdmin() != null)
                || (userRole.getSchoolAdmin() != null && userRole.getTeachers() != null)) {
            menuItems.add(new MenuItem(getString(R.string.change_role), R.drawable.ic_menu_switch_role));
        }
        menuItems.add(new MenuItem(getString(R.string.add_new_child), R.drawable.add_child));
        menuItems.add(new MenuItem(getString(R.string.logout), R.drawable.ic_menu_logout));

        menuItems.add(0, new MenuItem(getString(R.string.home), R.drawable.ic_menu_home));

        // Reusing the adapter keeps the reference the click listener and refreshAdapter rely on.
        if (mAdapter == null)
            mAdapter = new MenuAdapter(getActivity(), menuItems);
        else
            mAdapter.setItems(menuItems);

        return mAdapter;
    }

    private void updateUserClass() {
        User user = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        // School admins always show a fixed label. For anyone else, the text is left unchanged
        // when the session has no current class.
        if (user instanceof Teacher && ((Teacher) user).isSchoolAdmin()) {
            mSubSubTitleView.setText(getString(R.string.school_admin));
        } else {
            SchoolClass schoolClass = PreferenceManager.sharedInstance().getSession().getCurrentClass();
            if (schoolClass != null) {
                mSubSubTitleView.setText(Utils.getFullName(schoolClass.getClassName(), schoolClass.getSectionName(), null));
            }
        }
    }

    protected void showOptionDialog() {
        final CharSequence[] items = {getString(R.string.image_camera), getString(R.string.image_gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.select_image));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is identified by comparing the tapped label with the resource string,
                // not by its index.
                if (items[item].equals(getString(R.string.image_camera))) {
                    addFile(REQUEST_CAMERA);
                } else if (items[item].equals(getString(R.string.image_gallery))) {
                    addFile(REQUEST_GALLERY);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void addFile(int requestCode) {
        // Both camera and storage permissions are required even for the gallery path. Either one
        // missing triggers a request for both.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showFile(requestCode);
        } else {
            requestPermission(requestCode);
        }
    }

    private void requestPermission(int requestCode) {
        // Requesting through the fragment delivers the result to this fragment's
        // onRequestPermissionsResult, together with the original camera or gallery code.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }

    private void showFile(int requestCode) {
        Intent intent;
        switch (requestCode) {
            case REQUEST_CAMERA:
                // The camera saves the full photo to the input file. The output path is set here
                // so the later crop writes to profile.jpeg.
                mImageInputUri = Uri.fromFile(new File(FileUtils.getFilePath(INPUT_FILE_NAME)));
                mImageOutputUri = Uri.fromFile(new File(FileUtils.getFilePath(OUTPUT_FILE_NAME)));
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A device with no camera app throws when the intent is started. The failure toast
                // is shown in that case.
                try {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageInputUri);
                    startActivityForResult(intent, REQUEST_CAMERA);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.profile_update_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_GALLERY:
                // The gallery returns the picked URI in the result, so only the crop output path
                // needs to be prepared.
                mImageOutputUri = Uri.fromFile(new File(FileUtils.getFilePath(OUTPUT_FILE_NAME)));
                intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, REQUEST_GALLERY);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving the current image unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CROP) {
                // Disk and memory caching are skipped because the cropped file always has the same
                // name. A cache keyed by that path would otherwise show the previous photo.
                Glide.with(AppController.sharedInstance()).load(mImageOutputUri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).dontAnimate().into(mProfileImageView);
                String path = FileUtils.getPath(getActivity(), mImageOutputUri);
                // The uploaded file's path is resolved from the output URI. Success or failure is
                // reported back through the PROFILE_UPLOAD_SUCCESS_NOTIFICATION broadcast handled
                // above.
                FileUploadService.uploadFile(getActivity(), path, "https://api.schoolportal.example/api/user/update-profile-image", -1L);
            } else if (requestCode == REQUEST_GALLERY) {
                // A gallery result without data has no image to crop, so nothing happens.
                if (data == null)
                    return;
                Uri imageUri = data.getData();
                cropImage(imageUri);
            } else if (requestCode == REQUEST_CAMERA) {
                // The camera result carries no usable URI when EXTRA_OUTPUT was set, so the stored
                // input URI is cropped instead.
                cropImage(mImageInputUri);
            }
        }
    }

    @Override
    protected void refreshAdapter() {
        // The adapter only exists after getAdapter has run, so the null check covers earlier
        // calls.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void cropImage(Uri uri) {
        // This crop action is an implicit intent that a device may not handle. The resolveActivity
        // check below decides between cropping and uploading directly.
        final Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // With return-data false and EXTRA_OUTPUT set, the crop handler writes the result to
        // profile.jpeg rather than returning a bitmap in the intent.
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageOutputUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            startActivityForResult(intent, REQUEST_CROP);
        } else {
            // No crop activity available: upload the image as picked
            Glide.with(AppController.sharedInstance()).load(uri).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(mProfileImageView);
            // Uploads the original camera or gallery image uncropped, resolving its URI to a file
            // path first.
            String path = FileUtils.getPath(getActivity(), uri);
            FileUploadService.uploadFile(getActivity(), path, "https://api.schoolportal.example/api/user/update-profile-image", -1L);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results follow the order of the request: camera first, then storage. The length check
        // also rejects the empty array delivered when the request is interrupted, which shows the
        // alert.
        if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showFile(requestCode);
        } else {
            Utils.showAlertDialog(getActivity(), getString(R.string.app_name), getString(R.string.error_api_permissions_not_granted));
        }
    }

    private void setProfileImage(String path) {
        // This can be called from saveUserRole before the header is inflated, in which case the
        // image update is skipped.
        if (mProfileImageView != null) {
            // A null or broken path shows the placeholder profile image.
            Glide.with(AppController.sharedInstance()).load(path).placeholder(R.drawable.ph_profile).error(R.drawable.ph_profile).dontAnimate().into(mProfileImageView);
        }
    }

    @Override
    protected void getUserRolesFromServer(boolean needUpdate) {
        // A forced update invalidates the cached roles response only when the network is
        // available. Offline, the queue may still answer from cache instead of failing.
        if (needUpdate && Utils.isNetworkAvailable(getActivity())) {
            VolleyHelper.getInstance().getRequestQueue().getCache().invalidate("https://api.schoolportal.example/api/user/roles-data", true);
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, "https://api.schoolportal.example/api/user/roles-data", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // The "result" field holds a JSON string that Gson maps onto UserRole. A
                    // missing field or parse error skips the save entirely.
                    String result = response.getString("result");
                    Gson gson = new Gson();
                    final UserRole userRole = gson.fromJson(result, UserRole.class);

                    saveUserRole(userRole);
                } catch (Exception e) {
                    // Malformed responses are ignored
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are dropped silently, leaving the session's role data unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("device-type", "android");
                // Every request identifies the device by its Firebase token and authenticates with
                // the session's x-auth-token.
                params.put("device-id", FirebaseInstanceId.getInstance().getToken());
                params.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getXAuthToken());

                return params;
            }
        };
        // Allows 60 seconds per attempt, with Volley's default retry count and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHelper.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    private void saveUserRole(final UserRole userRole) {
        // A null role means nothing is saved and the session keeps its previous role.
        if (userRole == null)
            return;

        Session session = PreferenceManager.sharedInstance().getSession();
        // The role is stored before the current user is checked, so it is saved even when no user
        // is active.
        session.setUserRole(userRole);

        User activeUser = session.getCurrentUser();
        if (activeUser == null)
            return;

        // Refresh the current user from the matching role entry
        List<Student> students = userRole.getStudents();
        // Students are searched first, then teachers, then school admins. The first entry whose id
        // matches, ignoring case, becomes the current user. For example, an id present in both the
        // students and teachers lists resolves to the student entry. If no list matches, the
        // current user is left as it was.
        if (students != null) {
            for (Student student : students) {
                if (student.getId().equalsIgnoreCase(activeUser.getId())) {
                    session.setCurrentUser(student);
                    setProfileImage(student.getProfileImage());
                    return;
                }
            }
        }

        List<Teacher> teachers = userRole.getTeachers();
        if (teachers != null) {
            for (Teacher teacher : teachers) {
                if (teacher.getId().equalsIgnoreCase(activeUser.getId())) {
                    session.setCurrentUser(teacher);
                    setProfileImage(teacher.getProfileImage());
                    return;
                }
            }
        }

        List<Teacher> admins = userRole.getSchoolAdmin();
        if (admins != null) {
            for (Teacher admin : admins) {
                if (admin.getId().equalsIgnoreCase(activeUser.getId())) {
                    session.setCurrentUser(admin);
                    setProfileImage(admin.getProfileImage());
                    return;
                }
            }
        }
    }
}
