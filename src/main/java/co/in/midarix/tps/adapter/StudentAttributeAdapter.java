/*
 * Shows a student's profile attributes as rows, each with a label over its value. setItems swaps
 * in the caller's list and redraws, and getView reuses row views through a ViewHolder kept in each
 * view's tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.StudentProfile;

import java.util.List;

public class StudentAttributeAdapter extends BaseAdapter {

	// LayoutInflater instance
	private LayoutInflater mInflater;

	private List<StudentProfile.Attribute> mItems;

	/**
	 * Holds the widgets of a row so they are looked up only once.
	 */
	private static class ViewHolder {
		TextView headerView;
		TextView valueView;
	}

	/**
	 * Constructor
	 *
	 * @param context  Application context
	 */
	public StudentAttributeAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/*
	 * Replaces the items and refreshes the list.
	 */
	public void setItems(List<StudentProfile.Attribute> items) {
		// Keeps the caller's list object itself, so changes the caller makes to it appear after
		// the next notifyDataSetChanged.
		mItems = items;
		notifyDataSetChanged();
	}

	public int getCount() {
		// A null list counts as empty, so the list view draws nothing before setItems is called.
		if (mItems == null)
			return 0;
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;

		// The row layout is inflated once per new view; a recycled view reuses the two text views
		// cached in its holder.
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_profile_item, parent, false);
			holder = new ViewHolder();
			holder.headerView = view.findViewById(R.id.txt_header);
			holder.valueView = view.findViewById(R.id.txt_value);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		StudentProfile.Attribute attr = mItems.get(position);
		// Both texts are set on every bind, so a recycled row never keeps an earlier attribute's
		// label or value.
		holder.headerView.setText(attr.getLabel());
		holder.valueView.setText(attr.getValue());

		return view;
	}
}
