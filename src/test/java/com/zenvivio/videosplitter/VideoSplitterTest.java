/*
 * Robolectric tests that drive the app through its screens. They start MainActivity from its
 * launcher intent, answer the video pick through a fake "media" provider and shadow metadata, and
 * split or trim with the ffmpeg and ffprobe found on the PATH. The helpers chain, each building on
 * the last: clickPickVideo, then choose, then split, then trimmer. AsyncTask work waits in the
 * paused executor until click() runs it, so each assertion sees the finished work. Output lands in
 * VideoSplitterFFMPEG.DESTINATION_PATH under this instance's name prefix and is deleted after each
 * test.
 */
package com.zenvivio.videosplitter;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoSplitterTest {
    /**
     * The picker's answer; the fake duration is registered under this same URI, so the app's path
     * lookup and its duration lookup both find their data.
     */
    private static final Uri PICKED = Uri.parse("content://media/external/video/media/1");
    private static final String UPGRADE = "You have to upgrade for these feature";
    /**
     * assertArrayEquals compares in order, so the app must request write before read.
     */
    private static final String[] STORAGE = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Holds only the generated source videos; parts are written outside it, which is why
     * deleteParts exists.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own prefix, and the cleanup
     * removes only its own parts.
     */
    private final String name = "clip" + System.nanoTime();
    private final PausedExecutorService background = new PausedExecutorService();

    @Before
    public void holdBackgroundTasks() {
        // Sends every AsyncTask, the FFmpeg stub's included, to the paused executor, so background
        // work runs only when click() drains it.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void deleteParts() {
        // listFiles gives null when the folder is missing, for example when no test has written a
        // part yet.
        File[] parts = new File(VideoSplitterFFMPEG.DESTINATION_PATH).listFiles();
        if (parts != null)
            for (File part : parts)
                if (part.getName().startsWith(name) || part.getName().startsWith("trim_"))
                    part.delete();
    }

    @Test
    public void startsOnThePickVideoButtonAndAsksForARatingAtTheFourthStart() {
        // Starts one to three each build a fresh MainActivity and show only the button; the dialog
        // is expected on the fourth start in the same test.
        for (int start = 1; start < 4; start++)
            assertEquals("Pick a video", ((TextView) pickVideoButton(start())).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        start();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickingAVideoOpensTheSplitScreenWithItsPathAndDuration() {
        MainActivity main = clickPickVideo("/videos/holiday.mp4", "70000");
        // Clicking the button asks for both storage permissions before anything else.
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The ACTION_PICK intent arrives wrapped in a chooser as its EXTRA_INTENT.
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("video/*", picker.getType());

        // The app turns PICKED into the path through the fake provider's query, and the string
        // "70000" into a long of 70000 ms.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PICKED));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SplitActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/videos/holiday.mp4", opened.getStringExtra("video_path"));
        assertEquals(70000, opened.getLongExtra("video_duration", 0));

        // With the rationale flag set for both permissions, the next click must show the
        // explaining toast and still request them.
        for (String permission : STORAGE)
            shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        main = clickPickVideo("/videos/holiday.mp4", "70000");
        assertEquals("The app need permission to pick and save the video", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void aCancelledPickOrAnUnreadableDurationOpensNothingAndTheLatterIsTold() {
        // A null duration registers no metadata, so the lookup fails: a toast, and choose finds no
        // started activity.
        assertNull(choose(clickPickVideo("/videos/holiday.mp4", null), Activity.RESULT_OK));
        assertEquals("error when try to rerive the video duration", ShadowToast.getTextOfLatestToast());
        assertNull(choose(clickPickVideo("/videos/holiday.mp4", "70000"), Activity.RESULT_CANCELED));
    }

    @Test
    public void splitsAtThirtySecondsIntoPartsListedForSharing() throws Exception {
        SplitActivity split = split(video(".mp4", 70), 70000);
        click(split.findViewById(R.id.saveBtn30sec));

        // 70 s cut at 30 s gives 30, 30 and 10 s. The tolerance of 1 s covers cut points, because
        // the source has a keyframe every half second.
        assertEquals(30, duration(part("_0.mp4")), 1);
        assertEquals(30, duration(part("_1.mp4")), 1);
        assertEquals(10, duration(part("_2.mp4")), 1);
        // After a split, the other interval button is disabled and the used one hidden.
        assertFalse(split.findViewById(R.id.saveBtn1min).isEnabled());
        assertEquals(View.GONE, split.findViewById(R.id.saveBtn30sec).getVisibility());
        assertEquals(View.VISIBLE, split.findViewById(R.id.shareButton).getVisibility());
        RecyclerView parts = (RecyclerView) split.findViewById(R.id.resultVideos);
        assertEquals(3, parts.getAdapter().getItemCount());
        // Labels count from 1, so child 2 reads "part 3".
        assertEquals("part 3", ((TextView) parts.getChildAt(2).findViewById(R.id.partID)).getText().toString());
    }

    @Test
    public void eachIntervalButtonSplitsAtItsSizeAndAnExistingPartGetsANumber() throws Exception {
        // 70.5 s at one minute gives parts of 60 s and 10.5 s.
        SplitActivity split = split(video(".mp4", 70.5), 70500);
        click(split.findViewById(R.id.saveBtn1min));
        assertEquals(2, ((RecyclerView) split.findViewById(R.id.resultVideos)).getAdapter().getItemCount());
        click(split.findViewById(R.id.saveBtn15sec));
        assertEquals(5, ((RecyclerView) split.findViewById(R.id.resultVideos)).getAdapter().getItemCount());
        // _0 and _1 from the minute split still exist, so the 15 s parts with those indexes are
        // expected as _01 and _11. Parts _2 to _4 keep plain names: 15, 15, 15, 15 and 10.5 s.
        assertEquals(15, duration(part("_01.mp4")), 1);
        assertEquals(15, duration(part("_11.mp4")), 1);
        assertEquals(10.5, duration(part("_4.mp4")), 0.25);
    }

    @Test
    public void mkvPartsAreReencodedIntoMp4AndMovPartsKeepTheirType() throws Exception {
        SplitActivity split = split(video(".mkv", 20), 20000);
        click(split.findViewById(R.id.saveBtn15sec));
        // probe returns the first token only; testsrc makes a single video stream, so this is its
        // codec. The .mkv source's parts are expected as .mp4 files.
        assertEquals("mpeg4", probe("stream=codec_name", part("_0.mp4")));
        assertEquals(5, duration(part("_1.mp4")), 1);
        // Same prefix as the .mkv video but a new extension, so its parts are written as _0.mov
        // and _1.mov.
        split = split(video(".mov", 20), 20000);
        click(split.findViewById(R.id.saveBtn15sec));
        assertEquals("mpeg4", probe("stream=codec_name", part("_1.mov")));
    }

    @Test
    public void tappingAPartOpensIt() throws Exception {
        SplitActivity split = split(video(".mp4", 20), 20000);
        click(split.findViewById(R.id.saveBtn15sec));
        // Child 1 is the second part, file _1.mp4.
        click(((RecyclerView) split.findViewById(R.id.resultVideos)).getChildAt(1));
        Intent view = shadowOf(split).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The app must hand out a FileProvider content URI under the "splitter" path, not a file
        // path.
        assertEquals("content://" + split.getString(R.string.file_provider_authorities) + "/splitter/" + name + "_1.mp4",
                view.getData().toString());
        assertEquals("video/*", view.getType());
        // The read grant lets the viewing app open that content URI.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void sharesEveryPartInOneChooser() throws Exception {
        SplitActivity split = split(video(".mp4", 20), 20000);
        click(split.findViewById(R.id.saveBtn15sec));
        click(split.findViewById(R.id.shareButton));
        Intent chooser = shadowOf(split).getNextStartedActivity();
        assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> parts = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // 20 s at 15 s gives two parts, all sent in one ACTION_SEND_MULTIPLE.
        assertEquals(2, parts.size());
        assertEquals("content://" + split.getString(R.string.file_provider_authorities) + "/splitter/" + name + "_1.mp4",
                parts.get(1).toString());
    }

    @Test
    public void aBasicUserIsSentToBillingForCustomIntervalAndTrim() {
        // The file is never created: a basic user is stopped before any ffmpeg run, so no real
        // video is needed.
        SplitActivity split = split(new File(temp.getRoot(), name + ".mp4"), 20000);
        click(split.findViewById(R.id.saveBtnCustom));
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(UPGRADE, ShadowToast.getTextOfLatestToast());
        click(split.findViewById(R.id.trimBtnCustom));
        // Trim opens nothing and adds a second upgrade toast.
        assertNull(shadowOf(split).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aGoldUserSplitsAtTheIntervalPickedInTheDialog() throws Exception {
        // Set before split() builds the activity, which must see the gold package when it is
        // created.
        new SharedPreferencesMgr(RuntimeEnvironment.getApplication()).setWinGoldPackage();
        SplitActivity split = split(video(".mp4", 40), 40000);
        click(split.findViewById(R.id.saveBtnCustom));
        // Confirming the dialog at its default leaves saveBtn1min enabled, so unlike the split at
        // 127 no split has happened.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(split.findViewById(R.id.saveBtn1min).isEnabled());
        click(split.findViewById(R.id.saveBtnCustom));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.pickIntervalSeekbar);
        // The bar's maximum is the duration in seconds: 40000 ms gives 40.
        assertEquals(40, seekBar.getMax());
        seekBar.setProgress(20);
        assertEquals("Interval size: 20", ((TextView) dialog.findViewById(R.id.intervalSize)).getText().toString());
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // 40 s at 20 s gives two parts of 20 s.
        assertEquals(2, ((RecyclerView) split.findViewById(R.id.resultVideos)).getAdapter().getItemCount());
        assertEquals(20, duration(part("_1.mp4")), 1);
    }

    @Test
    public void aGoldUserTrimsTheChosenRangeAndSeesTheNewFile() throws Exception {
        // The trimmer stub's children are, in order, start bar, end bar, Save and Cancel. The bars
        // count milliseconds.
        ViewGroup trimmer = trimmer(video(".mp4", 30).getPath());
        ((SeekBar) trimmer.getChildAt(0)).setProgress(10000);
        ((SeekBar) trimmer.getChildAt(1)).setProgress(25000);
        // ffmpeg runs with -ss 10 and -t 15, that is 25000 minus 10000 ms.
        click(trimmer.getChildAt(2));

        Activity trim = (Activity) trimmer.getContext();
        // The progress dialog shown on onTrimStarted is dismissed once the result arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Intent view = shadowOf(trim).getNextStartedActivity();
        assertEquals("video/*", view.getType());
        // Uri.fromFile gives a file URI, so its path is the trimmed file inside the destination
        // folder.
        assertTrue(view.getData().getPath().startsWith(VideoSplitterFFMPEG.DESTINATION_PATH));
        assertEquals(15, duration(new File(view.getData().getPath())), 1);
        assertTrue(trim.isFinishing());
    }

    @Test
    public void aFailedTrimIsToldAndCancelClosesTheTrimmer() {
        // The source is missing, so ffmpeg exits nonzero and the stub reports onError with its
        // output.
        ViewGroup trimmer = trimmer(new File(temp.getRoot(), name + ".mp4").getPath());
        click(trimmer.getChildAt(2));
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Activity trim = (Activity) trimmer.getContext();
        assertFalse(trim.isFinishing());
        // performClick alone is enough: Cancel starts no background work.
        trimmer.getChildAt(3).performClick();
        assertTrue(trim.isFinishing());
    }

    @Test
    public void purchasesSetTheUsersPackageAndEachFlowAnswerIsTold() {
        SplitActivity split = split(new File(temp.getRoot(), name + ".mp4"), 20000);
        // Reaches the stub client's private listener, the one SplitActivity gave its builder, to
        // play the store's answers.
        PurchasesUpdatedListener store = ReflectionHelpers.getField(ReflectionHelpers.getField(split, "mBillingClient"), "listener");
        // An item that is already owned is answered silently.
        store.onPurchasesUpdated(BillingClient.BillingResponse.ITEM_ALREADY_OWNED, null);
        assertEquals(0, ShadowToast.shownToastCount());
        // Any other code outside the handled ones, this one included, gives the generic error
        // toast.
        store.onPurchasesUpdated(6, null);
        assertEquals("error occure", ShadowToast.getTextOfLatestToast());

        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(new Purchase("silver_package")));
        assertEquals("Purchase succeed!", ShadowToast.getTextOfLatestToast());
        assertEquals(SplitActivity.FeaturesPackages.silver_package, ReflectionHelpers.getField(split, "userCurrentPackage"));
        // premium_upgrade in the list, here ahead of silver_package, yields gold.
        store.onPurchasesUpdated(BillingClient.BillingResponse.OK, Arrays.asList(new Purchase("premium_upgrade"), new Purchase("silver_package")));
        assertEquals(SplitActivity.FeaturesPackages.gold_package, ReflectionHelpers.getField(split, "userCurrentPackage"));
    }

    /**
     * Launches the way a device does: the manifest's launcher intent must name MainActivity, and
     * setup() runs it to resumed and visible.
     */
    private MainActivity start() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenvivio.videosplitter");
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Finds the button by its text; get(0) throws if the layout has no such button.
     */
    private View pickVideoButton(Activity main) {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, "Pick a video", View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    // The device's part: its media store knows the picked video's path, and its metadata the duration.
    private MainActivity clickPickVideo(final String path, String duration) {
        // Registered under "media", the authority of PICKED, so the app's query on the picked URI
        // lands here.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // The row holds a single value, so it fits only a one-column projection;
                // MatrixCursor rejects a row of any other length.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[]{path});
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
        // Without this, retrieving the duration fails; the unreadable-duration test relies on
        // that.
        if (duration != null)
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), PICKED),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        MainActivity main = start();
        pickVideoButton(main).performClick();
        return main;
    }

    /**
     * Clears the queue of started activities so the return value is only what the result started,
     * or null if it started nothing.
     */
    private Intent choose(MainActivity main, int resultCode) {
        Intent chooser = shadowOf(main).getNextStartedActivity();
        shadowOf(main).clearNextStartedActivities();
        shadowOf(main).receiveResult(chooser, resultCode, new Intent().setData(PICKED));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The duration is passed as a string because it becomes metadata, which is text.
     */
    private SplitActivity split(File video, long duration) {
        Intent opened = choose(clickPickVideo(video.getPath(), String.valueOf(duration)), Activity.RESULT_OK);
        return Robolectric.buildActivity(SplitActivity.class, opened).setup().get();
    }

    /**
     * The trim screen is gold only, so the package is set first. The duration given is 30000 ms
     * whatever the file's real length.
     */
    private ViewGroup trimmer(String path) {
        new SharedPreferencesMgr(RuntimeEnvironment.getApplication()).setWinGoldPackage();
        SplitActivity split = split(new File(path), 30000);
        click(split.findViewById(R.id.trimBtnCustom));
        Activity trim = Robolectric.buildActivity(VideoTrimActivity.class, shadowOf(split).getNextStartedActivity()).setup().get();
        return (ViewGroup) trim.findViewById(R.id.timeLine);
    }

    /**
     * testsrc at 2 fps and 32x24 keeps encoding fast, and -g 1 makes every frame a keyframe so
     * cuts land near the asked times. ffmpeg picks the container from the extension; its exit code
     * is not checked.
     */
    private File video(String extension, double seconds) throws Exception {
        File video = new File(temp.getRoot(), name + extension);
        new ProcessBuilder("ffmpeg", "-nostdin", "-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=32x24:rate=2",
                "-g", "1", video.getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        return video;
    }

    // Clicks, then runs what the click started in the background (ffmpeg, thumbnails) until all is done.
    private void click(View view) {
        view.performClick();
        // One pass may not be enough: a finished task posts results to the main looper, which may
        // start the next ffmpeg command. The loop ends when idling has queued nothing new.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    private File part(String suffix) {
        return new File(VideoSplitterFFMPEG.DESTINATION_PATH, name + suffix);
    }

    /**
     * format=duration is in seconds with a fraction, for example 15.000000.
     */
    private static double duration(File video) throws Exception {
        return Double.parseDouble(probe("format=duration", video));
    }

    /**
     * csv=p=0 prints the bare value, and next() takes its first whitespace-separated token. It
     * throws NoSuchElementException when ffprobe prints nothing on stdout, as for a missing file.
     */
    private static String probe(String entry, File video) throws Exception {
        Process ffprobe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", entry, "-of", "csv=p=0", video.getPath()).start();
        return new Scanner(ffprobe.getInputStream()).next();
    }
}
