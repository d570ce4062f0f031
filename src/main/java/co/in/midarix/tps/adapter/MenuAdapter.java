/*
 * Renders menu entries as list rows, each with an icon, a title and an optional numeric badge.
 * Internal entries use a bundled drawable resource; all others load a remote icon through Glide
 * while a progress bar is shown. Badge counts are read from preferences under a key that joins the
 * current user's id with the entry's slug, so each user keeps separate counts.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.utils.AppController;
import co.in.midarix.tps.utils.PreferenceManager;
import co.in.midarix.tps.utils.Utils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private List<MenuItem> mItems;

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Read once from the session when the adapter is built; badge keys use this id even if the
     * session changes later.
     */
    private String mUserId;

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.mContext = context;
        this.mItems = items;

        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUserId = PreferenceManager.sharedInstance().getSession().getCurrentUser().getId();
    }

    /**
     * Replaces the entries by reference and redraws; null is allowed and gives zero rows.
     */
    public void setItems(List<MenuItem> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_menu_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.titleView);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.textView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        MenuItem item = mItems.get(position);
        // The internal branch hides the spinner and clears Glide on the view. This stops a pending
        // remote load on a recycled row from replacing the local icon.
        if (item.isInternalMenu()) {
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            Glide.clear(viewHolder.imageView);
            viewHolder.imageView.setImageResource(item.getResId());
        } else {
            // The spinner stays visible until Glide reports success or failure in the listener
            // below.
            viewHolder.progressBar.setVisibility(View.VISIBLE);

            int radius = Utils.dpToPx(40);
            // The icon URL is requested for a 40dp size converted to pixels.
            String url = item.getIconImage(radius);
            Glide.with(AppController.sharedInstance())
                    .load(url)
                    .placeholder(R.drawable.img_placeholder)
                    .error(R.drawable.img_error)
                    .dontAnimate()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            // Returning false lets Glide still place the error drawable.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            viewHolder.progressBar.setVisibility(View.INVISIBLE);
                            return false;
                        }
                    })
                    .into(viewHolder.imageView);
        }
        // Badge count stored per user and menu slug
        String key = mUserId + item.getSlug();
        // A count of 0, or a key that was never written, hides the badge.
        long count = PreferenceManager.sharedInstance().getLong(key, 0);
        if (count > 0) {
            viewHolder.textView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(String.valueOf(count));
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so the row layout does not shift
            // between rows with and without a count.
            viewHolder.textView.setVisibility(View.INVISIBLE);
        }
        viewHolder.titleView.setText(item.getName());

        return convertView;
    }

    /**
     * Caches the four views of a menu row so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        private ImageView imageView;
        private ProgressBar progressBar;
        private TextView titleView;
        private TextView textView;
    }
}
