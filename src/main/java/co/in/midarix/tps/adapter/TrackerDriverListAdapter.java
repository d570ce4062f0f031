/*
 * Shows a list of drivers. Each row carries the driver's name, mobile number, optional licence and
 * vehicle numbers, and a profile image with a progress bar. The caller supplies drivers through
 * setItems. getView then reads each driver by position, formats the optional numbers into string
 * resources, and hands the image view and progress bar to Utils.loadImage. Rows are recycled
 * through a ViewHolder stored in the view tag.
 */
package co.in.midarix.tps.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.model.Driver;
import co.in.midarix.tps.utils.Utils;

import java.util.List;
import java.util.Locale;

public class TrackerDriverListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Kept by reference. It is null until setItems is called, and getCount then reports zero rows.
     */
    private List<Driver> mItems;

    public TrackerDriverListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the list by reference and triggers a redraw. A null list yields zero rows.
     */
    public void setItems(List<Driver> items) {
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mItems == null) ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Has no bounds or null check, so callers must pass a position below getCount.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.fragment_tracker_driver_list_item, parent, false);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.img_profile);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            holder.nameView = (TextView) convertView.findViewById(R.id.txt_name);
            holder.mobileView = (TextView) convertView.findViewById(R.id.txt_mobile);
            holder.licenseNoView = (TextView) convertView.findViewById(R.id.txt_license_no);
            holder.vehicleNoView = (TextView) convertView.findViewById(R.id.txt_vehicle_no);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Driver driver = mItems.get(position);

        holder.nameView.setText(driver.getName());
        holder.mobileView.setText(driver.getMobile());

        String licenseNo = driver.getLicenseNo();
        // A null or empty licence number hides its line entirely. Otherwise the line is made
        // visible again, which is needed because a recycled row may have hidden it for an earlier
        // driver.
        if (TextUtils.isEmpty(licenseNo)) {
            holder.licenseNoView.setVisibility(View.GONE);
        } else {
            holder.licenseNoView.setVisibility(View.VISIBLE);
            // The licence number is inserted into the license_no resource using an English locale.
            holder.licenseNoView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.license_no), licenseNo));
        }

        String vehicleNo = driver.getVehicleNo();
        // Follows the same show-or-hide rule as the licence number, using the vehicle_no resource.
        if (TextUtils.isEmpty(vehicleNo)) {
            holder.vehicleNoView.setVisibility(View.GONE);
        } else {
            holder.vehicleNoView.setVisibility(View.VISIBLE);
            holder.vehicleNoView.setText(String.format(Locale.ENGLISH, mContext.getString(R.string.vehicle_no), vehicleNo));
        }

        // Passes the image view, its progress bar and the driver's profile image URL to the shared
        // loader, with null for the other two arguments.
        Utils.loadImage(holder.imageView, holder.progressBar, null, driver.getProfileImageUrl(), null);

        return convertView;
    }

    /**
     * Caches one row's views. The progress bar is kept here so the image loader can be given it on
     * each bind.
     */
    private static class ViewHolder {
        TextView nameView;
        TextView mobileView;
        TextView licenseNoView;
        TextView vehicleNoView;
        ImageView imageView;
        ProgressBar progressBar;
    }
}
