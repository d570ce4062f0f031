/*
 * A text view that holds a list of checkable items, shows the checked titles as its own text, and
 * opens a multi-select dialog fragment when tapped. setItems fills the list from all options and
 * the selected ones, then getSelectedItemString builds the summary text. The dialog is given this
 * view, and the public items list is the state the two share. When the all option is enabled,
 * index 0 stands for every item and is shown alone once checked.
 */
package co.in.midarix.tps.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import co.in.midarix.tps.activity.BaseActivity;
import co.in.midarix.tps.adapter.MultiSelectAdapter;
import co.in.midarix.tps.fragment.MulitSelectFragment;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectionView extends TextView implements View.OnClickListener {

	public List<MultiSelectAdapter.Item> items = new ArrayList<>();
	public boolean isAllOptionEnable = false;

	public MultiSelectionView(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public MultiSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void clear() {
		items.clear();
	}

	/**
	 * Items are appended, not replaced, so call clear first when reloading or the list will hold
	 * duplicates.
	 */
	public void setItems(boolean isAllOptionEnable, List<String> allItems, List<String> selected) {

		this.isAllOptionEnable = isAllOptionEnable;
		int numAll = allItems.size();
		int numSelected = selected.size();

		for (int index = 0; index < numAll; index++) {

			String str = allItems.get(index);
			boolean isChecked = selected.contains(str);

			// With four options including the all entry and three selected, 3 >= 3 checks the all
			// entry even when its title is not in selected.
			if (isAllOptionEnable && index == 0 &&
					numSelected >= (numAll - 1)) {
				isChecked = true;
			}

			items.add(new MultiSelectAdapter.Item(str, isChecked));
		}

		setText(getSelectedItemString());
	}

	public String getSelectedItemString() {

		StringBuilder builder = new StringBuilder();

		if (items != null) {

			// A checked all entry replaces the comma-separated list with its own title.
			if (isAllOptionEnable && !items.isEmpty() && items.get(0).isChecked()) {
				builder.append(items.get(0).title);
				return builder.toString();
			}

			int numAll = items.size();
			// The all entry is skipped here so it never shows up among the individual titles.
			int start = isAllOptionEnable ? 1: 0;
			boolean hasAdded = false;

			for (int index = start; index < numAll; index++) {
				MultiSelectAdapter.Item item = items.get(index);
				if (item.isChecked()) {

					if (hasAdded) {
						builder.append(", ");
					}

					builder.append(item.title);
					hasAdded = true;
				}
			}
		}

		return builder.toString();
	}

	public List<Integer> getSelectedIndices() {

		List<Integer> indices = new ArrayList<>();

		if (items != null) {
			int numAll = items.size();
			for (int index = 0; index < numAll; index++) {
				if (items.get(index).isChecked()) {
					indices.add(index);
				}
			}
		}

		return indices;
	}

	@Override
	public void onClick(View v) {

		if (items.size() == 0) {
			return;
		}

		// The view's context must be a BaseActivity, or this cast throws.
		BaseActivity activity = (BaseActivity) getContext();
		if (activity != null) {
            MulitSelectFragment dialogFragment = MulitSelectFragment.newInstance(this);
			dialogFragment.show(activity.getSupportFragmentManager(),
					"MulitSelectFragment");
		}
	}
}
