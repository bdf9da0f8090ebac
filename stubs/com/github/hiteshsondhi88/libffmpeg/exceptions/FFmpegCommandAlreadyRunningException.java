package com.github.hiteshsondhi88.libffmpeg.exceptions;

/**
 * Part of the FFmpegAndroid replacement: thrown by execute while the command before it is still running.
 */
public class FFmpegCommandAlreadyRunningException extends Exception {
}
