/*
 * Shows a list of parent consent records and lets the current user act on each one, with different
 * behaviour for teachers and for other users. getView binds each row from mItems. Teachers see a
 * read-only numbered option list, a link to the responses screen and, when allowed, edit and
 * delete buttons. Other users see accept and decline buttons, the options as radio buttons or
 * checkboxes, and an optional terms checkbox, and can save a response. Saving sends a POST and
 * deleting sends a DELETE through the shared Volley queue. Either success asks the host fragment
 * to reload through getParentConsentData, and the fragment's mIsArchived flag switches the row
 * controls to read-only.
 */
package co.in.midarix.tps.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import co.in.midarix.tps.R;
import co.in.midarix.tps.api.VolleyHelper;
import co.in.midarix.tps.fragment.ParentConsentAddEditFragment;
import co.in.midarix.tps.fragment.ParentConsentListFragment;
import co.in.midarix.tps.fragment.ParentConsentResponseFragment;
import co.in.midarix.tps.fragment.TermConditionFragment;
import co.in.midarix.tps.model.ParentConsent;
import co.in.midarix.tps.model.Teacher;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParentConsentListAdapter extends BaseAdapter {

    /**
     * Used for inflation, string lookups, dialogs and toasts, so it must be a context that can
     * show dialogs.
     */
    private Context mContext;
    /**
     * Stays null until setItems is called. While it is null, getCount returns 0 and no row is
     * bound.
     */
    private List<ParentConsent> mItems;

    /**
     * Item view type for rows that bind a ParentConsent.
     */
    private static final int TYPE_ITEM = 0;
    /**
     * View type for the single spacer row after the last item.
     */
    private static final int TYPE_EMPTY = 1;

    /**
     * Read once from the session when the adapter is built. Every role check in getView uses this
     * snapshot, so a later change of user in the session is not seen here.
     */
    private User mCurrentUser;
    /**
     * Host fragment. It supplies mIsArchived, the activity used for fragment transactions, and
     * getParentConsentData, which reloads the list after a save or delete.
     */
    private ParentConsentListFragment mParentConsentListFragment;
    private LayoutInflater mInflater;

    public ParentConsentListAdapter(Context context,ParentConsentListFragment consentListFragment) {
        this.mContext = context;
        this.mParentConsentListFragment = consentListFragment;
        mCurrentUser = PreferenceManager.sharedInstance().getSession().getCurrentUser();
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list reference rather than a copy and redraws the rows. Later changes to
     * that list show up only after another notifyDataSetChanged.
     */
    public void setItems(List<ParentConsent> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two types returned by getItemViewType. ListView then only hands back a
        // recycled view of the same type, so a spacer view is never bound as a consent row.
        return 2;
    }

    /**
     * For example, 3 items give 4 rows: positions 0 to 2 are consents and position 3 is the
     * spacer. A null or empty list gives 0 rows, so the spacer never appears alone.
     */
    @Override
    public int getCount() {
        // One extra row for the trailing empty space
        return mItems != null && mItems.size() > 0 ? mItems.size() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the spacer position, because position equals mItems.size() there.
        return mItems != null && position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the adapter offers no stable ids.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions below the list size are consents, and the one extra position from getCount is
        // the spacer.
        if (position < mItems.size()) {
            return TYPE_ITEM;
        }
        return TYPE_EMPTY;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;

        // ViewHolder pattern: the child views are looked up once per inflated view and kept in the
        // tag. Spacer views get an empty holder whose fields all stay null.
        if (convertView == null) {
            holder = new ViewHolder();
            if (type == TYPE_EMPTY) {
                convertView = mInflater.inflate(R.layout.item_empty_space, parent,false);
            } else {
                convertView = mInflater.inflate(R.layout.list_item_parent_consent,parent, false);
                holder.txtConsent = (TextView) convertView.findViewById(R.id.txt_consent);
                holder.txtVisibleDate = (TextView) convertView.findViewById(R.id.txt_visible_date);
                holder.txtDescription = (TextView) convertView.findViewById(R.id.txt_description);
                holder.txtOptionType = (TextView) convertView.findViewById(R.id.txt_option_type);
                holder.layoutOptions = (LinearLayout) convertView.findViewById(R.id.layout_options);
                holder.radioGroupResponse = (RadioGroup) convertView.findViewById(R.id.radio_group_response);
                holder.rbAccept = (RadioButton) convertView.findViewById(R.id.radio_accept);
                holder.rbDecline = (RadioButton) convertView.findViewById(R.id.radio_decline);
                holder.cbTernCondition = (CheckBox) convertView.findViewById(R.id.cb_term_condition);
                holder.txtTermConditionLink = (TextView) convertView.findViewById(R.id.txt_term_condition);
                holder.btnSave = (Button) convertView.findViewById(R.id.btn_save);
                holder.imgResponse = (ImageView) convertView.findViewById(R.id.img_response);
                holder.btnEdit = (ImageView) convertView.findViewById(R.id.btn_edit);
                holder.btnDelete = (ImageView) convertView.findViewById(R.id.btn_delete);
                holder.txtReadMore = (TextView) convertView.findViewById(R.id.txt_read_more);
                // The read-more label is parsed as HTML once, when the view is inflated, and is
                // not reset on rebinding.
                holder.txtReadMore.setText(Html.fromHtml(mContext.getString(R.string.read_more)));
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Spacer rows have nothing to bind.
        if (type == TYPE_EMPTY) {
            return convertView;
        }
        // Final so the click listeners created below can capture the consent for this row.
        final ParentConsent consent = mItems.get(position);

        String title = consent.getTitle();
        // Normalised to an empty string because title.length() is used later for the admin suffix
        // span.
        if (title == null) {
            title = "";
        }
        holder.txtConsent.setText(title);
        // Converts the ISO 8601 visible date into a day, short month and year form for display.
        String visibleDate = DateTimeHelper.getDDMMMYYYYFromISO8601DATEFORMAT(consent.getVisibleDate());

        String visible = mContext.getString(R.string.visible_upto) + ": " + visibleDate;
        holder.txtVisibleDate.setText(visible);
        String desc = consent.getDescription();
        if (TextUtils.isEmpty(desc)) {
            holder.txtDescription.setVisibility(View.GONE);
            holder.txtReadMore.setVisibility(View.GONE);
        } else {
            holder.txtDescription.setVisibility(View.VISIBLE);
            holder.txtDescription.setText(consent.getDescription());
            // Descriptions of 400 or more characters collapse to 3 lines with a read-more link
            // until the user expands them. The expanded flag lives on the model, so it survives
            // view recycling. For example, a 450-character description shows 3 lines, and tapping
            // read more sets expanded and redraws it at full length.
            if (!consent.isExpanded() && desc.length() >= 400) {
                holder.txtDescription.setMaxLines(3);
                holder.txtReadMore.setVisibility(View.VISIBLE);
                holder.txtReadMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        consent.setExpanded(true);
                        notifyDataSetChanged();
                    }
                });
            } else {
                // Resets the line limit because a recycled view may still hold the 3-line limit
                // from another row.
                holder.txtDescription.setMaxLines(Integer.MAX_VALUE);
                holder.txtReadMore.setVisibility(View.GONE);
            }
        }
        // Final because the save listener reads it to decide whether a choice is required.
        final List<String> options = consent.getOptions();

        if (options != null && options.size() > 0) {
            holder.layoutOptions.setVisibility(View.VISIBLE);

            // Teachers only see the options as numbered text. The container is cleared first
            // because a recycled row may hold another consent's options.
            if (mCurrentUser instanceof Teacher) {
                holder.txtOptionType.setVisibility(View.VISIBLE);
                holder.layoutOptions.removeAllViews();

                String choice = mContext.getString(R.string.choice) + " ";

                if (consent.isSingleChoice()) {
                    choice = choice + mContext.getString(R.string.single_choice);
                } else {
                    choice = choice + mContext.getString(R.string.multiple_choice);
                }
                holder.txtOptionType.setText(choice);
                for (int i = 0; i < options.size(); i++) {
                    // Inflated without a parent, so any layout params in the view's XML root are
                    // not applied.
                    TextView optionText = (TextView) mInflater.inflate(R.layout.view_textview, null);
                    optionText.setText(Integer.toString(i + 1) + ". " + options.get(i));
                    holder.layoutOptions.addView(optionText);
                }

            } else {
                // For other users, the previously saved response options, if any, are passed in so
                // the rebuilt controls show them as selected.
                List<String> responseOptions = consent.getResponse() != null ? consent.getResponse().getResponseOptions() : null;
                if (consent.isSingleChoice()) {
                    createRadioButtonUI(holder.layoutOptions, options, responseOptions);
                } else {
                    createCheckBoxUI(holder.layoutOptions, options, responseOptions);
                }
            }
        } else {
            // With no options, the option label and container are hidden in both roles.
            holder.txtOptionType.setVisibility(View.GONE);
            holder.layoutOptions.setVisibility(View.GONE);
        }

        if (mCurrentUser instanceof Teacher) {

            // Edit and delete appear only when the list is not archived, the consent is editable,
            // and the teacher is a school admin or the consent's author. The author check compares
            // user ids without regard to case.
            if (!mParentConsentListFragment.mIsArchived
                    && consent.isEditable()
                    && (((Teacher) mCurrentUser).isSchoolAdmin() || mCurrentUser.getId().equalsIgnoreCase(consent.getUserId()))) {

                holder.btnEdit.setVisibility(View.VISIBLE);
                holder.btnDelete.setVisibility(View.VISIBLE);

                holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name),
                                mContext.getString(R.string.message_confirm_delete),
                                R.string.yes, R.string.no,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Uses the position this row was bound with, so the id is
                                        // looked up in mItems only when the user confirms.
                                        deleteConsent(position);
                                    }
                                });
                    }
                });
                holder.btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces the content of fragment_container with the editor and adds the
                        // change to the back stack, so Back returns to this list.
                        FragmentManager fragmentManager = mParentConsentListFragment.getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                        fragmentTransaction.replace(R.id.fragment_container, ParentConsentAddEditFragment.newInstance(
                                mParentConsentListFragment.getString(R.string.edit_parent_consent),
                                consent, false));
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                    }
                });
            } else {
                holder.btnEdit.setVisibility(View.GONE);
                holder.btnDelete.setVisibility(View.GONE);
            }
            // Teachers do not answer consents, so every response control is hidden and the icon
            // that opens the responses screen is shown instead.
            holder.radioGroupResponse.setVisibility(View.GONE);
            holder.btnSave.setVisibility(View.GONE);
            holder.cbTernCondition.setVisibility(View.GONE);
            holder.txtTermConditionLink.setVisibility(View.GONE);
            holder.imgResponse.setVisibility(View.VISIBLE);
            holder.imgResponse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FragmentManager fragmentManager = mParentConsentListFragment.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, ParentConsentResponseFragment
                            .newInstance("Parent Consent Responses", mItems.get(position).getId(), mItems.get(position).getTitle()));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            String appendText;

            Teacher teacher = (Teacher) mCurrentUser;

            // For school admins, a smaller grey suffix is added to the title. It reads "for
            // school" when the consent targets as many classes as the admin has, and otherwise the
            // singular or plural class wording.
            if (teacher.isSchoolAdmin()) {
                int currentLength = title.length();

                List<String> classIds = consent.getClassIds();
                int classCount = classIds.size();

                if (teacher.getClasses().size() == classCount) {
                    appendText = String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg),
                            mContext.getString(R.string.for_school)
                    );
                    appendText = title + appendText;
                    SpannableString spannableString = new SpannableString(appendText);
                    // The span runs from the end of the plain title to the end of the combined
                    // text, so only the suffix is styled. For example, with the title "Trip", the
                    // span starts at 4.
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), currentLength, appendText.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), currentLength, appendText.length(), 0);

                    holder.txtConsent.setText(spannableString);

                } else {
                    String msg;
                    // A count of 0 or 1 uses the singular wording.
                    if (classCount <= 1) {
                        msg = mContext.getString(R.string.for_class);
                    } else {
                        msg = mContext.getString(R.string.for_classes);
                    }
                    appendText = title + String.format(Locale.ENGLISH, mContext.getString(R.string.level_msg), msg);
                    SpannableString spannableString = new SpannableString(appendText);
                    spannableString.setSpan(new RelativeSizeSpan(0.7f), currentLength, appendText.length(), 0);
                    spannableString.setSpan(new ForegroundColorSpan(Color.GRAY), currentLength, appendText.length(), 0);
                    holder.txtConsent.setText(spannableString);
                }

            }
        } else {
            // Non-teacher path: the accept and decline group is shown and the responses icon is
            // hidden.
            holder.radioGroupResponse.setVisibility(View.VISIBLE);
            holder.imgResponse.setVisibility(View.GONE);
            // The terms checkbox and link appear only when the consent has terms text. The save
            // handler checks the checkbox only while it is visible.
            if (TextUtils.isEmpty(consent.getTermsAndConditions())) {
                holder.cbTernCondition.setVisibility(View.GONE);
                holder.txtTermConditionLink.setVisibility(View.GONE);
            } else {
                holder.cbTernCondition.setVisibility(View.VISIBLE);
                holder.txtTermConditionLink.setVisibility(View.VISIBLE);
            }
            // Opens the terms screen with this consent's terms text, again added to the back
            // stack.
            holder.txtTermConditionLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fragmentManager = mParentConsentListFragment.getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.fragment_container, TermConditionFragment
                            .newInstance(mContext.getResources().getString(R.string.title_term_conditions), consent.getTermsAndConditions()));
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            // Cleared first because a recycled row may still show another consent's answer. A
            // saved response is recognised by having an id, and its accept flag chooses which
            // button to check.
            holder.radioGroupResponse.clearCheck();
            if (consent.getResponse() != null && consent.getResponse().getId() != null) {
                if (consent.getResponse().isAccept()) {
                    holder.rbAccept.setChecked(true);
                } else {
                    holder.rbDecline.setChecked(true);
                }
            }
            // Archived lists are read-only: Save is hidden and the answer controls are disabled.
            // The option controls were already disabled in createRadioButtonUI and
            // createCheckBoxUI.
            if (mParentConsentListFragment.mIsArchived) {
                holder.btnSave.setVisibility(View.GONE);
                holder.rbAccept.setEnabled(false);
                holder.rbDecline.setEnabled(false);
                holder.cbTernCondition.setEnabled(false);
            } else {
                holder.btnSave.setVisibility(View.VISIBLE);
                holder.rbAccept.setEnabled(true);
                holder.rbDecline.setEnabled(true);
                holder.cbTernCondition.setEnabled(true);
                // Options stay enabled only while Accept is checked, since a decline sends no
                // choices.
                setEnabledChild(holder.layoutOptions, consent.isSingleChoice(), holder.rbAccept.isChecked());
            }

            // Later taps keep the options in step: choosing Accept enables them and choosing
            // Decline disables them.
            holder.radioGroupResponse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    setEnabledChild(holder.layoutOptions, consent.isSingleChoice(), holder.rbAccept.getId() == checkedId);
                }
            });
        }
        // Validates before posting. Accept requires the terms box when it is visible, plus one
        // radio choice for single choice or at least one checkbox for multiple choice. Decline
        // posts an empty choice list. If neither is checked, a toast asks for an answer. For
        // example, Accept with two of three boxes ticked posts those two labels.
        holder.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                List<String> selectedChoicesv = new ArrayList<>();
                if (holder.rbAccept.isChecked()) {
                    if (holder.cbTernCondition.getVisibility() == View.VISIBLE && !holder.cbTernCondition.isChecked()) {
                        Toast.makeText(mContext, mContext.getString(R.string.message_accept_term_conditions), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (options != null && options.size() > 0) {
                        int count = holder.layoutOptions.getChildCount();
                        if (consent.isSingleChoice()) {
                            // createRadioButtonUI puts a single RadioGroup at index 0 of the
                            // options container.
                            RadioGroup radioGroup = (RadioGroup) holder.layoutOptions.getChildAt(0);
                            if (radioGroup != null) {
                                // A result of -1 means nothing is checked. The radio ids are the
                                // option indexes starting at 0, so they never clash with -1.
                                if (radioGroup.getCheckedRadioButtonId() == -1) {
                                    Toast.makeText(mContext, mContext.getString(R.string.message_select_one_choice), Toast.LENGTH_LONG).show();
                                    return;
                                } else {
                                    RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                                    // The option label itself is sent as the chosen value.
                                    String choice = radioButton.getText().toString();
                                    selectedChoicesv.add(choice);
                                }
                            }
                        } else {

                            for (int i = 0; i < count; i++) {
                                // In multiple-choice mode the container holds only the checkboxes
                                // added by createCheckBoxUI.
                                CheckBox cb = (CheckBox) holder.layoutOptions.getChildAt(i);
                                if (cb.isChecked()) {
                                    selectedChoicesv.add(cb.getText().toString());
                                }
                            }

                            if (selectedChoicesv.size() <= 0) {
                                Toast.makeText(mContext, mContext.getString(R.string.message_select_one_choice), Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }

                } else if (!holder.rbDecline.isChecked()) {
                    Toast.makeText(mContext, mContext.getString(R.string.message_accept_decline_first), Toast.LENGTH_LONG).show();
                    return;
                }

                // The accept flag is read again from the radio button. The list is empty for a
                // decline.
                postParentResponse(consent.getId(), holder.rbAccept.isChecked(), selectedChoicesv);
            }
        });
        return convertView;
    }

    /**
     * Enables or disables every option control. For single choice it walks the RadioGroup at index
     * 0, and otherwise the container's direct children. Any exception is swallowed. For example,
     * when a consent has no options, getChildAt(0) returns null and nothing changes.
     */
    private void setEnabledChild(LinearLayout layoutOptions, boolean isSingleChoice, boolean isEnabled) {
        try {
            int count;
            if (isSingleChoice) {
                RadioGroup radioGroup = (RadioGroup) layoutOptions.getChildAt(0);
                count = radioGroup.getChildCount();
                for (int i = 0; i < count; i++) {
                    radioGroup.getChildAt(i).setEnabled(isEnabled);
                }
            } else {
                count = layoutOptions.getChildCount();
                for (int i = 0; i < count; i++) {
                    layoutOptions.getChildAt(i).setEnabled(isEnabled);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the options as one vertical RadioGroup. Each button's id is its index, and a button
     * starts checked when its label matches the first saved response option, ignoring case.
     */
    private void createRadioButtonUI(LinearLayout optionLayout, List<String> options, List<String> responseOptions) {
        optionLayout.removeAllViews();
        RadioGroup radioGroupOptions = new RadioGroup(mContext);
        radioGroupOptions.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < options.size(); i++) {

            final RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.view_radiobutton, null);
            // Ids 0 to n-1 are unique only within this group, which is enough for
            // getCheckedRadioButtonId and findViewById on the group.
            radioButton.setId(i);
            radioButton.setText(options.get(i));
            if (mParentConsentListFragment.mIsArchived) {
                radioButton.setEnabled(false);
            } else {
                radioButton.setEnabled(true);
            }
            if (responseOptions != null && responseOptions.size() > 0 && options.get(i).equalsIgnoreCase(responseOptions.get(0))) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            radioGroupOptions.addView(radioButton);
        }
        optionLayout.addView(radioGroupOptions);
    }

    /**
     * Rebuilds the options as checkboxes added straight to the container. Each one starts checked
     * when its label matches any saved response option, ignoring case.
     */
    private void createCheckBoxUI(LinearLayout optionLayout, List<String> options, List<String> responseOptions) {
        optionLayout.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            // The container is passed as the parent only so layout params are created.
            // attachToRoot is false, and addView below attaches the view.
            final CheckBox checkBox = (CheckBox) mInflater.inflate(R.layout.view_checkbox, optionLayout, false);
            checkBox.setId(i);
            checkBox.setText(options.get(i));
            if (mParentConsentListFragment.mIsArchived) {
                checkBox.setEnabled(false);
            } else {
                checkBox.setEnabled(true);
            }
            if (responseOptions != null && responseOptions.size() > 0) {
                String option = options.get(i);
                int count = responseOptions.size();
                for (int j = 0; j < count; j++) {
                    if (option.equalsIgnoreCase(responseOptions.get(j))) {
                        checkBox.setChecked(true);
                        break;
                    }
                }
            }
            optionLayout.addView(checkBox);
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, then posts the consent id, the accept flag
     * and the chosen options as JSON. On success it shows a confirmation whose OK button reloads
     * the list. On failure it dismisses the dialog and shows the network error.
     */
    private void postParentResponse(String consentId, boolean isAccept, List<String> responses) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("parent_consent_id", consentId);
            postObject.put("is_accept", isAccept);
            postObject.put("response_options", new JSONArray(responses));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, "https://backend.example/api/parent-consent-response"
                , postObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        Utils.showConfirmDialog(mContext, mContext.getString(R.string.app_name),
                                mContext.getString(R.string.response_submitted_successfully),
                                android.R.string.ok, -1,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        mParentConsentListFragment.getParentConsentData();
                                    }
                                });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {
            // The session token is read when Volley builds the headers, not when the request is
            // created.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String token = PreferenceManager.sharedInstance().getSession().getUserToken();
                params.put("x-auth-token", token);
                return params;
            }
        };
        // Timeout of 60000 ms, one retry, and a backoff multiplier of 1, so the retry gets the
        // same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        VolleyHelper volleyHelper = VolleyHelper.getInstance();
        volleyHelper.addToRequestQueue(request);
    }

    /**
     * Sends a DELETE with no body for the consent at the given position, behind the same kind of
     * progress dialog. On success, showMessage's OK button triggers the reload.
     */
    private void deleteConsent(int position) {
        final ProgressDialog pDialog = new ProgressDialog(mContext);
        pDialog.setMessage(mContext.getString(R.string.please_wait));
        pDialog.setCancelable(false);
        pDialog.show();

        // Reads mItems when the user confirms, so the list must still hold this consent at that
        // position.
        String url = "https://backend.example/api/parent-consent/" + mItems.get(position).getId();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.DELETE, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        pDialog.dismiss();
                        // Any exception while building the success dialog falls back to the
                        // generic unknown-error message.
                        try {
                            showMessage(mContext, mContext.getString(R.string.app_name),
                                    mContext.getString(R.string.parent_consent_deleted));
                        } catch (Exception e) {
                            Utils.showUnknownError(mContext);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pDialog.dismiss();
                        Utils.showNetworkError(mContext, error, false, null);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String token = PreferenceManager.sharedInstance().getSession().getUserToken();
                params.put("x-auth-token", token);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        VolleyHelper volleyHelper = VolleyHelper.getInstance();
        volleyHelper.addToRequestQueue(request);
    }

    /**
     * The dialog cannot be cancelled, so only its OK button closes it. That button also reloads
     * the list from the fragment.
     */
    private void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mParentConsentListFragment.getParentConsentData();

            }
        });
        builder.show();
    }


    /**
     * Caches the child views of a consent row. In holders made for spacer rows every field stays
     * null, which is safe because getView returns before touching them.
     */
    private static class ViewHolder {
        TextView txtConsent;
        TextView txtVisibleDate;

        TextView txtDescription;
        TextView txtOptionType;
        LinearLayout layoutOptions;

        RadioGroup radioGroupResponse;
        RadioButton rbAccept;
        RadioButton rbDecline;
        CheckBox cbTernCondition;
        TextView txtTermConditionLink;
        Button btnSave;
        ImageView imgResponse;
        ImageView btnEdit;
        ImageView btnDelete;
        TextView txtReadMore;
    }
}
