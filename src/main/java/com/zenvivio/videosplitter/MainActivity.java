/*
 * Lets the user pick an on-device video, reads its file path and its duration from the media
 * provider, and opens SplitActivity with both as "video_path" and "video_duration" extras.
 * onCreate sets up analytics and then offers the rating dialog. The pick button logs an event,
 * asks for storage permission when neither storage permission is granted, and opens a chooser with
 * request code 0. onActivityResult acts only on that code, and a zero duration, which
 * getVideoDuration returns on failure, stops the hand-off.
 */
package com.zenvivio.videosplitter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before any click can happen, so analyticsLogEvent can use it without a
     * null check.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Called on every creation; the builder's session setting below decides whether the dialog
        // is actually displayed.
        openRateThisAppDialog();
    }

    /**
     * Takes a View so it can be bound as a click handler.
     */
    public void pickVideoClick(View view) {
        analyticsLogEvent("clickBtn", "pickVideo", "open video chooser view");
        // requestPermissions does not block, so the chooser below opens while any permission
        // prompt may still be pending.
        checkReadWriteToStorage();

        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_PICK);
        // Asks pickers to offer only items stored on the device, not remote ones.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Request code 0 is the value onActivityResult checks for.
        startActivityForResult(Intent.createChooser(intent, "Select Video"), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled pick or any other request code is ignored.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Uri selectedVideoUrl = data.getData();
            String selectedVideoPath = getPath(selectedVideoUrl);
            long videoDuration = getVideoDuration(selectedVideoUrl);
            // getVideoDuration has already shown a toast when it returns 0; a video whose reported
            // length is 0 ms is also dropped here.
            if (videoDuration == 0)
                return;

            // These extra keys must match the ones SplitActivity reads in its onCreate.
            Intent splitVideoIntent = new Intent(this, SplitActivity.class);
            splitVideoIntent.putExtra("video_path", selectedVideoPath);
            splitVideoIntent.putExtra("video_duration", videoDuration);
            startActivity(splitVideoIntent);
        }
    }

    /**
     * Resolves a content Uri to a file path by reading the DATA column of the first row; returns
     * null when the resolver gives back no cursor.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Video.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            // Only the first row is read, so the Uri is expected to name a single media item.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else return null;
    }

    /**
     * Returns the length in milliseconds. Any exception, including parseLong on a null value when
     * the duration key is absent, ends in the toast and a result of 0.
     */
    private long getVideoDuration(Uri uri) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(this, uri);
            long duration = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mmr.release();

            return duration;
        } catch (Exception e) {
            Toast.makeText(this, "error when try to rerive the video duration", Toast.LENGTH_LONG).show();
            return 0;
        }
    }

    /**
     * The prompt is raised only when both permissions are missing. The rationale toast is shown
     * only when the system reports that both permissions need one.
     */
    private void checkReadWriteToStorage() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //app does not have access then prompt user to grant permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE))
                Toast.makeText(getApplicationContext(), "The app need permission to pick and save the video", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }
    }

    /**
     * Every event is logged as SELECT_CONTENT, with the three arguments as item id, item name and
     * content parameters.
     */
    private void analyticsLogEvent(String itemId, String itemName, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT, content);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void openRateThisAppDialog(){
        new RatingDialog.Builder(this)
                .playstoreUrl("https://play.google.com/store/apps/details?id=com.example.videosplitter")
                .session(4)
                .build()
                .show();
    }
}
