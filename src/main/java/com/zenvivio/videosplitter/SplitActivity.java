/*
 * Shows the picked video's path and a small thumbnail, then splits the video into pieces of fixed
 * length through VideoSplitterFFMPEG, at 15, 30 or 60 seconds or at a custom length. After a split
 * the interval controls are replaced by a horizontal list of the output paths and a share button.
 * The custom interval and trim actions depend on userCurrentPackage: while it is basic they launch
 * the premium purchase flow instead. The billing client connects asynchronously in onCreate, and
 * both the purchase-history answer and successful new purchases feed
 * setUserCurrentPackageFromPurchases, so the package stays basic until one of those callbacks
 * arrives.
 */
package com.zenvivio.videosplitter;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplitActivity extends AppCompatActivity {
    /**
     * In the shown code only basic versus non-basic is tested; silver is assigned only over basic
     * and gold overrides both.
     */
    enum FeaturesPackages {basic_package, silver_package, gold_package}

    private String selectedVideoPath;
    private long videoDuration;
    private VideoSplitterFFMPEG videoSplitterFFMPEG;
    /**
     * Output paths of the last split, null until toggleSavePress runs; shareClick reads them.
     */
    private ArrayList<String> destPaths;
    private RecyclerView resultVideos;
    private FirebaseAnalytics mFirebaseAnalytics;
    private BillingFlowParams flowParamsPremium;
    private BillingFlowParams flowParamsSilver;
    private BillingFlowParams flowParamsGold;
    private BillingClient mBillingClient;
    /**
     * These are constant variables, which lets them be used as case labels in
     * setUserCurrentPackageFromPurchases.
     */
    private final String skuId_UPGRADE_PREMIUM = "premium_upgrade";
    private final String skuId_UPGRADE_SILVER = "silver_package";
    private final String skuId_UPGRADE_GOLD = "gold_package";
    /**
     * Reset to basic on every creation; only setUserCurrentPackageFromPurchases raises it.
     */
    private FeaturesPackages userCurrentPackage = FeaturesPackages.basic_package;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_split);

        // Assumes the intent carries the extras MainActivity puts; the duration is in
        // milliseconds.
        selectedVideoPath = getIntent().getExtras().getString("video_path");
        videoDuration = getIntent().getExtras().getLong("video_duration");

        TextView videoPathText = (TextView) findViewById(R.id.videoPathText);

        videoPathText.setText(selectedVideoPath);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        resultVideos = (RecyclerView) findViewById(R.id.resultVideos);
        resultVideos.setLayoutManager(layoutManager);

        // Built once with this video; toggleSavePress uses it for every split.
        videoSplitterFFMPEG = new VideoSplitterFFMPEG(this, selectedVideoPath, videoDuration);

        //init google firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //init google play billing (in app purchase)
        initBillingClient();

        // Each flow is a one-time in-app purchase of the matching SKU id.
        flowParamsPremium = BillingFlowParams.newBuilder()
                .setSku(skuId_UPGRADE_PREMIUM)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        flowParamsSilver = BillingFlowParams.newBuilder()
                .setSku(skuId_UPGRADE_SILVER)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        flowParamsGold = BillingFlowParams.newBuilder()
                .setSku(skuId_UPGRADE_GOLD)
                .setType(BillingClient.SkuType.INAPP)
                .build();

        //video thumbnail script
        ImageView videoThumbnailImageView = (ImageView) findViewById(R.id.videoThumbnail);
        // MICRO_KIND asks for the smallest thumbnail size; if no frame can be read the result is
        // null and the image view is left empty.
        Bitmap videoThumbnail = ThumbnailUtils.createVideoThumbnail(selectedVideoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
        videoThumbnailImageView.setImageBitmap(videoThumbnail);
    }

    /**
     * Maps the pressed button to an interval in milliseconds, for example the 15 sec button gives
     * 15 * 1000 = 15000. Any other view id leaves the interval at 0, which is still passed on.
     */
    public void saveClick(View v) {
        int intervalSizeInMilli = 0;
        switch (v.getId()) {
            case R.id.saveBtn1min:
                intervalSizeInMilli = 60 * 1000;
                analyticsLogEvent("clickBtn", "generateVideos", "1 min interval");
                break;
            case R.id.saveBtn15sec:
                intervalSizeInMilli = 15 * 1000;
                analyticsLogEvent("clickBtn", "generateVideos", "15 sec interval");
                break;
            case R.id.saveBtn30sec:
                intervalSizeInMilli = 30 * 1000;
                analyticsLogEvent("clickBtn", "generateVideos", "30 sec interval");
                break;
            default:
        }
        toggleSavePress(intervalSizeInMilli);
    }

    public void customIntervalClick(View v) {
        if (userCurrentPackage != FeaturesPackages.basic_package) {
            final View pickIntervalView = getLayoutInflater().inflate(R.layout.pick_interval_size_view, null);
            final SeekBar pickIntervalSeekbar = pickIntervalView.findViewById(R.id.pickIntervalSeekbar);
            TextView videoDurationTextview = pickIntervalView.findViewById(R.id.videoDuration);
            // Whole seconds by integer division, for example 95400 ms shows 95.
            videoDurationTextview.setText(String.valueOf((int) (videoDuration / 1000)));

            // Seek bar progress is in seconds, from 0 up to the truncated video length.
            pickIntervalSeekbar.setMax((int) (videoDuration / 1000));
            pickIntervalSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // The label is looked up again on each change and shows the raw progress in
                    // seconds.
                    TextView pickSizeSeekbarText = pickIntervalView.findViewById(R.id.intervalSize);
                    pickSizeSeekbarText.setText("Interval size: " + String.valueOf(progress));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Pick the interval size");
            alertDialogBuilder.setMessage("This size will be new videos duration");
            alertDialogBuilder.setView(pickIntervalView);

            alertDialogBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A progress of 0 does nothing, so Save just closes the dialog; otherwise
                    // seconds are converted to milliseconds, for example 20 becomes 20000.
                    if (pickIntervalSeekbar.getProgress() > 0)
                        toggleSavePress(pickIntervalSeekbar.getProgress() * 1000);
                }
            });
            alertDialogBuilder.show();
        } else
            mBillingClient.launchBillingFlow(this, flowParamsPremium);

        // Logged on both branches, whether the dialog or the purchase flow was opened.
        analyticsLogEvent("clickBtn", "generateVideos", "custom interval");
    }

    public void onClickTrim(View v) {
        if (userCurrentPackage != FeaturesPackages.basic_package) {
            // Forwards the same path and duration extras this activity received.
            Intent VideoTrimIntent = new Intent(this, VideoTrimActivity.class);
            VideoTrimIntent.putExtra("video_path", selectedVideoPath);
            VideoTrimIntent.putExtra("video_duration", videoDuration);
            startActivity(VideoTrimIntent);
        } else
            mBillingClient.launchBillingFlow(this, flowParamsPremium);

        analyticsLogEvent("clickBtn", "generateVideos", "trim video");
    }

    /**
     * Each output path becomes a content Uri through FileProvider using the authority string
     * resource; getUriForFile throws IllegalArgumentException for a file outside that provider's
     * configured paths. The share button is made visible only in setViewAfterSave, after destPaths
     * has been set.
     */
    public void shareClick(View v) {
        analyticsLogEvent("clickBtn", "view results", "share button");
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("video/*");
        ArrayList<Uri> files = new ArrayList<>();
        for (String path : destPaths) {
            File file = new File(path);
            Uri myUri = FileProvider.getUriForFile(SplitActivity.this, getString(R.string.file_provider_authorities), file);
            files.add(myUri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        startActivity(Intent.createChooser(intent, "Share to"));
    }

    private void initBillingClient() {
        final PurchasesUpdatedListener purchasesUpdatedListene = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                // A cancelled purchase shows an upgrade hint, an already-owned item is silent, any
                // other error shows a generic toast, and OK applies the purchases and confirms.
                if (responseCode == BillingClient.BillingResponse.USER_CANCELED)
                    Toast.makeText(getApplicationContext(), "You have to upgrade for these feature", Toast.LENGTH_LONG).show();
                else if (responseCode != BillingClient.BillingResponse.OK) {
                    if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {

                    } else
                        Toast.makeText(getApplicationContext(), "error occure", Toast.LENGTH_LONG).show();
                } else {
                    setUserCurrentPackageFromPurchases(purchases);
                    Toast.makeText(getApplicationContext(), "Purchase succeed!", Toast.LENGTH_LONG).show();
                }
            }
        };

        // The listener must be attached at build time; every purchase flow launched later reports
        // through it.
        mBillingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListene).build();
        // The connection is asynchronous; after a successful setup the stored in-app purchase
        // history is queried. A disconnect is not acted on.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList) {
                            // The list is passed whatever responseCode is; a null list leaves only
                            // the stored gold flag to apply.
                            setUserCurrentPackageFromPurchases(purchasesList);
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The three preset buttons are disabled before the split, and the split runs inside this call
     * before the results view is shown; the custom-interval dialog also ends here.
     */
    private void toggleSavePress(int intervalSizeInMilli) {
        findViewById(R.id.saveBtn1min).setEnabled(false);
        findViewById(R.id.saveBtn15sec).setEnabled(false);
        findViewById(R.id.saveBtn30sec).setEnabled(false);
        destPaths = videoSplitterFFMPEG.splitVideos(intervalSizeInMilli);
        setViewAfterSave(destPaths);
    }

    private void setViewAfterSave(ArrayList<String> destPaths) {
        // Every interval, purchase and trim control is hidden, so no second split can be started
        // from this screen.
        findViewById(R.id.chooseIntervalTextView).setVisibility(View.GONE);
        findViewById(R.id.saveBtn1min).setVisibility(View.GONE);
        findViewById(R.id.saveBtn15sec).setVisibility(View.GONE);
        findViewById(R.id.saveBtn30sec).setVisibility(View.GONE);
        findViewById(R.id.saveBtnCustom).setVisibility(View.GONE);
        findViewById(R.id.purchaseExplain).setVisibility(View.GONE);
        findViewById(R.id.trimBtnCustom).setVisibility(View.GONE);
        // The share button becomes visible only here, once destPaths holds a result.
        findViewById(R.id.shareButton).setVisibility(View.VISIBLE);

        VideoItemAdapter videoItemAdapter = new VideoItemAdapter(destPaths);
        resultVideos.setAdapter(videoItemAdapter);
        resultVideos.setVisibility(View.VISIBLE);
    }

    /**
     * Works out the highest package the user holds. The stored gold flag gives gold. A gold or
     * premium SKU gives gold. A silver SKU counts only while the package is still basic, so it
     * never lowers gold. For example, purchases [silver, gold] set silver and then gold, while
     * [gold, silver] stay at gold. Nothing here resets the package to basic.
     */
    private void setUserCurrentPackageFromPurchases(List<Purchase> userPurchases) {
        SharedPreferencesMgr sharedPreferencesMgr = new SharedPreferencesMgr(this);
        if (sharedPreferencesMgr.isWinGoldPackage())
            userCurrentPackage = FeaturesPackages.gold_package;

        if (userPurchases != null) {
            for (Purchase purchase : userPurchases) {
                switch (purchase.getSku()) {
                    case skuId_UPGRADE_GOLD:
                    case skuId_UPGRADE_PREMIUM:
                        userCurrentPackage = FeaturesPackages.gold_package;
                        break;
                    case skuId_UPGRADE_SILVER:
                        if (userCurrentPackage == FeaturesPackages.basic_package)
                            userCurrentPackage = FeaturesPackages.silver_package;
                        break;
                }
            }
        }
    }

    /**
     * Same event layout as MainActivity's helper: every event is SELECT_CONTENT with item id, item
     * name and content parameters.
     */
    private void analyticsLogEvent(String itemId, String itemName, String content) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT, content);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
