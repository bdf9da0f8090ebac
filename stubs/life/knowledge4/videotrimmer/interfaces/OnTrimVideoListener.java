package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

/**
 * Part of the replacement for the K4L video trimmer: told how a trim goes.
 */
public interface OnTrimVideoListener {
    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);
}
