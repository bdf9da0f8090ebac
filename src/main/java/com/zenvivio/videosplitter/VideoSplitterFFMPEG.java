/*
 * Cuts one source video into consecutive fixed-length parts by running ffmpeg commands and writes
 * them to a shared output folder. The constructor loads the ffmpeg binary and creates the folder.
 * splitVideos computes the time ranges and hands each to executeCutVideoCommand, which picks a
 * free file name and builds the argument list. execFFmpegBinary runs one command at a time: when
 * one is already running, the new command goes into queuedCommands, and each finish callback
 * starts the oldest queued one, so parts are produced in order. The returned paths refer to files
 * that ffmpeg may still be writing.
 */
package com.zenvivio.videosplitter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.ArrayList;

public class VideoSplitterFFMPEG {
    /**
     * Also used by the trim screen as its output folder.
     */
    public static final String DESTINATION_PATH = "/storage/emulated/0/splitter/";
    private FFmpeg ffmpeg;
    private ArrayList<String[]> queuedCommands = new ArrayList<String[]>();


    private Context context;
    private String selectedVideoPath;
    /**
     * Length of the source in milliseconds; the cut commands divide start and end times by 1000 to
     * get seconds.
     */
    private long videoDuration;

    public VideoSplitterFFMPEG(Context context, String selectedVideoPath, long videoDuration) {
        this.context = context;
        this.selectedVideoPath = selectedVideoPath;
        this.videoDuration = videoDuration;

        // init ffmpeg
        loadFFMpegBinary();

        File filedest = new File(DESTINATION_PATH);
        if(!filedest.exists()) {
            // mkdir creates only the last folder level, so the parent must already exist.
            filedest.mkdir();
        }
    }

    public ArrayList<String> splitVideos(int partDuration) {
        ArrayList<String> parts = new ArrayList<String>();
        // init parts with duration of seconds
        long[] partDurations = new long[((int)(videoDuration - 1) / partDuration)+1];

        for (int i = 0; i < partDurations.length; i++) {

            if(i == partDurations.length-1) {
                double val = (double) videoDuration / partDuration - (partDurations.length - 1);
                val = val * 1000.0;
                partDurations[i] = (int) val;
            }
            else {
                partDurations[i] = partDuration;
            }

        }

        long start = 0;
        long end = partDurations[0];
        // Each range starts where the previous one ended. For the example they are 0 to 10000 and
        // 10000 to 20000, and the last part always ends at videoDuration, giving 20000 to 25000.
        for (int i = 0; i < partDurations.length; i++) {
            if(i == partDurations.length-1) {
                parts.add(executeCutVideoCommand(start, videoDuration, i));
            }
            else {
                parts.add(executeCutVideoCommand(start, end, i));
                start = end;
                end = end + partDurations[i+1];
            }
        }

        return parts;
    }

    private String executeCutVideoCommand(long startMs, long endMs, int part) {
        String[] command = null;
        String outputName = null;

        File moviesDir = new File(DESTINATION_PATH);
        // Requires a dot in the path: without one, lastIndexOf returns -1 and substring throws.
        String fileExtn = selectedVideoPath.substring(selectedVideoPath.lastIndexOf("."));

        // The prefix keeps the leading slash and the file name without its extension, then adds
        // the part index: /clip.mkv part 2 gives /clip_2.
        String filePrefix = this.selectedVideoPath
                .substring(
                        this.selectedVideoPath.lastIndexOf("/"),
                        this.selectedVideoPath.lastIndexOf("."))
                + "_"
                + part;
        File dest = null;

        // webm and mkv sources are written out as mp4
        if (fileExtn.equals(".webm") || fileExtn.equals(".mkv")) {
            dest = new File(moviesDir, filePrefix + ".mp4");
        } else {
            dest = new File(moviesDir, filePrefix + fileExtn);

        }
        int fileNo = 0;
        // On a clash, a counter is appended after the part index, so clip_2.mp4 becomes
        // clip_21.mp4, then clip_22.mp4, until a free name is found.
        while (dest.exists()) {
            fileNo++;

            if ( (fileExtn.equals(".webm") || fileExtn.equals(".mkv"))) {
                dest = new File(moviesDir, filePrefix + fileNo
                        + ".mp4");
            } else {
                dest = new File(moviesDir, filePrefix + fileNo + fileExtn);

            }
        }
        outputName = dest.getAbsolutePath();
        // These containers are re-encoded to mpeg4 with fixed bitrates and audio settings, with
        // -ss placed before -i; other formats are copied without re-encoding. The start is cut to
        // whole seconds by integer division, while the length keeps its fraction: 10500 to 16000
        // gives -ss 10 and -t 5.5.
        if (fileExtn.equals(".webm") ||
                fileExtn.equals(".mkv") ||
                fileExtn.equals(".m4v") ||
                fileExtn.equals(".mov")) {

            command = new String[]{
                    "-ss", startMs / 1000 + "",
                    "-y",
                    "-i", selectedVideoPath,
                    "-t", (endMs - startMs) / 1000.0 + "",
                    "-vcodec", "mpeg4",
                    "-b:v", "2097152",
                    "-b:a", "48000",
                    "-ac", "2",
                    "-ar", "22050",
                    "-strict", "-2",
                    outputName
            };


        } else {
            command = new String[]{
                    "-y",
                    "-i",
                    selectedVideoPath ,
                    "-ss",
                    startMs / 1000 + "",
                    "-t",
                    (endMs - startMs)/1000.0 + "",
                    "-c",
                    "copy",
                    outputName
            };
        }

        execFFmpegBinary(command);
        return outputName;
    }

    private void execFFmpegBinary(final String[] command) {
        try {
            ffmpeg.execute(command, new ExecuteBinaryResponseHandler() {
                @Override
                public void onFailure(String s) {
                    Log.d("FFMPEG", "FAILED with output : " + s);
                    Toast.makeText(context,"failed split video", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSuccess(String s) {
                    Log.d("FFMPEG", "SUCCESS with output : " + s);
                    Toast.makeText(context,"succeed split video, you can find the video in splitter folder in the gallery", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onProgress(String s) {
                    Log.d("FFMPEG", "Started command : ffmpeg " + command);
                }

                @Override
                public void onStart() {
                    Log.d("FFMPEG", "Started command : ffmpeg " + command);
                    Toast.makeText(context,"start split video", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    Log.d("FFMPEG", "Finished command : ffmpeg " + command);
                    if (!queuedCommands.isEmpty())
                        execFFmpegBinary(queuedCommands.remove(0));
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Only reached while another command is running; onFinish drains this list first in,
            // first out.
            queuedCommands.add(command);
        }
    }

    private void loadFFMpegBinary() {
        try {
            if (ffmpeg == null) {
                ffmpeg = FFmpeg.getInstance(context);
            }
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {

                }
            });
        } catch (Exception e) {
        }
    }

}
