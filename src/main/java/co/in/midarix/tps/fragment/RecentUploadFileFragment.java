/*
 * Shows one gallery file. Images are loaded into an ImageView with a retry view; other types get
 * an icon, their title and an open button. For images only, an options menu offers download and,
 * when tagging is enabled, tagging and an edit dialog. Saving a new title or reference number
 * sends a PUT request. On success it updates the held FileItem and the toolbar, and raises
 * GalleryFragment.IS_ITEM_CHANGED.
 */
package co.in.midarix.tps.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.utils.DownloadUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecentUploadFileFragment extends BaseFragment {
    private static final String ARG_ITEM = "ARG_ITEM";
    private static final String ARG_TAG = "ARG_TAG";
    private FileItem mItem;
    /**
     * Stays false unless the argument sets it; it controls whether the tag and edit actions are
     * shown.
     */
    private boolean mShowTag = false;

    public static RecentUploadFileFragment newInstance(FileItem item, boolean showTag) {
        RecentUploadFileFragment fragment = new RecentUploadFileFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_ITEM, item);
        args.putBoolean(ARG_TAG, showTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mItem = (FileItem) getArguments().getSerializable(ARG_ITEM);
            mShowTag = getArguments().getBoolean(ARG_TAG);
        }

        // The options menu is enabled only for images, so onCreateOptionsMenu never runs for other
        // types and their only way to open the file is the open button.
        if ("images".equalsIgnoreCase(mItem.getFileType())) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_file_viewer, menu);
        // Tag and edit are made visible only here, when tagging was requested and the file is an
        // image.
        if (mShowTag && "images".equalsIgnoreCase(mItem.getFileType())) {
            menu.findItem(R.id.action_tag).setVisible(true);
            menu.findItem(R.id.action_edit).setVisible(true);
        }
        // The download action is shown or hidden each time the menu is built, according to the
        // item's isAllowDownload flag.
        menu.findItem(R.id.action_download).setVisible(mItem.isAllowDownload());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_tag:
                // The tag screen replaces this fragment in the same container and is added to the
                // back stack, so Back returns here.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_container, TagPictureFragment.newInstance(mItem));
                ft.addToBackStack(null);
                ft.commit();
                return true;

            case R.id.action_download:
                DownloadUtils.openIfExistsElseDownload(getActivity(), mItem);
                return true;
            case R.id.action_edit:
                addEditDirectoryPopup(mItem);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String type = mItem.getFileType();
        // Images and other files use different layouts; both layouts contain the imageView that is
        // looked up next.
        View view = inflater.inflate("images".equalsIgnoreCase(type)
                ? R.layout.fragment_recent_image : R.layout.fragment_recent_file, container, false);
        ImageView imageView = view.findViewById(R.id.imageView);
        if ("images".equalsIgnoreCase(type)) {
            final View retryView = view.findViewById(R.id.retryView);
            // The image starts hidden, and nothing else in this fragment makes it visible; that is
            // left to Utils.loadImageAsBitmap, which also receives the progress bar and the retry
            // view.
            imageView.setVisibility(View.GONE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            final ProgressBar progressBar = view.findViewById(R.id.progressBar);

            // Retry repeats the same load with the local path and the URL.
            retryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.loadImageAsBitmap(imageView, progressBar, mItem.localFilePath, mItem.getUrl(), retryView);
                }
            });

            Utils.loadImageAsBitmap(imageView, progressBar, mItem.localFilePath, mItem.getUrl(), retryView);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            // Video and audio get fixed icons, and docs get an icon chosen by the item; any other
            // type leaves the image empty.
            if ("video".equalsIgnoreCase(type)) {
                imageView.setImageResource(R.drawable.ic_videocam_black_24dp);
            } else if ("audio".equalsIgnoreCase(type)) {
                imageView.setImageResource(R.drawable.ic_mic_black_24dp);
            } else if ("doc".equalsIgnoreCase(type)) {
                imageView.setImageResource(mItem.getIconFromExt());
            }
            ((TextView) view.findViewById(R.id.textView)).setText(mItem.getTitle());
            view.findViewById(R.id.openBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadUtils.openIfExistsElseDownload(getActivity(), mItem);
                }
            });
        }
        return view;
    }

    /**
     * Non-image files get a layout with only a name field; images also get a reference-number
     * field.
     */
    private void addEditDirectoryPopup(final FileItem item) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialoglayout = null;
        if (!"images".equalsIgnoreCase(item.getFileType())) {
            dialoglayout = inflater.inflate(R.layout.simple_edittext, null);
        } else {

            dialoglayout = inflater.inflate(R.layout.view_edit_gallery_file, null);
        }
        final AlertDialog alert = new AlertDialog.Builder(getContext())
                .setView(dialoglayout)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(android.R.string.cancel, null).create();
        final EditText editText = dialoglayout.findViewById(R.id.editText);
        // findViewById returns null when the inflated layout has no reference field, which is why
        // every later use checks for null.
        final EditText referenceView = dialoglayout.findViewById(R.id.referenceView);
        editText.setHint(getString(R.string.enter_name));
        if (item != null) {
            editText.setText(item.getTitle());
            if (referenceView != null) {
                referenceView.setText(item.getReferenceNo());
            }
        }
        // Replace the positive button's listener so the dialog stays open on validation errors
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Dialog buttons exist only after show(), so the click handler is attached in
                // onShow rather than through the builder.
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editText.setError(null);
                        final String title = editText.getText().toString().trim();
                        // A title made only of spaces trims to empty, so an error is shown and the
                        // dialog stays open.
                        if (TextUtils.isEmpty(title)) {
                            editText.setError(getString(R.string.error_validation_field_required));
                            editText.requestFocus();
                            return;
                        }
                        // A null reference means the field does not exist; renameFile then leaves
                        // reference_number out of the body.
                        String ref = referenceView != null ? referenceView.getText().toString().trim() : null;
                        renameFile(item, title, ref);
                        alert.dismiss();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Sends the new title, and the reference number if any, as a JSON PUT request, and updates the
     * local state only after the server answers successfully.
     */
    private void renameFile(FileItem item, final String title, final String referenceNo) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            // An empty or null reference is left out of the body rather than sent as an empty
            // string.
            if (!TextUtils.isEmpty(referenceNo)) {
                jsonObject.put("reference_number", referenceNo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Context context = getActivity();
        final ProgressDialog pDialog = new ProgressDialog(context);
        pDialog.setMessage(getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The file id is appended to the gallery path, so item 15 is sent to ".../api/gallery/15".
        String url = "https://api.tps.example/api/gallery/" + item.getId();

        JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.PUT,
                url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pDialog.dismiss();
                // The static flag is set so that GalleryFragment can tell an item was changed; the
                // item and the toolbar title are then updated to match the server.
                GalleryFragment.IS_ITEM_CHANGED = true;
                mItem.setTitle(title);
                mItem.setReferenceNo(referenceNo);
                setToolbarTitle(title);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // On failure the dialog has already closed and mItem keeps its old title and
                // reference.
                Utils.showNetworkError(context, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The session token is sent in the x-auth-token header, the same way as the app's
                // other requests.
                Map<String, String> params = new HashMap<>();
                params.put("x-auth-token", PreferenceManager
                        .sharedInstance().getSession().getUserToken());
                return params;
            }
        };
        VolleyHelper.getInstance().addToRequestQueue(objectRequest);
    }
}
