/*
 * Binds birthday invitation records into rows showing a title, an optional description, a timing
 * line, an address, a date and an optional location icon. setData swaps in the list together with
 * a flag that shows or hides the edit icon on every row. Tapping a row's location icon hands that
 * row's record to the AdapterInteractionListener given at construction. Date and time text come
 * from DateTimeHelper conversions of the record's string fields.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.BirthdayInvitationListModel;
import co.in.midarix.tps.utils.DateTimeHelper;

import java.util.List;

public class BirthdayInvitationListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    private static final int TYPE_EMPTY = 1;
    private Context mContext;

    private AdapterInteractionListener mAdapterInteractionListener;

    public interface AdapterInteractionListener {
        void onLocationClick(BirthdayInvitationListModel invitation);
    }


    private static class ViewHolder {
        TextView partyTitle, partyDate, partyDesc, partyTime, partyLocation;
        ImageView partyLocationImg, partyEditIcon;
    }

    private List<BirthdayInvitationListModel> mItemsList;
    /**
     * Set only through setData, and decides the edit icon's visibility for all rows at once.
     */
    private boolean mIsInvites;

    public BirthdayInvitationListAdapter(Context context, AdapterInteractionListener interactionListener) {
        this.mContext = context;
        this.mAdapterInteractionListener = interactionListener;
        mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<BirthdayInvitationListModel> items, boolean isInvites) {
        this.mItemsList = items;
        this.mIsInvites = isInvites;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        // Returns 0 both for a null list and for an empty one, so the list view can ask for the
        // count before setData is ever called.
        if (mItemsList != null && mItemsList.size() > 0) {
            return mItemsList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int pos) {
        // A null list, or a position at or past the end, gives null instead of throwing.
        if (mItemsList != null && pos < mItemsList.size()) {

            return mItemsList.get(pos);
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;
        int type = getItemViewType(pos);

        if (view == null) {
            holder = new ViewHolder();
            if (type == TYPE_EMPTY) {
                view = mInflater.inflate(R.layout.item_empty_space, parent, false);
            } else {
                view = mInflater.inflate(R.layout.list_item_invitation_list, parent, false);
                holder.partyTitle = (TextView) view.findViewById(R.id.txt_party_title);
                holder.partyDesc = (TextView) view.findViewById(R.id.txt_party_description);
                holder.partyDate = (TextView) view.findViewById(R.id.txt_party_date);
                holder.partyTime = (TextView) view.findViewById(R.id.txt_party_start_time);
                holder.partyLocation = (TextView) view.findViewById(R.id.txt_party_location);
                holder.partyLocationImg = (ImageView) view.findViewById(R.id.img_party_location);
                holder.partyEditIcon = (ImageView) view.findViewById(R.id.img_party_edit);
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Visibility is set on every bind, in both directions, because a recycled row may still
        // carry the value from its previous record.
        if (mIsInvites) {
            holder.partyEditIcon.setVisibility(View.VISIBLE);
        } else {
            holder.partyEditIcon.setVisibility(View.GONE);
        }

        final BirthdayInvitationListModel item = mItemsList.get(pos);

        holder.partyTitle.setText(item.getTitle());
        // An empty or null description hides the text view. The VISIBLE branch restores it for
        // recycled rows that were hidden before.
        if (TextUtils.isEmpty(item.getDescription())) {
            holder.partyDesc.setVisibility(View.GONE);
        } else {
            holder.partyDesc.setVisibility(View.VISIBLE);
            holder.partyDesc.setText(item.getDescription());
        }
        String startEndTime;
        // Builds "<timing label> : <start>" when the end time is empty, and "<timing label> :
        // <start> - <end>" otherwise, with each time converted by getUITimeFromIOSDate from the
        // record's string.
        if (TextUtils.isEmpty(item.getEndTime())) {
            startEndTime = this.mContext.getString(R.string.timing) + " : " +
                    DateTimeHelper.getUITimeFromIOSDate(item.getStartTime());
        } else {
            startEndTime = this.mContext.getString(R.string.timing) + " : " +
                    DateTimeHelper.getUITimeFromIOSDate(item.getStartTime()) + " - " +
                    DateTimeHelper.getUITimeFromIOSDate(item.getEndTime());
        }
        holder.partyTime.setText(startEndTime);

        holder.partyLocation.setText(item.getAddress());

        holder.partyDate.setText(DateTimeHelper.getDayDate(item.getInvitationDate()));

        // The icon appears only when the record has a non-empty latitude string. The click
        // listener is attached again on each bind so it captures this row's item, not the record a
        // recycled view showed before.
        if (!TextUtils.isEmpty(item.getLocationLatString())) {
            holder.partyLocationImg.setVisibility(View.VISIBLE);
            holder.partyLocationImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener supplied, a tap on the icon does nothing.
                    if (mAdapterInteractionListener != null) {
                        mAdapterInteractionListener.onLocationClick(item);
                    }
                }
            });
        } else {
            holder.partyLocationImg.setVisibility(View.GONE);
        }

        return view;
    }
}
