/*
 * Lists every video category that the caller passes in the CategoryData extra as a JSON array
 * string; nothing is fetched over the network here. onCreate parses that extra into the categories
 * array first, then sets up the title bar, the loading and no-network views and the list. Last, it
 * binds a CategoryAdapter and shows the list straight away. Tapping a row opens
 * VideoCategoryListActivity for that category.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoSection;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoAllCategoryActivity extends VideoMilinkActivity2 {

    private static final String TAG = VideoAllCategoryActivity.class.getName();

    private View loadingView;
    private View networkErrorView;
    private ListViewEx categoryListView;
    private VideoAllCategoryActivity.CategoryAdapter adapter;

    /**
     * Holds the OTT type from VideoUIUtils.getOttType; it is set in onAirkanReady and updated by
     * networkListener when a message comes in with a different type, and a change only updates the
     * field.
     */
    private int networkType = 0;
    private MilinkActivity.MessageCallback networkListener = new MilinkActivity.MessageCallback() {
        @Override
        public void onMessage(String msg) {
            int type = VideoUIUtils.getOttType(VideoAllCategoryActivity.this);
            if (type != networkType) {
                networkType = type;
            }
        }
    };

    /**
     * Filled by hide(); it stays null when the extra is absent or is not valid JSON, and any
     * element that is not a JSON object leaves its slot null.
     */
    private VideoSection[] categories;

    @Override
    protected String getActivityName() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Log.d(TAG, "==================== onCreate");
        super.onCreate(bundle);

        setContentView(R.layout.video_all_category_activity);
        AssistantStatistics.getAppVersion().reportVideoColumn(
                AssistantStatistics.VideoColumn.TOPIC, getStatisticsSource());

        setMessageCallback(networkListener);
        // Parsing runs first because show2 hands categories to the adapter; the set-up calls fill
        // the view fields that show2 changes, so show2 comes last.
        hide();
        sendSoftApInfo();
        queryRemoteBinderInfo();
        initNoNetworkView();
        initNoContentView();
        initListView();
        show2();

        Log.d(TAG, "==================== onCreate done");
    }

    @Override
    protected void onResume() {
        AssistantStatistics.getAppVersion().startActivityStat(this, getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getAppVersion().getAccountName();
        super.onPause();
    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();

        networkType = VideoUIUtils.getOttType(this);
    }

    private void hide() {
        Intent intent = getIntent();
        if (intent != null) {
            String str = intent.getStringExtra("CategoryData");
            if (str != null) {
                try {
                    // The array is sized to the JSON length before the loop, so each slot lines up
                    // with the element at the same position in the extra.
                    JSONArray arr = new JSONArray(str);
                    int len = arr.length();
                    categories = new VideoSection[len];
                    for (int i = 0; i < len; ++i) {
                        JSONObject json = arr.optJSONObject(i);
                        if (json != null) {
                            VideoSection category = VideoSection.fromJson(json);
                            categories[i] = category;
                            Log.i(TAG, "  Channel " + category.name);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * There is no loading phase: the list is shown at once and the loading and error views are
     * hidden.
     */
    private void show2() {
        adapter = new VideoAllCategoryActivity.CategoryAdapter(this, categories);
        categoryListView.setAdapter(adapter);
        categoryListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        networkErrorView.setVisibility(View.GONE);
    }

    /**
     * Sets the fixed title, a back arrow that calls onBackPressed, and a search icon that starts
     * the search screen by action, reusing that screen if it is already on top.
     */
    private void sendSoftApInfo() {
        RCTitleBarV3 mTitlebar = (RCTitleBarV3) findViewById(R.id.titlebar);
        mTitlebar.setLeftTitleTextViewVisible(true);
        mTitlebar.setLeftTitle(getResources().getString(R.string.video_all_category_title));
        mTitlebar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        mTitlebar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mTitlebar.setRightImageViewResId(R.drawable.title_bar_icon_search_selector);
        mTitlebar.setRightImageViewOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        mTitlebar.bringToFront();
    }

    /**
     * Finds the loading view, hides its embedded title bar and starts its frame animation; the
     * image's drawable must be an AnimationDrawable or the cast throws.
     */
    private void queryRemoteBinderInfo() {
        loadingView = findViewById(R.id.on_loading_view);
        View loadingTitleView = loadingView.findViewById(R.id.titlebar);
        loadingTitleView.setVisibility(View.GONE);
        ImageView mLoadImg = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        AnimationDrawable mAnimationDrawable = (AnimationDrawable) mLoadImg.getDrawable();
        mAnimationDrawable.start();

        Log.i(TAG, "Init on loading view complete!");
    }

    /**
     * Finds the no-network view and hides its embedded title bar; the retry button switches to the
     * loading view through showLoading.
     */
    private void initNoNetworkView() {
        networkErrorView = findViewById(R.id.no_network_view);
        View networkErrorTitleView = networkErrorView.findViewById(R.id.titlebar);
        networkErrorTitleView.setVisibility(View.GONE);
        View tvConnectNetworkButton = networkErrorView.findViewById(R.id.no_active_network_retry_button);
        tvConnectNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
            }
        });

        Log.i(TAG, "Init no network view complete!");
    }

    private void initNoContentView() {
        Log.i(TAG, "Init no content view complete!");
    }

    private void initListView() {
        categoryListView = (ListViewEx) findViewById(R.id.video_special_listview);
        categoryListView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Log.i(TAG, "Init video list view complete!");
    }

    /**
     * Shows only the loading view, hiding the error view and the list.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        networkErrorView.setVisibility(View.GONE);
        categoryListView.setVisibility(View.GONE);
        Log.d(TAG, "Show on loading view complete!");
    }

    /**
     * Binds one row per VideoSection, showing its poster, icon, name and a joined list of its
     * video names.
     */
    public class CategoryAdapter extends BaseAdapter {

        private Context context;
        private DisplayImageOptions posterOptions;
        private DisplayImageOptions iconOptions;
        private VideoSection[] channels;

        public CategoryAdapter(Context context, VideoSection[] channels) {
            this.context = context;

            // The poster and icon options differ only in their placeholder drawable;
            // resetViewBeforeLoading clears a recycled row's old image before the new one loads,
            // and memory and disk caching are on for both.
            this.posterOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading)
                    .showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            this.iconOptions = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.cover_loading)
                    .showImageForEmptyUri(R.drawable.cover_loading)
                    .showImageOnFail(R.drawable.cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            this.channels = channels;
        }

        @Override
        public int getCount() {
            return channels.length;
        }

        @Override
        public Object getItem(int position) {
            return channels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryItemHolder holder;

            // createItemView stores the row's holder as the root view's tag, so new and recycled
            // rows read it the same way.
            if (convertView == null) {
                convertView = this.createItemView(this.context, this.itemClickListener);
                holder = (CategoryItemHolder) convertView.getTag();
            } else {
                holder = (CategoryItemHolder) convertView.getTag();
            }

            VideoSection category = channels[position];

            holder.nameView.setText(category.name);

            StringBuilder builder = new StringBuilder();
            // Each name is followed by 、, so videos A and B give A、B、; a null media list leaves
            // the text empty.
            for (int k = 0; category.medias != null && k < category.medias.size(); ++k) {
                VideoInfo video = category.medias.get(k);
                builder.append(video.getName()).append("、");
            }
            holder.videoListView.setText(builder.toString());

            // Both images are requested on every bind, so a recycled row shows this section's
            // poster and icon.
            ImageLoader.getInstance().displayImage(category.posterUrl, holder.posterView, posterOptions);
            ImageLoader.getInstance().displayImage(category.iconUrl, holder.iconView, iconOptions);

            holder.rootView.setVisibility(View.VISIBLE);
            // The section is stored under the tag_channel key, beside the holder in the default
            // tag; the click listener reads it back from there.
            holder.rootView.setTag(R.id.tag_channel, category);
            return convertView;
        }

        /**
         * Opens VideoCategoryListActivity for the tapped section with its id and name, AllCategory
         * as category_from, and its foreground URL and colour as the two filter extras.
         */
        private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoSection channel = (VideoSection) v.getTag(R.id.tag_channel);
                Intent intent = new Intent(getBaseContext(), VideoCategoryListActivity.class);
                intent.putExtra("category_id", channel.sectionId);
                intent.putExtra("category_name", channel.name);
                intent.putExtra("category_from", "AllCategory");
                intent.putExtra("category_filter", channel.foregroundUrl);
                intent.putExtra("category_filter_extra", channel.foregroundColor);
                startActivity(intent);
            }
        };

        /**
         * Inflates one row, finds its four child views, and gives the root view the shared click
         * listener and the holder as its default tag.
         */
        private View createItemView(Context context, View.OnClickListener listener) {
            CategoryItemHolder holder = new CategoryItemHolder();
            holder.rootView = View.inflate(context, R.layout.video_all_category_item, null);
            for(int i = 0; i < 2; ++i) {
                    holder.posterView = (ImageView) holder.rootView.findViewById(R.id.channel_poster);
                    holder.iconView = (ImageView) holder.rootView.findViewById(R.id.channel_icon);
                    holder.nameView = (TextView) holder.rootView.findViewById(R.id.channel_name);
                    holder.videoListView = (TextView) holder.rootView.findViewById(R.id.channel_video_list);
                    holder.rootView.setOnClickListener(listener);
                    holder.rootView.setTag(holder);
            }

            return holder.rootView;
        }

        /**
         * Caches a row's child views so getView skips findViewById on recycled rows.
         */
        public class CategoryItemHolder {
            public View rootView;
            public ImageView posterView;
            public ImageView iconView;
            public TextView nameView;
            public TextView videoListView;
        }

    }
}
