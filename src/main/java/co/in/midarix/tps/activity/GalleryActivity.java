/*
 * Gallery screen (menu "gallery"): toolbar over the container that holds the root GalleryFragment,
 * titled with the extra "title". Folders, files, tags and the photo order are pushed in the same
 * container by the gallery fragments.
 */
package co.in.midarix.tps.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import co.in.midarix.tps.R;
import co.in.midarix.tps.fragment.GalleryFragment;

public class GalleryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            String title = getIntent().getStringExtra("title");
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, GalleryFragment.newInstance(title, null, 0, null));
            transaction.commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
