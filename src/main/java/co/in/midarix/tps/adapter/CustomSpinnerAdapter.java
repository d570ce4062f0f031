/*
 * Supplies spinner rows from a list of strings, building a new TextView on every call instead of
 * reusing the recycled view. getView draws the closed spinner: the selected text with wider left
 * padding and a dropdown icon on the right. getDropDownView draws each entry of the open list in
 * larger text without the icon. Both read the same list by position and use the same text colour
 * resource.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import co.in.midarix.tps.R;

import java.util.List;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context mContext;
    private List<String> mItems;

    private int mPadding;

    public CustomSpinnerAdapter(Context context, List<String> items) {
        this.mItems = items;
        this.mContext = context;
        this.mPadding = 16;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner shows no rows instead of failing.
        if (mItems == null) return 0;
        return mItems.size();

    }

    @Override
    public Object getItem(int i) {

        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id only matches its item while the list order
        // stays unchanged.
        return i;
    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // cnvtView is ignored and a fresh view is made each time, so nothing set on an earlier row
        // carries over.
        TextView tv = new TextView(mContext);
        tv.setPadding(16, 16, 16, 16);
        // The single-argument setTextSize uses scaled pixels, so 18 here against 16 in getView
        // makes open-list entries larger than the closed label.
        tv.setTextSize(18);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(mItems.get(position));
        tv.setTextColor(ContextCompat.getColor(mContext, R.color.inputWidgetTextColorPrimary));
        return tv;
    }

    @Override
    public View getView(final int position, View cnvtView, ViewGroup prnt) {
        TextView tv = new TextView(mContext);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(32, 16, 16, 16);
        tv.setTextSize(16);
        // The arguments are left, top, right and bottom drawables, so the icon sits to the right
        // of the text at its own intrinsic size.
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_dropdown, 0);

        tv.setText(mItems.get(position));
        tv.setTextColor(ContextCompat.getColor(mContext, R.color.inputWidgetTextColorPrimary));
        return tv;
    }
}
