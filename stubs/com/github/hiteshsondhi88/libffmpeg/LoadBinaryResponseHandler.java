package com.github.hiteshsondhi88.libffmpeg;

/**
 * Part of the FFmpegAndroid replacement: told whether ffmpeg can be run; each method does nothing unless overridden.
 */
public class LoadBinaryResponseHandler {
    public void onSuccess() {
    }

    public void onFailure() {
    }
}
