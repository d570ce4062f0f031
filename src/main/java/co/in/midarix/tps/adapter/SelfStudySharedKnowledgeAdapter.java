/*
 * Lists shared-knowledge items as cards showing title and description, with row views reused
 * through a ViewHolder. setData swaps in the caller's list and tab position and redraws.
 * areAllPresent reports whether every item is marked present.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.SelfStudyHomeworkListFragment;
import co.in.midarix.tps.model.SelfStudy;

import java.util.List;

public class SelfStudySharedKnowledgeAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<SelfStudy> mItemsList;

	private SelfStudyHomeworkListFragment mFragment;

	// ViewHolder class
	private static class ViewHolder {
		TextView mainTitle, subTitle;
		ImageView playLessons, Like, Flag;
	}

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_EMPTY = 1;

	int mTabPosition;

	public SelfStudySharedKnowledgeAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list object itself, so changes the caller makes to it appear after the
	 * next notifyDataSetChanged.
	 */
	public void setData(List<SelfStudy> items, int tabPosition) {
		mItemsList = items;
		mTabPosition = tabPosition;
		notifyDataSetChanged();
	}

	/**
	 * Gets the count.
	 * 
	 * @return the count
	 */
	@Override
	public int getCount() {
		// Zero for a null or empty list, otherwise the size.
		return mItemsList != null && mItemsList.size() > 0 ? mItemsList.size() : 0;
	}

	/**
	 * Gets the item.
	 * 
	 * @param position
	 *            the position
	 * @return the item
	 */
	@Override
	public Object getItem(int position) {

		// Null for a null list or a position past the end.
		return mItemsList != null && position < mItemsList.size() ? mItemsList.get(position) : null;

	}

	/**
	 * Gets the item id.
	 * 
	 * @param position
	 *            the position
	 * @return the item id
	 */
	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		// Separate types let ListView hand back only a view of the same layout when recycling.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions at or past the list size map to TYPE_EMPTY, the empty-space layout.
		return position < mItemsList.size() ? TYPE_ITEM : TYPE_EMPTY;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		View rowView;
		final ViewHolder holder;

		int type = getItemViewType(position);
		// A new view inflates the card layout and caches its widgets in the holder; a recycled
		// view reuses the holder from its tag.
		if (view == null) {
			holder = new ViewHolder();
			if (type == TYPE_EMPTY)
				rowView = mInflater.inflate(R.layout.item_empty_space, viewGroup, false);
			else {
				rowView = mInflater.inflate(R.layout.card_view_hello_learning_shared_knowledge, viewGroup, false);
				holder.Like = (ImageView) rowView.findViewById(R.id.flag_icon);
				holder.Flag = (ImageView) rowView.findViewById(R.id.like_icon_icon);
				holder.mainTitle = (TextView) rowView.findViewById(R.id.main_title);
				holder.subTitle = (TextView) rowView.findViewById(R.id.sub_title);

			}
			rowView.setTag(holder);
		} else {
			rowView = view;
			holder = (ViewHolder) rowView.getTag();
		}
		// Fetching the value from arrayList
		SelfStudy mGrade = mItemsList.get(position);

		holder.mainTitle.setText(mGrade.getTitle());
		holder.subTitle.setText(mGrade.getDescription());
		return rowView;
	}

	/**
	 * Returns false at the first item not marked present and true if none is found, including for
	 * an empty list; for example, present flags true, false, true stop at the second item.
	 */
	public boolean areAllPresent() {
		int size = mItemsList.size();
		for (int i = 0; i < size; i++) {
			SelfStudy detail = mItemsList.get(i);
			if (!detail.isPresent()) {
				return false;
			}
		}
		return true;
	}
}
