package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import co.in.midarix.tps.R;
import co.in.midarix.tps.AppTestCase;
import co.in.midarix.tps.activity.GalleryActivity;
import co.in.midarix.tps.activity.HomeActivity;
import co.in.midarix.tps.activity.RecentUploadActivity;
import co.in.midarix.tps.model.FileItem;
import co.in.midarix.tps.model.MenuItem;
import co.in.midarix.tps.model.Tag;
import co.in.midarix.tps.services.FileUploadService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class FilesTest extends AppTestCase {

    // ---- steps a user takes

    /** Taps the drawer row with this name. */
    private static void drawer(HomeActivity home, int name) throws Exception {
        ListView drawer = waitForList(home, R.id.listView, 2);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object row = drawer.getAdapter().getItem(i);
            if (row instanceof MenuItem && home.getString(name).equals(((MenuItem) row).getName())) {
                clickRow(drawer, i);
                return;
            }
        }
        throw new AssertionError(home.getString(name) + " is not in the drawer");
    }

    /** Taps Add, "Image gallery" and picks these files in the system picker, then says yes to the upload. */
    private static void addFiles(Activity activity, File... files) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(1);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        yes();
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part: runs each upload the app started. */
    private static int runUploads() {
        Application app = RuntimeEnvironment.getApplication();
        int count = 0;
        Intent upload;
        while ((upload = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
            Robolectric.buildIntentService(FileUploadService.class, upload).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
        return count;
    }

    private static GalleryActivity openGallery(HomeActivity home) throws Exception {
        openTile(home, "gallery");
        return launch(GalleryActivity.class, waitForStarted(home));
    }

    /** The titles in the list or grid with this id, joined by ", ". */
    private static String titles(Activity activity, int id) {
        AbsListView list = (AbsListView) activity.findViewById(id);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            titles.append(i == 0 ? "" : ", ").append(row instanceof FileItem ? ((FileItem) row).getTitle()
                    : row instanceof Tag ? ((Tag) row).getName() : ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.txt_order_no)).getText());
        }
        return titles.toString();
    }

    /** Waits until the gallery grid (or list with this id) shows these titles, in this order. */
    private static AbsListView shows(final Activity activity, final int id, final String titles) throws Exception {
        waitUntil(titles, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return titles.equals(titles(activity, id));
            }
        });
        return (AbsListView) activity.findViewById(id);
    }

    private static void search(GalleryActivity gallery, String terms) {
        shadowOf(gallery).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.titleView)).setText(terms);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File image(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The files (section rows left out) of the recent-upload grid, once it holds count of them. */
    private static List<FileItem> recentFiles(final RecentUploadActivity activity, final int count) throws Exception {
        final List<FileItem> files = new ArrayList<>();
        waitUntil(count + " recent files", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
                files.clear();
                for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getItemCount(); i++) {
                    RecyclerView.ViewHolder cell = grid.findViewHolderForAdapterPosition(i);
                    if (cell != null && cell.itemView.getTag() instanceof FileItem) {
                        files.add((FileItem) cell.itemView.getTag());
                    }
                }
                return files.size() == count;
            }
        });
        return files;
    }

    private static View cellOf(RecentUploadActivity activity, FileItem item) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).getTag() == item) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(item.getTitle() + " is not on screen");
    }

    private int status(String path) throws Exception {
        return ((HttpURLConnection) new URL(mServer.url() + "/uploads/" + path).openConnection()).getResponseCode();
    }

    // ---- jobs

    @Test
    public void teacherUploadsRecentFilesAndDeletesOne() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        drawer(home, R.string.recent_upload);
        RecentUploadActivity recent = launch(RecentUploadActivity.class, waitForStarted(home));

        addFiles(recent, image("board.png"), image("lab.png"));
        recentFiles(recent, 2);
        assertEquals(2, runUploads());
        List<FileItem> files = recentFiles(recent, 2);
        for (FileItem file : files) {
            assertNotNull(file.getTitle(), file.getId());
            assertEquals(200, status(file.getPath()));
        }

        // The list comes back from the device's store, with the server's ids.
        recent = launch(RecentUploadActivity.class, new Intent().putExtra("title", "Recent"));
        files = recentFiles(recent, 2);
        FileItem gone = files.get(0);
        assertNotNull(gone.getId());
        cellOf(recent, gone).findViewById(R.id.selectBtn).performClick();
        recent.findViewById(R.id.deleteBtn).performClick();
        yes();
        recentFiles(recent, 1);
        assertNull(dialogMessage());
        recent = launch(RecentUploadActivity.class, new Intent());
        assertEquals(files.get(1).getId(), recentFiles(recent, 1).get(0).getId());
    }

    @Test
    public void parentBrowsesTheGallerySearchesAndSeesTheirPhotos() throws Exception {
        final GalleryActivity gallery = openGallery(parentHome("9800000004", 0));
        final AbsListView grid = shows(gallery, R.id.gridView, "Annual Day, Sports Day");
        waitUntil("the picture from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View cell = grid.getChildAt(1);
                return cell != null && cell.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && ((ImageView) cell.findViewById(R.id.imageView)).getDrawable() != null;
            }
        });
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.retryView).getVisibility());

        shadowOf(grid).performItemClick(0);
        shadowOf(shows(gallery, R.id.gridView, "Prize giving, On stage")).performItemClick(1);
        waitForFragment(gallery, FileViewerFragment.class);
        waitUntil("the picture's title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "On stage".equals(String.valueOf(gallery.getSupportActionBar().getTitle()));
            }
        });

        gallery.onBackPressed();
        shows(gallery, R.id.gridView, "Prize giving, On stage");
        search(gallery, "PRIZE");
        shows(gallery, R.id.gridView, "Prize giving");
        shadowOf(gallery).clickMenuItem(R.id.action_me);
        shows(gallery, R.id.gridView, "Sports Day");
    }
}
