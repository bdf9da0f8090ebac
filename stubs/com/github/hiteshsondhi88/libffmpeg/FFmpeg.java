/*
 * Unlike FFmpegAndroid, which runs a binary shipped with the app, this stub runs whatever ffmpeg
 * is on the PATH; loadBinary only checks that one is executable there, and getInstance ignores its
 * context.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Replacement for FFmpegAndroid, whose binary runs only on a device: it runs the ffmpeg found on the PATH
 * with the same arguments in the background, one command at a time, and reports through the handler.
 */
public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();
    private ExecuteTask running;

    public static FFmpeg getInstance(Context context) {
        return INSTANCE;
    }

    public void loadBinary(LoadBinaryResponseHandler handler) {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "ffmpeg").canExecute()) {
                handler.onSuccess();
                return;
            }
        }
        handler.onFailure();
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running != null && !running.completed)
            throw new FFmpegCommandAlreadyRunningException();
        running = new ExecuteTask(cmd, handler);
        running.execute();
    }

    private static class ExecuteTask extends AsyncTask<Void, String, Integer> {
        private final List<String> command = new ArrayList<>();
        private final ExecuteBinaryResponseHandler handler;
        private final StringBuilder output = new StringBuilder();
        private volatile boolean completed;

        ExecuteTask(String[] cmd, ExecuteBinaryResponseHandler handler) {
            command.add("ffmpeg");
            command.addAll(Arrays.asList(cmd));
            this.handler = handler;
        }

        @Override
        protected void onPreExecute() {
            handler.onStart();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                process.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    publishProgress(line);
                    output.append(line).append('\n');
                }
                return process.waitFor();
            } catch (IOException | InterruptedException e) {
                output.append(e);
                return -1;
            } finally {
                completed = true;
            }
        }

        @Override
        protected void onProgressUpdate(String... lines) {
            handler.onProgress(lines[0]);
        }

        @Override
        protected void onPostExecute(Integer exitCode) {
            if (exitCode == 0)
                handler.onSuccess(output.toString());
            else
                handler.onFailure(output.toString());
            handler.onFinish();
        }
    }
}
