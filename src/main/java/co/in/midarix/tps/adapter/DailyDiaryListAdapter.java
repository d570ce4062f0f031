/*
 * Feeds a list of diary entries to a diary list fragment and adds one spacer row after the last
 * entry. Each entry row shows the subject, note, priority mark, audio button, attachment link and
 * a horizontal image strip. The strip's DiaryImageAdapter calls back into this adapter when an
 * image is tapped. Visible controls depend on whether the session user, read once in the
 * constructor, is a Teacher. Only teachers see edit, delete and read-by buttons and student names.
 * Delete sends an authenticated DELETE through the shared Volley queue, and the success dialog's
 * OK button asks the fragment to reload its data with getDiaryData.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.DailyDiaryAddEditFragment;
import co.in.midarix.tps.fragment.DailyDiaryListFragment;
import co.in.midarix.tps.fragment.DocumentListFragment;
import co.in.midarix.tps.fragment.FileViewerFragment;
import co.in.midarix.tps.fragment.ReadByListFragment;
import co.in.midarix.tps.model.Diary;
import co.in.midarix.tps.model.Student;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DownloadUtils;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class DailyDiaryListAdapter extends BaseAdapter implements DiaryImageAdapter.OnAdapterInteractionListener {

    LayoutInflater mInflater;
    DailyDiaryListFragment mFragment;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EMPTY = 1;
    User mCurrentUser;
    private Context mContext;
    private List<Diary> mDiaryList;
    /**
     * Side length handed to each image strip: the window width divided by the column count from
     * resources, so a width of 1080 with 3 columns gives 360.
     */
    private int mImageSize;

    public DailyDiaryListAdapter(Context context, DailyDiaryListFragment fragment) {
        mContext = context;
        mFragment = fragment;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();

        int columns = context.getResources().getInteger(R.integer.no_of_columns);
        mImageSize = Utils.getWindowWidth() / columns;
    }

    public void setItems(List<Diary> diaryList) {
        // Only the reference is stored, so later changes made by the caller to the same list
        // object show up on the next redraw.
        mDiaryList = diaryList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // One extra row at the end for the empty spacer item
        if (mDiaryList != null && mDiaryList.size() > 0) {
            // For example, 3 diaries give a count of 4. A null or empty list gives 0, so a spacer
            // never appears on its own.
            return mDiaryList.size() + 1;
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        // The spacer position equals the list size and returns null, because no diary backs it.
        return mDiaryList != null && position < mDiaryList.size() ? mDiaryList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Two types make the list recycle spacer views and entry views separately, so a recycled
        // entry view always carries a filled holder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached when the list is non-empty, since getCount is 0 otherwise. Any position at
        // or past the size is the spacer.
        if (position < mDiaryList.size()) {
            return TYPE_ITEM;
        } else {
            return TYPE_EMPTY;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final int viewType = getItemViewType(position);

        if (convertView == null) {
            // Spacer rows also get a holder, left empty, so getTag always returns a ViewHolder.
            holder = new ViewHolder();
            if (viewType == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent, false);

            } else {
                convertView = mInflater.inflate(R.layout.list_item_diary, parent, false);
                holder.imgAll = (ImageView) convertView.findViewById(R.id.img_all);
                holder.imgPriority = (ImageView) convertView.findViewById(R.id.img_priority);
                holder.imgPlay = (ImageView) convertView.findViewById(R.id.img_play_audio);

                holder.cardView = (CardView) convertView.findViewById(R.id.cardView);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txt_title);
                holder.txtSubTitle = (TextView) convertView.findViewById(R.id.txt_sub_title);

                holder.txtNote = (TextView) convertView.findViewById(R.id.txt_note);

                holder.imgPlay = (ImageView) convertView.findViewById(R.id.img_play_audio);

                holder.imgEdit = (ImageView) convertView.findViewById(R.id.img_edit);
                holder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
                holder.imgResponse = (ImageView) convertView.findViewById(R.id.img_response);

                holder.imgRecyclerView = (RecyclerView) convertView.findViewById(R.id.imgRecyclerView);

                LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                holder.imgRecyclerView.setLayoutManager(layoutManager);
                // The image adapter is created once per inflated row and stays with the view as it
                // is recycled. Only its items are swapped during binding.
                holder.imgRecyclerView.setAdapter(new DiaryImageAdapter(false, DailyDiaryListAdapter.this, mImageSize));

                holder.attachmentTextView = (TextView) convertView.findViewById(R.id.text_attachments);
                holder.ShowAttachmentLayout = (LinearLayout) convertView.findViewById(R.id.show_attachment_layout);

            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (viewType == TYPE_EMPTY) {
            // The spacer has no data, so binding stops here.
            return convertView;
        }

        final Diary diary = mDiaryList.get(position);

        final List attachments = diary.getAttachments();
        if (attachments != null && attachments.size() > 0) {
            holder.ShowAttachmentLayout.setVisibility(View.VISIBLE);
            // The no_attachments format string receives the count and a singular or plural word,
            // so 2 attachments pick the attachments string and 1 picks attachment.
            final String attachmentText = String.format(Locale.ENGLISH, mContext.getString(R.string.no_attachments), attachments.size(),
                    attachments.size() > 1 ? mContext.getString(R.string.attachments) : mContext.getString(R.string.attachment));
            holder.attachmentTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            holder.attachmentTextView.setText(attachmentText);
            // A new listener is set on each bind, because a recycled row must not keep the
            // previous diary's attachments.
            holder.ShowAttachmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    FragmentTransaction transaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.fragment_container, DocumentListFragment.newInstance(attachments, attachmentText));
                    // The diary fragment is hidden under the added document list rather than
                    // replaced, so it keeps its state and shows again when back pops the
                    // transaction.
                    transaction.hide(mFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });
        } else {
            holder.ShowAttachmentLayout.setVisibility(View.GONE);
        }

        // Each branch sets both visibility states, because a recycled row may still hold the other
        // user's or diary's settings. For teachers, a named student replaces imgAll with the
        // student's full name.
        if (mCurrentUser instanceof Teacher) {
            Student student = diary.getStudent();
            if (student != null && !TextUtils.isEmpty(student.getFirstName())) {
                holder.imgAll.setVisibility(View.GONE);
                holder.txtSubTitle.setVisibility(View.VISIBLE);

                String studentFullName = Utils.getFullName(student.getFirstName(), student.getMiddleName(), student.getLastName());
                holder.txtSubTitle.setText(studentFullName);
            } else {
                holder.imgAll.setVisibility(View.VISIBLE);
                holder.txtSubTitle.setVisibility(View.GONE);
            }
        } else {
            // For other users, imgAll shows only when the diary has no student session id.
            if (TextUtils.isEmpty(diary.getStudentSessionId())) {
                holder.imgAll.setVisibility(View.VISIBLE);
            } else {
                holder.imgAll.setVisibility(View.GONE);
            }
        }

        if (diary.isHighPriority()) {
            holder.imgPriority.setVisibility(View.VISIBLE);
        } else {
            holder.imgPriority.setVisibility(View.GONE);
        }

        holder.txtTitle.setText(diary.getSubjectName());

        holder.imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = mFragment.getActivity().getSupportFragmentManager().beginTransaction();
                // The edit screen replaces the list fragment, unlike the attachment view, which is
                // added on top.
                transaction.replace(R.id.fragment_container, DailyDiaryAddEditFragment.newInstance(mContext.getString(R.string.title_edit_diary), diary));
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        holder.imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name), mContext.getString(R.string.message_confirm_delete), R.string.yes, R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The position captured at bind time picks the diary to delete.
                        deleteDiary(position);
                    }
                });
            }
        });

        if (diary.getAudio().size() > 0) {
            holder.imgPlay.setVisibility(View.VISIBLE);
            holder.imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first audio entry is opened. Its URL is the session's image base
                    // URL followed by the stored path.
                    String audioFile = PreferenceManager.sharedInstance().getSession().getImageBaseURL() + diary.getAudio().get(0);
                    DownloadUtils.openLink(mContext, audioFile, "audio/*");
                }
            });
        } else {
            holder.imgPlay.setVisibility(View.GONE);
        }

        if (mCurrentUser instanceof Teacher) {
            holder.imgEdit.setVisibility(View.VISIBLE);
            holder.imgDelete.setVisibility(View.VISIBLE);
            // The response button opens the read-by list for this diary's id.
            holder.imgResponse.setVisibility(View.VISIBLE);
            holder.imgResponse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReadByFragment(diary.getId());
                }
            });
        } else {
            holder.imgEdit.setVisibility(View.GONE);
            holder.imgDelete.setVisibility(View.GONE);
            holder.imgResponse.setVisibility(View.GONE);
        }

        holder.txtNote.setText(diary.getNote());

        // Visibility depends on getImage(), but the strip is filled from getConvertedFileItems().
        if (diary.getImage().size() > 0) {

            holder.imgRecyclerView.setVisibility(View.VISIBLE);
            if (holder.imgRecyclerView.getAdapter() instanceof DiaryImageAdapter) {
                ((DiaryImageAdapter) holder.imgRecyclerView.getAdapter()).setItems(diary.getConvertedFileItems());
            }
        } else {
            holder.imgRecyclerView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void deleteDiary(final int position) {

        // The dialog cannot be cancelled, so the user waits until the response or error listener
        // dismisses it.
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // The request path ends with the id of the diary at the given position.
        String URL = "https://api.school-diary.example/api/" + "daily-diary/" + mDiaryList.get(position).getId();

        JsonObjectRequest volleyGetRequest = new JsonObjectRequest(Request.Method.DELETE, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                pDialog.dismiss();
                try {
                    // The local list is left untouched. The entry disappears only after the OK
                    // button triggers the fragment's reload.
                    showMessage(mContext, mContext.getString(R.string.app_name), "Diary Data Successfully Deleted");

                } catch (Exception e) {
                    Utils.showUnknownError(mContext);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pDialog.dismiss();
                // On failure no reload happens, so the list still shows the entry.
                Utils.showNetworkError(mContext, error, false, null);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The session's user token is sent in the x-auth-token header on every attempt.
                headers.put("x-auth-token", PreferenceManager.sharedInstance().getSession().getUserToken());
                return headers;
            }
        };
        // The timeout is 60000 ms, with one retry and a backoff multiplier of 1.0, so the retry
        // waits the same 60 seconds.
        volleyGetRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));

        VolleyHelper.getInstance().addToRequestQueue(volleyGetRequest);
    }

    private void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Dismissing and reloading are tied to OK, and the dialog is not cancellable, so a
                // delete is always followed by a fresh fetch.
                mFragment.getDiaryData();
            }
        });
        builder.show();
    }

    @Override
    public void onImageClick(DiaryImageAdapter adapter, int position) {

        // Casts mContext to BaseActivity, so the adapter must be built with that activity as its
        // context or this throws.
        FragmentManager fragmentManager = ((BaseActivity) mContext).getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The viewer gets the strip's full item list and the tapped position, so it can open on
        // the chosen file.
        ft.replace(R.id.fragment_container, FileViewerFragment.newInstance(adapter.getItems(), position, false));
        ft.addToBackStack(null);
        ft.commit();
    }


    @Override
    public void onAddImageClick(int position) {
    }

    private void openReadByFragment(String diaryId) {
        FragmentTransaction transaction = ((BaseActivity) mContext).getSupportFragmentManager().beginTransaction();
        // Opened in place of the list with the diary's id and the read_by string as its title.
        transaction.replace(R.id.fragment_container, ReadByListFragment.newInstance(mContext.getString(R.string.read_by), diaryId, 0));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Entry rows fill every field. Spacer rows keep an all-null holder that is never read.
     */
    private static class ViewHolder {

        CardView cardView;
        TextView txtTitle, txtSubTitle, txtNote, attachmentTextView;
        ImageView imgAll, imgPriority, imgPlay, imgEdit, imgDelete, imgResponse;
        RecyclerView imgRecyclerView;
        LinearLayout ShowAttachmentLayout;
    }
}
