/*
 * Shows home-screen menu tiles in a grid, each with an image loaded through Glide and an optional
 * badge number. The badge count is read from PreferenceManager under a key built from the
 * signed-in user's id and the menu item's slug, so counts are kept separately for each user. The
 * user id is read once in the constructor, and the list can be replaced later through setItems.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.List;

public class HomeScreenGridAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<MenuItem> mItems;
    private String mUserId;

    public HomeScreenGridAdapter(Context context, List<MenuItem> items) {
        mContext = context;
        mItems = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Needs a session with a current user when the adapter is built; the id is cached, so a
        // later change of user is not picked up here.
        mUserId = PreferenceManager.sharedInstance().getSession().getCurrentUser().getId();
    }

    /**
     * Swaps the list reference and redraws; the adapter keeps using the caller's list rather than
     * a copy.
     */
    public void setItems(List<MenuItem> items){
    	this.mItems = items;
    	this.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        if (mItems == null) {
            return 0;
        }
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public ProgressBar progressBar;
    }

    public View getView(int position, View view, final ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (view == null) {
            view = mInflater.inflate(R.layout.fragment_home_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            viewHolder.textView = (TextView) view.findViewById(R.id.textView);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final MenuItem item = mItems.get(position);
        // Shown again on every bind, because a recycled cell may have hidden it after an earlier
        // load.
        viewHolder.progressBar.setVisibility(View.VISIBLE);
        // getDimension returns pixels as a float; the cast drops the fraction before the size is
        // passed on for the image URL.
        String url = item.getImageWithText((int) mContext.getResources().getDimension(R.dimen.home_icon_size));
        Glide.with(AppController.sharedInstance())
                .load(url)
                .placeholder(R.drawable.img_placeholder)
                .error(R.drawable.img_error)
                .dontAnimate()
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean b) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable glideDrawable, String s, Target<GlideDrawable> target, boolean b, boolean b1) {
                        viewHolder.progressBar.setVisibility(View.INVISIBLE);
                        return false;
                    }
                }).into(viewHolder.imageView);

        // The key is a plain concatenation: user id "42" and slug "news" give "42news". The badge
        // shows only for a stored count above 0 and is hidden otherwise.
        String key = mUserId + item.getSlug();
        long count = PreferenceManager.sharedInstance().getLong(key, 0);
        if (count > 0) {
            viewHolder.textView.setVisibility(View.VISIBLE);
            viewHolder.textView.setText(String.valueOf(count));
        } else {
            viewHolder.textView.setVisibility(View.INVISIBLE);
        }
        return view;
    }
}
