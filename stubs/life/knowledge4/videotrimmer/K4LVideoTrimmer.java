/*
 * Unlike the K4L trimmer with its video preview and range bar, this stub lays out four plain
 * children in order: start bar, end bar, Save and Cancel. Save runs an ffmpeg stream copy from the
 * start to the end position, both read as milliseconds, into trim_ plus the current millis plus
 * the source's extension.
 */
package life.knowledge4.videotrimmer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

/**
 * Replacement for the K4L video trimmer view, which is not served here: the user chooses a start and an end
 * (in milliseconds, within the max duration), then Save cuts that range into a new file in the destination
 * folder through ffmpeg, and Cancel gives up.
 */
public class K4LVideoTrimmer extends LinearLayout {
    private Uri videoUri;
    private String destinationPath;
    private OnTrimVideoListener onTrimVideoListener;
    private SeekBar startSeekBar;
    private SeekBar endSeekBar;

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        startSeekBar = new SeekBar(context);
        endSeekBar = new SeekBar(context);
        Button saveButton = new Button(context);
        saveButton.setText("Save");
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                trim();
            }
        });
        Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTrimVideoListener.cancelAction();
            }
        });
        addView(startSeekBar);
        addView(endSeekBar);
        addView(saveButton);
        addView(cancelButton);
    }

    public void setVideoURI(Uri videoURI) {
        videoUri = videoURI;
    }

    public void setDestinationPath(String finalPath) {
        destinationPath = finalPath;
    }

    public void setMaxDuration(int maxDuration) {
        startSeekBar.setMax(maxDuration);
        endSeekBar.setMax(maxDuration);
        endSeekBar.setProgress(maxDuration);
    }

    public void setOnTrimVideoListener(OnTrimVideoListener onTrimVideoListener) {
        this.onTrimVideoListener = onTrimVideoListener;
    }

    private void trim() {
        onTrimVideoListener.onTrimStarted();
        String source = videoUri.getPath();
        final File dest = new File(destinationPath, "trim_" + System.currentTimeMillis() + source.substring(source.lastIndexOf(".")));
        String[] command = new String[]{
                "-y",
                "-i", source,
                "-ss", String.valueOf(startSeekBar.getProgress() / 1000.0),
                "-t", String.valueOf((endSeekBar.getProgress() - startSeekBar.getProgress()) / 1000.0),
                "-c", "copy",
                dest.getAbsolutePath()
        };
        try {
            FFmpeg.getInstance(getContext()).execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    onTrimVideoListener.getResult(Uri.fromFile(dest));
                }

                @Override
                public void onFailure(String message) {
                    onTrimVideoListener.onError(message);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            onTrimVideoListener.onError(e.toString());
        }
    }
}
