/*
 * Shows a trimming timeline for a video passed in the launching Intent and, once trimming ends,
 * opens the trimmed file in a video player.
 */
package com.zenvivio.videosplitter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import life.knowledge4.videotrimmer.K4LVideoTrimmer;
import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public class VideoTrimActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);

        // The Intent must carry extras with video_path and video_duration; otherwise getExtras
        // returns null and the next line throws.
        Bundle b = getIntent().getExtras();
        String path = b.getString("video_path");
        long duration = b.getLong("video_duration");
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Trimming the video");
        progress.setCancelable(false);

        K4LVideoTrimmer timeLine = (K4LVideoTrimmer) findViewById(R.id.timeLine);
        timeLine.setVideoURI(Uri.parse(path));
        timeLine.setDestinationPath(VideoSplitterFFMPEG.DESTINATION_PATH);
        // Caps the trim length at the passed duration, cast to int.
        timeLine.setMaxDuration((int)duration);
        timeLine.setOnTrimVideoListener(new OnTrimVideoListener() {
            @Override
            public void onTrimStarted() {
                progress.show();
            }

            @Override
            public void getResult(Uri uri) {
                // The non-cancelable dialog shown at trim start is dismissed here, before the
                // result is opened and the screen closes.
                progress.cancel();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setDataAndType(uri, "video/*");
                startActivity(intent);

                finish();
            }

            @Override
            public void cancelAction() {
                finish();
            }

            @Override
            public void onError(String s) {
                // On error the dialog closes but the activity stays open, unlike the result and
                // cancel paths, which both finish it.
                progress.cancel();
                Toast.makeText(VideoTrimActivity.this, "error", Toast.LENGTH_LONG).show();
            }
        });

    }
}
