/*
 * Holds one row's label and thumbnail views and fills them for a given video file.
 */
package com.zenvivio.videosplitter;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class VideoItemViewHolder extends RecyclerView.ViewHolder{

    private TextView partText;
    private ImageView partThumbnail;

    public VideoItemViewHolder(@NonNull View itemView) {
        super(itemView);
        partText = itemView.findViewById(R.id.partID);
        partThumbnail = itemView.findViewById(R.id.partThumbnail);
    }

    public void setVideoPartData(final String videoPath, int position) {
        // Rows are labelled from 1, so position 0 shows part 1.
        partText.setText("part " + (position + 1));

        // The frame is decoded on a background thread in doInBackground and applied in
        // onPostExecute on the main thread. If no frame can be extracted, the bitmap is null and
        // the image is cleared.
        new AsyncTask<Void, Void, Void>() {
            Bitmap thumbnail;
            @Override
            protected Void doInBackground(Void... voids) {
                thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                partThumbnail.setImageBitmap(thumbnail);
            }
        }.execute();
    }
}
