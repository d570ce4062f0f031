/*
 * Recent uploads screen: toolbar over the container that holds RecentUploadFragment. Opened from
 * the drawer (extra "title", browse mode) or as a file picker by FileUploadBaseFragment and
 * GalleryFragment (extras "file_type" and "max_file"); in picker mode the fragment itself sets
 * RESULT_OK with the chosen items under "files" and finishes this activity.
 */
package co.in.midarix.tps.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.RecentUploadFragment;

public class RecentUploadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_upload);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // After a restore the fragment manager brings the fragment back by itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String title = intent.getStringExtra("title");
            String fileType = intent.getStringExtra("file_type");
            int maxFile = intent.getIntExtra("max_file", 0);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, RecentUploadFragment.newInstance(title, fileType, maxFile));
            transaction.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
