/*
 * Drives the app's file features end to end under Robolectric, acting as a user would and checking
 * what the screens then show. The features covered are recent uploads, gallery folders and
 * pictures, tags, photo-print orders, attachment downloads and the admin's install report. Private
 * helpers stand for user steps, such as tapping a drawer row, confirming a dialog or filling a
 * form. Other helpers poll a list, grid or title until it reads as expected, because server
 * answers arrive asynchronously. Several tests relaunch an activity or query the test server
 * (mServer) to prove that a change outlived the screen that made it.
 */
package co.in.midarix.tps.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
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
import co.in.midarix.tps.model.OrderPhoto;
import co.in.midarix.tps.model.Tag;
import co.in.midarix.tps.model.User;
import co.in.midarix.tps.utils.DateTimeHelper;
import co.in.midarix.tps.utils.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class FilesTest extends AppTestCase {

    /** The device's file store starts empty each test, but upload states live as long as the process. */
    // ---- steps a user takes

    /** Taps the drawer row with this name. */
    private static void drawer(HomeActivity home, int name) throws Exception {
        // The drawer list is awaited before scanning. Rows that are not MenuItem are skipped by
        // the instanceof check, and the first row whose name equals the localized string wins.
        ListView drawer = waitForList(home, R.id.listView, 2);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object row = drawer.getAdapter().getItem(i);
            if (row instanceof MenuItem && home.getString(name).equals(((MenuItem) row).getName())) {
                clickRow(drawer, i);
                return;
            }
        }
        // A missing entry fails the test with its label, rather than letting later steps run on
        // the wrong screen.
        throw new AssertionError(home.getString(name) + " is not in the drawer");
    }

    /**
     * Confirms the latest alert dialog, then drains the main looper so that main-thread work
     * posted by the click has run before the caller looks at the screen.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric only records the intent the tile started, so the gallery is launched here with
     * that same intent.
     */
    private static GalleryActivity openGallery(HomeActivity home) throws Exception {
        openTile(home, "gallery");
        return launch(GalleryActivity.class, waitForStarted(home));
    }

    /** The rows of the list or grid with this id under root, joined by ", ": titles, names or orders. */
    private static String titles(View root, int id) {
        // A missing list or adapter counts as no rows and yields "". A new, empty folder is
        // expected to read that way.
        AbsListView list = (AbsListView) root.findViewById(id);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Each row becomes one label according to its type: a file's title, a tag's name, or a
            // user's first and last name. Any other row is read as an OrderPhoto, giving "Current
            // order of 3" for the local cart or, for example, "Pending of 3" from the status
            // string and count.
            titles.append(i == 0 ? "" : ", ").append(row instanceof FileItem ? ((FileItem) row).getTitle()
                    : row instanceof Tag ? ((Tag) row).getName()
                    : row instanceof User ? ((User) row).getFirstName() + " " + ((User) row).getLastName()
                    : (((OrderPhoto) row).isLocalOrder() ? "Current order" : ((OrderPhoto) row).getOrderStatusString())
                    + " of " + ((OrderPhoto) row).getCount());
        }
        return titles.toString();
    }

    /** Waits until the list or grid with this id under root shows these rows, in this order. */
    private static AbsListView shows(final View root, final int id, final String titles) throws Exception {
        // The callable looks the list up again on every poll, so a list or adapter set after the
        // wait began is still seen. The wait ends when the joined labels equal the expected string
        // exactly, order included.
        waitForValue(titles, new Callable<String>() {
            @Override
            public String call() {
                return titles(root, id);
            }
        });
        // Returned after the wait, so callers get the view that actually shows the rows.
        return (AbsListView) root.findViewById(id);
    }

    private static AbsListView shows(Activity activity, int id, String titles) throws Exception {
        // Searching from the decor view reaches ids inside any fragment of the activity's window.
        return shows(activity.getWindow().getDecorView(), id, titles);
    }

    /** The text of the view with this id in each row of the list, joined by ", ". */
    private static String column(ListView list, int id) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through getView with no recycled view, so rows not laid out on
            // screen are read too. For example, two rows showing "Yes" give "Yes, Yes".
            texts.append(i == 0 ? "" : ", ").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
        }
        return texts.toString();
    }

    /** The grid's cell at this position, once it is laid out with the view of this id showing. */
    private static View cell(final AbsListView grid, final int position, final int id) throws Exception {
        // getChildAt indexes laid-out children, so position matches the adapter position only
        // while the grid is scrolled to its top. The wait ends once that child exists and its view
        // with this id is visible, for instance an image view after loading.
        waitUntil("cell " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View cell = grid.getChildAt(position);
                return cell != null && cell.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
        // Returns the inner view, not the cell; callers that need the whole cell take getParent().
        return grid.getChildAt(position).findViewById(id);
    }

    /** Taps the picture at this position of the gallery grid and waits for the viewer to show it. */
    private static void openPicture(GalleryActivity gallery, AbsListView grid, int position, String title) throws Exception {
        // The item click goes to the grid's listener. The test then waits for the viewer fragment
        // and for the action bar to carry the picture's title.
        shadowOf(grid).performItemClick(position);
        waitForFragment(gallery, FileViewerFragment.class);
        titled(gallery, title);
    }

    private static void titled(final GalleryActivity gallery, final String title) throws Exception {
        waitUntil(title, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a null title into "null", so an unset title keeps the wait
                // going instead of throwing.
                return title.equals(String.valueOf(gallery.getSupportActionBar().getTitle()));
            }
        });
    }

    /** Fills the dialog's fields (by id, in pairs) and taps its positive button. */
    private static AlertDialog fill(Object... idsAndTexts) {
        // Idling first lets a dialog opened by the preceding menu click or long press show and
        // become the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Arguments come in pairs, an Integer id then its text. Called with none, the helper only
        // presses the positive button, which submits an empty form.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the click, idling runs validation or starts the request. The dialog is returned so
        // that callers can read a field's error while it stays open.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static File image(String name) throws Exception {
        // Writes an 8 by 8 PNG into the app's cache dir. The name passed in is what the gallery
        // later shows as the untitled picture's title, for example "lunch.png".
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The files (section rows left out) of the recent-upload grid, once it holds count of them. */
    private static List<FileItem> recentFiles(final RecentUploadActivity activity, final int count) throws Exception {
        // The list is cleared on every poll and refilled from bound view holders whose itemView
        // tag is a FileItem. Positions not laid out return null and are skipped, and the wait ends
        // only at exactly count files.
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
        // The returned items are the same objects tagged on the cells, which cellOf's identity
        // check relies on.
        return files;
    }

    private static View cellOf(RecentUploadActivity activity, FileItem item) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Matching is by reference, so the item must come from recentFiles on this same
            // activity instance; after a relaunch a fresh list is needed.
            if (grid.getChildAt(i).getTag() == item) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError(item.getTitle() + " is not on screen");
    }

    private int status(String path) throws Exception {
        // Asks the test server for the uploaded file's path and returns the HTTP code; 200 shows
        // the server holds the file.
        return ((HttpURLConnection) new URL(mServer.url() + "/uploads/" + path).openConnection()).getResponseCode();
    }

    // ---- jobs

    @Test
    public void teacherUploadsRecentFilesAndDeletesOne() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        drawer(home, R.string.recent_upload);
        RecentUploadActivity recent = launch(RecentUploadActivity.class, waitForStarted(home));

        addFiles(recent, 1, image("board.png"), image("lab.png"));
        // Both picked files must show before uploads run, so that each has a cell whose state can
        // change.
        recentFiles(recent, 2);
        // runUploads reports how many uploads it ran: one per added file.
        assertEquals(2, runUploads());
        List<FileItem> files = recentFiles(recent, 2);
        for (FileItem file : files) {
            assertNotNull(file.getTitle(), file.getId());
            // Each file now carries the server's id, and its path is served.
            assertEquals(200, status(file.getPath()));
        }

        // The list comes back from the device's store, with the server's ids.
        recent = launch(RecentUploadActivity.class, new Intent().putExtra("title", "Recent"));
        files = recentFiles(recent, 2);
        FileItem gone = files.get(0);
        assertNotNull(gone.getId());
        // Select mode starts from a cell's select button; the delete button then acts on the
        // selection once the confirmation is accepted.
        cellOf(recent, gone).findViewById(R.id.selectBtn).performClick();
        recent.findViewById(R.id.deleteBtn).performClick();
        yes();
        recentFiles(recent, 1);
        // No error dialog is left showing after the server's answer to the deletion.
        assertNull(dialogMessage());
        recent = launch(RecentUploadActivity.class, new Intent());
        // A further relaunch still lists only the second file, identified by its server id, so the
        // deletion reached the device's store.
        assertEquals(files.get(1).getId(), recentFiles(recent, 1).get(0).getId());
    }

    @Test
    public void parentBrowsesTheGallerySearchesAndSeesTheirPhotos() throws Exception {
        GalleryActivity gallery = openGallery(parentHome("9800000004", 0));
        // The top level lists the two folders.
        final AbsListView grid = shows(gallery, R.id.gridView, "Annual Day, Sports Day");
        final View picture = (View) cell(grid, 1, R.id.imageView).getParent();
        // Loading is done when the progress bar is gone and the image view has a drawable.
        waitUntil("the picture from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picture.findViewById(R.id.progress_bar).getVisibility() == View.GONE
                        && ((ImageView) picture.findViewById(R.id.imageView)).getDrawable() != null;
            }
        });
        // The hidden retry view shows the load did not fail.
        assertEquals(View.GONE, picture.findViewById(R.id.retryView).getVisibility());

        // Tapping folder 0 opens it, and its pictures replace the folders in the same grid.
        shadowOf(grid).performItemClick(0);
        openPicture(gallery, shows(gallery, R.id.gridView, "Prize giving, On stage"), 1, "On stage");

        // Back leaves the viewer and returns to the folder's pictures, not to the folder list.
        gallery.onBackPressed();
        shows(gallery, R.id.gridView, "Prize giving, On stage");
        shadowOf(gallery).clickMenuItem(R.id.action_search);
        // Search text in capitals still finds "Prize giving", so title matching ignores case.
        fill(R.id.titleView, "PRIZE");
        shows(gallery, R.id.gridView, "Prize giving");
        // The "me" action narrows the grid to one item.
        shadowOf(gallery).clickMenuItem(R.id.action_me);
        shows(gallery, R.id.gridView, "Sports Day");
    }

    @Test
    public void classTeacherAddsRenamesAndDeletesGalleryItems() throws Exception {
        GalleryActivity gallery = openGallery(teacherHome("9800000002", 0));
        shows(gallery, R.id.gridView, "Annual Day, Sports Day");
        shadowOf(gallery).clickMenuItem(R.id.action_add);
        // The new folder is listed first, ahead of the existing ones.
        fill(R.id.editText, "Picnic");
        shadowOf(shows(gallery, R.id.gridView, "Picnic, Annual Day, Sports Day")).performItemClick(0);
        shows(gallery, R.id.gridView, "");

        // Pictures come from the recent uploads, picked in the picker the gallery opens.
        shadowOf(gallery).clickMenuItem(R.id.action_add);
        // With a folder open, add offers a list of choices; item 1 picks pictures.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        // The picker is launched with the gallery's own request intent, so it runs in picking mode
        // and its result can be matched.
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        RecentUploadActivity picker = launch(RecentUploadActivity.class, pick);
        addFiles(picker, 1, image("games.png"), image("lunch.png"));
        recentFiles(picker, 2);
        // Files are uploaded before they are picked, so the gallery receives server-side items.
        runUploads();
        for (FileItem file : recentFiles(picker, 2)) {
            cellOf(picker, file).findViewById(R.id.selectBtn).performClick();
        }
        picker.findViewById(R.id.doneBtn).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result is delivered to the gallery by hand, with the original request
        // intent.
        shadowOf(gallery).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The picked files appear in reverse of the order they were added, titled by file name.
        AbsListView grid = shows(gallery, R.id.gridView, "lunch.png, games.png");

        // Rename from the grid (long press), then from the picture itself.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // A title of a single space is refused with the required-field error, so blank input
        // counts as empty.
        assertEquals(gallery.getString(R.string.error_validation_field_required),
                ((EditText) fill(R.id.editText, " ").findViewById(R.id.editText)).getError().toString());
        // The rename dialog also carries a reference field, filled in the same pass.
        fill(R.id.editText, "Lunch", R.id.referenceView, "PC-7");
        openPicture(gallery, shows(gallery, R.id.gridView, "Lunch, games.png"), 1, "games.png");
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        fill(R.id.editText, "Sack race");
        titled(gallery, "Sack race");
        gallery.onBackPressed();
        grid = shows(gallery, R.id.gridView, "Lunch, Sack race");
        // The folder reloads after the rename; a selection made before that answer is lost with it.
        final SwipeRefreshLayout reload = (SwipeRefreshLayout) gallery.findViewById(R.id.swipeRefreshLayout);
        // The folder reloads after the rename answer. Edit mode is entered only once the refresh
        // indicator stops, so the selection is not dropped by that reload.
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil("the folder's reload", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !reload.isRefreshing();
            }
        });

        // In the grid, the edit action turns on select mode, which makes the cells' select buttons
        // visible.
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        cell(grid, 1, R.id.selectBtn).performClick();
        gallery.findViewById(R.id.deleteBtn).performClick();
        yes();
        // Only the first picture remains after confirming.
        shows(gallery, R.id.gridView, "Lunch");
    }

    @Test
    public void parentTagsAClassmateAndRemovesATag() throws Exception {
        GalleryActivity gallery = openGallery(parentHome("9800000004", 0));
        openPicture(gallery, shows(gallery, R.id.gridView, "Annual Day, Sports Day"), 1, "Sports Day");
        shadowOf(gallery).clickMenuItem(R.id.action_tag);
        // The tag list for this picture starts with one person.
        shows(gallery, R.id.listView, "Aarav Kumar");

        shadowOf(gallery).clickMenuItem(R.id.action_add);
        StudentStaffFragment people = waitForFragment(gallery, StudentStaffFragment.class);
        // The people list offers two candidates; tapping the first adds it as a tag.
        clickRow((ListView) shows(people.getView(), R.id.listView, "Kabir Nair, Rahul Verma"), 0);
        shows(gallery, R.id.listView, "Aarav Kumar, Kabir Nair");

        ListView tags = (ListView) gallery.findViewById(R.id.listView);
        // Clicking the delete icon on a row built by getView reaches the adapter's listener for
        // row 0.
        tags.getAdapter().getView(0, null, tags).findViewById(R.id.img_delete_tag).performClick();
        yes();
        // After confirming, only the newly added tag remains.
        shows(gallery, R.id.listView, "Kabir Nair");
    }

    @Test
    public void parentOrdersPhotoPrintsAndCancelsTheOrder() throws Exception {
        GalleryActivity gallery = openGallery(parentHome("9800000004", 0));
        AbsListView grid = shows(gallery, R.id.gridView, "Annual Day, Sports Day");
        // The cart button on a folder's cell adds one item, and each picture's cart button adds
        // one more.
        cell(grid, 1, R.id.cartBtn).performClick();
        shadowOf(grid).performItemClick(0);
        grid = shows(gallery, R.id.gridView, "Prize giving, On stage");
        cell(grid, 0, R.id.cartBtn).performClick();
        cell(grid, 1, R.id.cartBtn).performClick();
        View cart = ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart).getActionView();
        // The toolbar's cart badge reads 3: the folder plus two pictures.
        assertEquals("3", ((TextView) cart.findViewById(R.id.textView)).getText().toString());

        cart.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The orders list shows the local cart with its 3 items above an order already on the
        // server. The cart's grid holds the same 3.
        shows(gallery, R.id.listView, "Current order of 3, Processing of 2");
        assertEquals(3, ((GridView) gallery.findViewById(R.id.gridView)).getAdapter().getCount());
        gallery.findViewById(R.id.placeOrderBtn).performClick();
        yes();
        // Placing the order turns the cart into a pending order of 3 and hides the cart area.
        ListView orders = (ListView) shows(gallery, R.id.listView, "Pending of 3, Processing of 2");
        assertEquals(View.GONE, gallery.findViewById(R.id.cartContainer).getVisibility());

        // The processing order offers no cancel button; the pending one, now row 0, does.
        assertEquals(View.GONE, orders.getAdapter().getView(1, null, orders).findViewById(R.id.cancelOrderBtn).getVisibility());
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.cancelOrderBtn).performClick();
        yes();
        shows(gallery, R.id.listView, "Processing of 2");
    }

    @Test
    public void adminSeesWhichParentsInstalledTheApp() throws Exception {
        // The parent logs out once the roles answer is in, so that it cannot land in the admin's session.
        waitForList(login("9800000004"), R.id.listView, 1);
        PreferenceManager.sharedInstance().logout();
        HomeActivity home = adminHome();
        drawer(home, R.string.admin_download);
        ListView classes = (ListView) waitForFragment(home, DownloadFragment.class).getView().findViewById(R.id.listView);
        // The wait ends at exactly four class rows.
        waitUntil("the classes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return classes.getAdapter().getCount() == 4;
            }
        });
        assertEquals("Downloads 2/2, Downloads 0/0, Downloads 1/1, Downloads 0/1", column(classes, R.id.text_view_downloads));

        clickRow(classes, 0);
        // The same fragment class shows the chosen class's students, so the lookup is repeated to
        // get the new instance.
        DownloadFragment students = waitForFragment(home, DownloadFragment.class);
        ListView list = (ListView) students.getView().findViewById(R.id.listView);
        assertEquals("Aarav Kumar, Kabir Nair", column(list, R.id.txt_student_name));
        assertEquals("Yes, Yes", column(list, R.id.txt_registered));
        // The date two days back, as yyyy-MM-dd from LocalDate, is formatted by the helper.
        // endsWith checks the last row's value, which closes the joined column.
        assertTrue(column(list, R.id.txt_last_login).endsWith(DateTimeHelper.getDDMMMYYYYFromYYYYMMDD(
                LocalDate.now().minusDays(2).toString()) + " 09:00 AM"));
    }

    @Test
    public void anAttachmentDownloadsOnceThenOpensInAViewer() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        waitForGrid(home, 1);
        // Built locally with a title, a file name and a folder, so no server listing is involved
        // before the tap.
        List<FileItem> attachments = Arrays.asList(new FileItem("Stage", "gallery-on-stage.png", "images"),
                new FileItem("Prizes", "gallery-prize-giving.png", "images"));
        // As an alert's or a diary entry's attachment link does.
        home.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                DocumentListFragment.newInstance(attachments, "Attachments")).addToBackStack(null).commit();
        ListView list = (ListView) waitForFragment(home, DocumentListFragment.class).getView().findViewById(R.id.listView);
        assertEquals("Stage, Prizes", column(list, R.id.titleView));
        clickRow(list, 1);

        // The system's part: the download manager fetches the file, then says it is done.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE));
        // One tap queues exactly one request with the system download manager.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(mServer.url() + "/uploads/gallery-prize-giving.png", request.getUri().toString());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // The test plays the download manager: it copies the server's bytes to the request's
            // destination. Files.copy would fail if that file already existed.
            java.nio.file.Files.copy(in, new File(request.getDestination().getPath()).toPath());
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Completion is reported by broadcast with the request's id, which the app matches to its
        // own request.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/png", viewer.getType());
        // The viewer intent opens the downloaded file itself, typed as a PNG image.
        assertEquals(request.getDestination(), viewer.getData());

        // The copy on the device opens straight away the next time.
        clickRow(list, 1);
        // The second tap adds no request: the copy on the device is opened from home directly.
        assertEquals(1, downloads.getRequestCount());
        assertEquals(request.getDestination(), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void anUploadThatFailedCanBeRetried() throws Exception {
        HomeActivity home = teacherHome("9800000002", 0);
        drawer(home, R.string.recent_upload);
        RecentUploadActivity recent = launch(RecentUploadActivity.class, waitForStarted(home));
        addFiles(recent, 1, image("map.png"));
        recentFiles(recent, 1);
        // The server property is pointed at a local port where the upload cannot succeed, then
        // restored right away so that later requests reach mServer.
        System.setProperty("tps.server", "http://127.0.0.1:9");
        runUploads();
        System.setProperty("tps.server", mServer.url());
        FileItem file = recentFiles(recent, 1).get(0);
        // A failed upload leaves the file without a server id and shows its upload button.
        assertNull(file.getId());
        View upload = cellOf(recent, file).findViewById(R.id.uploadBtn);
        assertEquals(View.VISIBLE, upload.getVisibility());

        upload.performClick();
        // Tapping upload queues that one file again.
        assertEquals(1, runUploads());
        assertEquals(200, status(file.getPath()));
        // On success the button becomes INVISIBLE, not GONE, so the cell's layout does not shift.
        assertEquals(View.INVISIBLE, cellOf(recent, file).findViewById(R.id.uploadBtn).getVisibility());
    }

    @Test
    public void formsCheckTheirFieldsAndTheServerRefusesAParentsRename() throws Exception {
        GalleryActivity gallery = openGallery(parentHome("9800000004", 0));
        shows(gallery, R.id.gridView, "Annual Day, Sports Day");
        shadowOf(gallery).clickMenuItem(R.id.action_search);
        assertEquals(gallery.getString(R.string.error_validation_field_required),
                ((EditText) fill().findViewById(R.id.titleView)).getError().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // The grid is already showing, so it is taken directly instead of waiting.
        openPicture(gallery, (AbsListView) gallery.findViewById(R.id.gridView), 1, "Sports Day");
        shadowOf(gallery).clickMenuItem(R.id.action_edit);
        fill(R.id.editText, "Our race");
        waitUntil("the server's refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A parent's rename reaches the server, which answers with a refusal shown as a
                // dialog message.
                return "Only teachers can do this".equals(dialogMessage());
            }
        });
        // The viewer's title stays at the old name after the refusal.
        assertEquals("Sports Day", String.valueOf(gallery.getSupportActionBar().getTitle()));
    }
}
