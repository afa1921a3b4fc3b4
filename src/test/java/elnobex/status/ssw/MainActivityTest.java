/*
 * Drives MainActivity end to end under Robolectric, against a loopback HTTP server on pathurl's
 * port that serves files from stubs/server, logs each request path and can be made to fail every
 * request. Glide is set up on the test's own executors, so tearDown can wait for pending loads,
 * clear the disk cache and reset Glide before the next test. Tests start the activity, tap card
 * buttons, then poll with waitFor, which idles the main looper so callbacks posted from load
 * threads run. Favorites are read back as JSON from default SharedPreferences.
 */
package elnobex.status.ssw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.executor.FifoPriorityThreadPoolExecutor;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import elnobex.status.ssw.adapter.ListAdapter1;
import elnobex.status.ssw.adapter.ListAdapter2;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each job from MainActivity, with the stand-in server's folder served on pathurl's port.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Glide's own default executors, kept here so that each test's loads end before the next test.
    private final ExecutorService diskCacheService = new FifoPriorityThreadPoolExecutor(1);
    /**
     * At least one thread, even if the runtime reports zero processors.
     */
    private final ExecutorService sourceService =
            new FifoPriorityThreadPoolExecutor(Math.max(1, Runtime.getRuntime().availableProcessors()));
    /**
     * Synchronized because server handler threads add paths while the test thread reads or clears
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean failing;
    private HttpServer server;
    private MainActivity activity;
    private String pathurl;

    @Before
    public void setUp() throws Exception {
        pathurl = RuntimeEnvironment.getApplication().getString(R.string.pathurl);
        // The port comes from pathurl, so every URL the app builds reaches this server. A backlog
        // of 0 lets the system pick its default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Uri.parse(pathurl).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The request path maps straight onto the folder: /img/a1.jpg is read from
            // stubs/server/img/a1.jpg.
            File file = new File("stubs/server" + path);
            // An empty body stands for failure, whether it comes from the failing flag or from a
            // missing file.
            byte[] body = failing || !file.isFile() ? new byte[0] : Files.readAllBytes(file.toPath());
            // Empty means 404 with -1 for no body; otherwise 200 with the exact length. A
            // zero-byte file would therefore also answer 404.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Must run before start(), so that the activity's loads go through these executors rather
        // than ones Glide would make itself.
        Glide.setup(new GlideBuilder(RuntimeEnvironment.getApplication())
                .setDiskCacheService(diskCacheService).setResizeService(sourceService));
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        // Shutdown lets queued loads finish; the assertion fails the test if any still runs after
        // 10 seconds.
        for (ExecutorService service : new ExecutorService[] {diskCacheService, sourceService}) {
            service.shutdown();
            assertTrue(service.awaitTermination(10, TimeUnit.SECONDS));
        }
        // Glide and its disk cache are process-wide; emptied per test, they leave each load to the server.
        Thread clear = new Thread(() -> Glide.get(RuntimeEnvironment.getApplication()).clearDiskCache());
        // Run on its own thread and joined, because Glide will not clear its disk cache on the
        // main thread, which is the thread the test runs on.
        clear.start();
        clear.join();
        // Reflection resets Glide's private singleton, so the next setUp can call Glide.setup
        // again.
        Method glideTearDown = Glide.class.getDeclaredMethod("tearDown");
        glideTearDown.setAccessible(true);
        glideTearDown.invoke(null);
    }

    private void start() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // lists are laid out and their rows exist.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten-second deadline; each 20 ms pass idles the main looper so results posted by Glide or
        // download threads get delivered before the next check.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private View card(int position) {
        // getChildAt counts visible children, which matches adapter position only while the list
        // is unscrolled, as it is here.
        return ((ListView) activity.findViewById(R.id.cards)).getChildAt(position);
    }

    private void click(int position, int button) {
        card(position).findViewById(button).performClick();
    }

    private File saved(String name) {
        return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + "/" + name);
    }

    private int createdFrom(View view) {
        // The resource a background drawable was built from is how the tests tell the like icon
        // from the unlike icon.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private List<String> favorites() {
        // Favorites are a JSON array of URLs under the key list; with nothing stored, Gson returns
        // null rather than an empty list.
        return new Gson().fromJson(
                PreferenceManager.getDefaultSharedPreferences(activity).getString("list", null), List.class);
    }

    /** Taps a share button and waits for the chooser; returns the intent it wraps. */
    private Intent share(int button) throws InterruptedException {
        // Every share button is checked the same way: it opens a chooser wrapping a SEND intent,
        // its text names the app package, and its stream is the file URI of the saved, non-empty
        // a1.jpg.
        click(0, button);
        // peek leaves the intent queued, so the get below returns that same chooser.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("elnobex.status.ssw"));
        assertEquals(Uri.parse("file://" + saved("a1.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(saved("a1.jpg").length() > 0);
        return send;
    }

    @Test
    public void startShowsTheThreeLists() {
        start();
        // Each list has three entries, one per item in the resource arrays.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.categories)).getAdapter().getItemCount());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.images)).getAdapter().getItemCount());
        ListView cards = activity.findViewById(R.id.cards);
        assertEquals(3, cards.getAdapter().getCount());
        // The ListView has laid out at least one card row, so card(0) is usable.
        assertTrue(cards.getChildCount() > 0);
    }

    @Test
    public void categoryRowLoadsItsImageAndShowsItsName() throws Exception {
        start();
        ListAdapter1.Myviewholder row = (ListAdapter1.Myviewholder)
                ((RecyclerView) activity.findViewById(R.id.categories)).findViewHolderForAdapterPosition(0);
        // Position 0 is the love category; its image comes from /1cat_img/love.jpg.
        waitFor(() -> row.img.getDrawable() != null);
        assertTrue(requests.contains("/1cat_img/love.jpg"));
        assertEquals("love", row.text.getText().toString());
    }

    @Test
    public void imageRowLoadsItsUrlAndHidesSpinner() throws Exception {
        start();
        ListAdapter2.Myviewholder row = (ListAdapter2.Myviewholder)
                ((RecyclerView) activity.findViewById(R.id.images)).findViewHolderForAdapterPosition(1);
        // The spinner going to GONE marks the end of the load, successful or not.
        waitFor(() -> row.progressBar.getVisibility() == View.GONE);
        assertNotNull(row.img.getDrawable());
        assertTrue(requests.contains("/img/a2.jpg"));
    }

    @Test
    public void failedLoadsHideTheSpinners() throws Exception {
        // Set before start, so every load the activity makes gets a 404.
        failing = true;
        start();
        ListAdapter2.Myviewholder row = (ListAdapter2.Myviewholder)
                ((RecyclerView) activity.findViewById(R.id.images)).findViewHolderForAdapterPosition(0);
        waitFor(() -> row.progressBar.getVisibility() == View.GONE
                && card(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A failed load leaves no drawable in the row.
        assertNull(row.img.getDrawable());
    }

    @Test
    public void imageCardShowsBackgroundImageAndUnlikedIcon() throws Exception {
        start();
        // Card background and like icon are fixed at bind time, before any image load ends.
        assertEquals(R.drawable.back1, createdFrom(card(0).findViewById(R.id.card)));
        assertEquals(R.drawable.unlike, createdFrom(card(0).findViewById(R.id.like)));
        waitFor(() -> card(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertNotNull(((ImageView) card(0).findViewById(R.id.item_tourist_spot_card_image)).getDrawable());
        assertTrue(requests.contains("/img/a1.jpg"));
    }

    @Test
    public void likeTogglesTheStoredFavorite() {
        start();
        // The full image URL, pathurl included, is what gets stored as a favorite.
        String url = pathurl + "img/a1.jpg";
        click(0, R.id.like);
        // Each tap flips both the stored list and the icon: add, remove, add again.
        assertEquals(Collections.singletonList(url), favorites());
        assertEquals(R.drawable.like, createdFrom(card(0).findViewById(R.id.like)));
        click(0, R.id.like);
        assertEquals(Collections.emptyList(), favorites());
        assertEquals(R.drawable.unlike, createdFrom(card(0).findViewById(R.id.like)));
        click(0, R.id.like);
        assertEquals(Collections.singletonList(url), favorites());
    }

    @Test
    public void storedFavoritesMarkTheirCardsAndGrowOnLike() {
        // commit writes synchronously, so the adapter sees the favorite when it binds the cards.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("list", "[\"" + pathurl + "img/a2.jpg\"]").commit();
        start();
        assertEquals(R.drawable.unlike, createdFrom(card(0).findViewById(R.id.like)));
        // Card 1 is a2.jpg, the stored favorite.
        assertEquals(R.drawable.like, createdFrom(card(1).findViewById(R.id.like)));
        click(0, R.id.like);
        // Liking a1.jpg appends to the stored list instead of replacing it, giving two entries.
        assertEquals(2, favorites().size());
        assertEquals(R.drawable.like, createdFrom(card(0).findViewById(R.id.like)));
    }

    @Test
    public void whatsappDownloadsScansAndShares() throws Exception {
        start();
        // This button targets a fixed app package.
        assertEquals("com.whatsapp", share(R.id.what).getPackage());
        assertTrue(requests.contains("/img/a1.jpg"));
        // The first broadcast asks the media scanner to index the downloaded file.
        Intent scan = shadowOf(activity).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.parse("file://" + saved("a1.jpg")), scan.getData());
    }

    @Test
    public void facebookSharesToItsApp() throws Exception {
        start();
        assertEquals("com.facebook.katana", share(R.id.fb).getPackage());
    }

    @Test
    public void shareOffersAnyApp() throws Exception {
        start();
        // No package, so the chooser may offer any app that takes SEND.
        assertNull(share(R.id.share).getPackage());
    }

    @Test
    public void saveDownloadsTheImage() throws Exception {
        start();
        click(0, R.id.save);
        // Saving works off the main thread; completion shows only as this toast, so it is polled.
        waitFor(() -> "Download Done.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved("a1.jpg").length() > 0);
    }

    @Test
    public void failedDownloadsAreReportedNotShared() throws Exception {
        // With every request failing, the tap reports failure, starts no share and leaves no file
        // behind.
        failing = true;
        start();
        click(0, R.id.what);
        waitFor(() -> "Download Failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(saved("a1.jpg").exists());
        // A file where the folder goes fails the write; a file where storage goes fails the folder.
        failing = false;
        File folder = saved("a1.jpg").getParentFile();
        // folder is deleted first so that its parent, when empty, can be deleted too before a
        // plain file takes its place.
        for (File blocked : new File[] {folder, folder.getParentFile()}) {
            folder.delete();
            blocked.delete();
            assertTrue(blocked.createNewFile());
            // Cleared so that the wait sees a new toast rather than the previous round's.
            ShadowToast.reset();
            click(0, R.id.save);
            waitFor(() -> "Download Failed.".equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void alreadySavedImageIsNotDownloadedAgain() throws Exception {
        start();
        // Both a1.jpg rows' own loads reach the server before the requests are cleared.
        ListAdapter2.Myviewholder row = (ListAdapter2.Myviewholder)
                ((RecyclerView) activity.findViewById(R.id.images)).findViewHolderForAdapterPosition(0);
        // Both rows showing a1.jpg finish their own loads first, so the cleared log below holds
        // only what save and share cause.
        waitFor(() -> row.progressBar.getVisibility() == View.GONE
                && card(0).findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // mkdirs returns true only if the folder did not exist yet, so nothing was saved earlier
        // in this test.
        assertTrue(saved("a1.jpg").getParentFile().mkdirs());
        // One byte; the length check at the end proves the file was not overwritten.
        Files.write(saved("a1.jpg").toPath(), new byte[] {1});
        requests.clear();
        click(0, R.id.save);
        // This toast comes straight from the click with no download, so no wait is needed.
        assertEquals("Status Already Downloaded.", ShadowToast.getTextOfLatestToast());
        click(0, R.id.what);
        // The share starts at once, using the file already on disk.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        // Looper idled above, so any download queued by save or share would already have reached
        // the server.
        assertFalse(requests.contains("/img/a1.jpg"));
        assertEquals(1, saved("a1.jpg").length());
    }

    @Test
    public void missingAppGivesAToast() throws Exception {
        start();
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, and the app turns that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(0, R.id.fb);
        // The fb tap's toast may arrive later, so it is polled; the what tap's toast is read
        // straight after the click.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Facebook not found.Please Install first to share.", ShadowToast.getTextOfLatestToast());
        click(0, R.id.what);
        assertEquals("Whatsapp not found.Please Install first to share.", ShadowToast.getTextOfLatestToast());
    }
}
