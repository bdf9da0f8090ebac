/*
 * Shows a list of video file paths as rows and opens the tapped file in an external video player.
 * onCreateViewHolder inflates each row and stores the parent's Context and the analytics instance
 * in fields. The click handlers set up in onBindViewHolder later use those fields, so binding
 * relies on a holder having been created first.
 */
package com.zenvivio.videosplitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;

public class VideoItemAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, held by reference; each entry's index is both its row position and the file
     * that row opens.
     */
    private ArrayList<String> filePaths;
    private Context context;
    private FirebaseAnalytics mFirebaseAnalytics;

    public VideoItemAdapter(ArrayList<String> filePaths) {
        this.filePaths = filePaths;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        //inflate the list item layout
        View view = LayoutInflater.from(context).inflate(R.layout.video_list_item, parent, false);

        //pass the inflated view to the holder, which looks up its child views
        return new VideoItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ((VideoItemViewHolder) holder).setVideoPartData(filePaths.get(position), position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clickBtn");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "view results");
                bundle.putString(FirebaseAnalytics.Param.CONTENT, "click on specific video");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // The file is exposed as a content Uri through FileProvider under the authority
                // from resources, and the read grant lets the receiving player open it.
                Uri partUri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authorities), new File(filePaths.get(position)));
                Intent intent = new Intent(Intent.ACTION_VIEW, partUri);
                intent.setDataAndType(partUri, "video/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);

            }
        });
    }

    @Override
    public int getItemCount() {
        return filePaths.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
