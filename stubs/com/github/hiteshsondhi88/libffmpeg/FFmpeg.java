package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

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
 * with the same arguments and reports through the handler.
 */
public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();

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
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        StringBuilder output = new StringBuilder();
        int exitCode;
        handler.onStart();
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                handler.onProgress(line);
                output.append(line).append('\n');
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e);
            exitCode = -1;
        }
        if (exitCode == 0)
            handler.onSuccess(output.toString());
        else
            handler.onFailure(output.toString());
        handler.onFinish();
    }
}
