package com.github.hiteshsondhi88.libffmpeg;

/**
 * Part of the FFmpegAndroid replacement: told how an ffmpeg command runs; each method does nothing unless overridden.
 */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
