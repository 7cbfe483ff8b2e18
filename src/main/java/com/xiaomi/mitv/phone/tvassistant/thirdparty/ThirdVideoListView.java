/*
 * Embeds a video list with loading, no-network and no-content panels in one view and fills it with
 * grouped video recommendations. loadCategories runs a background task that requests a movie list
 * and a TV list. The task keeps only the non-empty results as VideoGroup rows and hands them to
 * VideoGroupedAdapter on the UI thread. Clicks come back through ItemListener. A video tile either
 * plays the title in an external app, offers an install dialog or opens a subject page. A group's
 * more button opens the category screen for that group.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreCategoryActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TVMoreSubjectActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore.TvMoreRequest;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;

public class ThirdVideoListView extends RelativeLayout {
    private Context context;
    private ListViewEx videoListView;
    private View loadingView;
    private View noNetworkView;
    private View noContentView;
    private VideoGroupedAdapter adapter;
    private ArrayList<VideoGroup> categories;

    public ThirdVideoListView(Context context) {
        super(context);
        this.context = context;
        // With a null root, the layout_* attributes of the inflated root are not applied; addView
        // then gives it this RelativeLayout's default layout params.
        View thirdVideoListView = inflate(this.context, R.layout.third_video_list, null);
        this.videoListView = (ListViewEx) thirdVideoListView.findViewById(R.id.video_listview);
        this.loadingView = thirdVideoListView.findViewById(R.id.on_loading_view);
        this.noNetworkView = thirdVideoListView.findViewById(R.id.no_network_view);
        this.noContentView = thirdVideoListView.findViewById(R.id.no_content_view);
        this.addView(thirdVideoListView);

        // One adapter serves the view for its whole life, and each load swaps its groups through
        // setGroups rather than creating a new adapter.
        adapter = new VideoGroupedAdapter(this.context, new ItemListener());
        this.videoListView.setAdapter(adapter);
    }

    public void loadCategories() {
        // Each call starts a new task and earlier tasks are not cancelled, so when calls overlap,
        // the task that finishes last sets the list.
        new LoadCategoriesTask().execute();
    }

    class LoadCategoriesTask extends AsyncTask<Void, Void, ArrayList<VideoGroup>> {
        /**
         * Only the movie request uses pageSize; both requests ask for page 1.
         */
        private int page = 1;
        private int pageSize = 3;

        @Override
        protected ArrayList<VideoGroup> doInBackground(Void... params) {
            // Runs on a worker thread, so queryCategories must not touch views; the result is
            // delivered to onPostExecute on the UI thread.
            return queryCategories(params);
        }

        @Override
        protected void onPostExecute(ArrayList<VideoGroup> categories) {
            this.showCategories(categories);
        }

        protected ArrayList<VideoGroup> queryCategories(Void... params) {
            ArrayList<VideoGroup> videoGroups = new ArrayList<VideoGroup>();
            VideoGroup moviesGroup;
            VideoGroup tvGroup;

            moviesGroup = new VideoGroup();
            moviesGroup.setTitle("热播电影");
            ArrayList videos = TvMoreRequest.getMovieVideos(context, "movie_hot", page, pageSize);
            // A group is added only when its request returns items, so the result holds zero, one
            // or two groups, with movies first. A failed or empty request simply drops its group.
            if (videos != null && videos.size() > 0) {
                moviesGroup.addVideos(videos);
                videoGroups.add(moviesGroup);
            }

            videos = TvMoreRequest.getTvVideos(context, "1_tv_area_oumei", page);
            if (videos != null && videos.size() > 0) {
                tvGroup = new VideoGroup();
                tvGroup.setTitle("热播美剧");
                tvGroup.addVideos(videos);
                videoGroups.add(tvGroup);
            }

            return videoGroups;
        }

        protected void showCategories(ArrayList<VideoGroup> videoGroups) {
            super.onPostExecute(videoGroups);
            // An empty result shows the no-content panel rather than the no-network panel, even
            // when both requests failed.
            if (videoGroups == null || videoGroups.size() == 0) {
                noContentView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
                videoListView.setVisibility(View.GONE);
            } else {
                // categories holds the same list passed to the adapter, so list positions given to
                // onMoreClick index it directly. It stays null until the first non-empty load.
                categories = videoGroups;
                adapter.setGroups(videoGroups);
                videoListView.setVisibility(View.VISIBLE);
                noContentView.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
            }
        }
    }

    public class ItemListener implements VideoGroupedAdapter.GroupedListener {
        @Override
        public void onVideoClick(final VideoInfo videoInfo) {
            // The click is reported before any checks, so tiles that end up ignored are still
            // counted.
            AssistantStatistics.getInstance(context).reportClick("3rd_item");
            if(videoInfo.getSrc() != null && !videoInfo.getSrc().isEmpty()){
                // Only items whose source is "tvmore" react, and the cast below assumes every such
                // item is a VideoShortcut. Type "1" plays the title, type "4" opens a subject
                // page, and other types do nothing.
                if(videoInfo.getSrc().equals("tvmore")){
                    final VideoShortcut videoShortcut = (VideoShortcut)videoInfo;
                    if(videoShortcut.getType().equals("1")){
                        // The package to check is derived from the item's source. When that
                        // package is not installed, the user gets a toast and an install dialog
                        // instead of playback.
                        if(!ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(videoShortcut.getSrc()))){
                            Toast.makeText(context,"您需要先安装电视猫才能播放此片",Toast.LENGTH_SHORT).show();
                            new AppInstallDialog(context, videoShortcut.getSrc()).show();
                        } else {
                            VideoUtils.launchThirdPartyApp(context, videoShortcut.getStrId(), videoShortcut.getSrc(), videoShortcut.getName(), videoShortcut.getCategory());
                        }
                    }else if(videoShortcut.getType().equals("4")){
                        Intent myIntent = new Intent(context, TVMoreSubjectActivity.class);
                        myIntent.putExtra("subjectName", videoInfo.getName());
                        myIntent.putExtra("subjectId", videoInfo.getStrId());
                        context.startActivity(myIntent);
                    }
                }

            }
        }

        @Override
        public void onMoreClick(int position) {

            // Positions past the end of the current list are ignored.
            if(position < categories.size()){
                VideoGroup group = categories.get(position);
                Intent intent = new Intent(context, TVMoreCategoryActivity.class);
                // These checks match the titles set in queryCategories, so those strings must stay
                // equal. A group with any other title opens the category screen without a
                // categoryName extra.
                if(group.getTitle().equals("热播电影")){
                    intent.putExtra("categoryName", "movie");
                    AssistantStatistics.getInstance(context).reportClickExtra("3rd_channel", "movie");
                }else if(group.getTitle().equals("热播美剧")){
                    intent.putExtra("categoryName", "tv");
                    AssistantStatistics.getInstance(context).reportClickExtra("3rd_channel", "tv");
                }

                context.startActivity(intent);
            }
        }
    }

}
