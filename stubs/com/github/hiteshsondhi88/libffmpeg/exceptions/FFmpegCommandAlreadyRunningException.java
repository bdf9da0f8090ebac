package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Part of the FFmpegAndroid replacement: declared by execute as in FFmpegAndroid; the replacement runs each
 * command to its end, so none is ever running when another is asked for.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
}
