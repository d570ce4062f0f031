package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.SelfStudyPracticeFragment;
import co.in.midarix.tps.model.SelfStudy;

import java.util.List;

/**
 * List of practice items with a checkbox icon per row. The checked state lives on each SelfStudy
 * item's isPresent flag.
 */
public class SelfStudyPracticeAdapter extends BaseAdapter {

	// LayoutInflater instance
	private LayoutInflater mInflater;

	// List object to store the practice items
	public List<SelfStudy> mItems;

	private SelfStudyPracticeFragment mFragment;

	/**
	 * Holds the widgets of a row so they are looked up only once.
	 */
	private static class ViewHolder {
		TextView main_title;
		ImageView checkBox;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 * @param fragment
	 *            UI owner
	 */
	public SelfStudyPracticeAdapter(Context context, SelfStudyPracticeFragment fragment) {
		mFragment = fragment;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * Replaces the items and refreshes the list.
	 */
	public void setData(List<SelfStudy> items) {
		// The caller's list is kept by reference, so toggling changes the caller's SelfStudy
		// objects.
		mItems = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		if (mItems == null)
			return 0;
		return mItems.size();
	}

	public Object getItem(int position) {
		// Unlike getCount, this throws if no data has been set.
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_practice, parent, false);
			holder = new ViewHolder();
			holder.main_title = (TextView) view.findViewById(R.id.main_title);
			holder.checkBox = view.findViewById(R.id.img_checkbox);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		SelfStudy detail = mItems.get(position);
		holder.main_title.setText(detail.getTitle());
		// The checkbox is only updated while the fragment's selection control is visible. When it
		// is hidden, a recycled row keeps whatever checkbox state it had.
		if (mFragment.mCBSelection.getVisibility() == View.VISIBLE) {
			holder.checkBox.setVisibility(View.VISIBLE);
			if (detail.isPresent())
				holder.checkBox.setImageResource(R.drawable.ic_checkbox_checked);
			else
				holder.checkBox.setImageResource(R.drawable.ic_checkbox_unchecked);
		}

		return view;
	}

	public String getTitleFromList(int position) {
		return mItems.get(position).getTitle();
	}

	public String getIdFromList(int position) {
		return mItems.get(position).getId();
	}

	/**
	 * Flips one item and redraws every row.
	 */
	public void toggleChecked(int pos) {
		SelfStudy mStudy = mItems.get(pos);
		mStudy.setIsPresent(!mStudy.isPresent());
		notifyDataSetChanged();
	}

	/**
	 * Sets every item to flag, then refreshes once instead of once per item.
	 */
	public void markCheckedAll(boolean flag) {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			SelfStudy detail = mItems.get(i);
			detail.setIsPresent(flag);
		}
		notifyDataSetChanged();

	}

	/**
	 * True for an empty list; throws if no data has been set.
	 */
	public boolean areAllPresent() {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			SelfStudy detail = mItems.get(i);
			if (!detail.isPresent()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Call this function to get the checked status of the item at a particular position.
	 * 
	 * @param position
	 *            Position of the item in the list
	 * @return True if checked else false
	 */
	public boolean getCheckedStatus(int position) {
		if (mItems.get(position).isPresent()) {
			return true;
		}
		return false;
	}

}
