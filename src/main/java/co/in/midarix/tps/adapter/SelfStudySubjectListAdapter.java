/*
 * Shows one card row per subject, holding the subject's name. setItems swaps in the caller's list
 * and redraws, and getView reuses row views through a ViewHolder kept in each view's tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.SelfStudy;

import java.util.List;

public class SelfStudySubjectListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	private List<SelfStudy.SelfStudySubject> mItems;

	// ViewHolder class
	private static class ViewHolder {
		CardView cardView;
		TextView txtSubjectName;
	}

	public SelfStudySubjectListAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list object itself, so changes the caller makes to it appear after the
	 * next notifyDataSetChanged.
	 */
	public void setItems(List<SelfStudy.SelfStudySubject> as) {
		mItems = as;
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
		// The row layout is inflated once per new view; a recycled view reuses the widgets cached
		// in its holder.
		if (view == null) {
			view = mInflater.inflate(R.layout.list_item_subject, parent, false);
			holder = new ViewHolder();
			holder.cardView = (CardView) view.findViewById(R.id.cardView);
			holder.txtSubjectName = (TextView) view.findViewById(R.id.text_view_subject_name);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// subject name
		String subjectName = mItems.get(position).getSubjectName();
		holder.txtSubjectName.setText(subjectName);
		return view;
	}
}
