/*
 * Builds a grouped list page of videos from one source. onCreate sets the title and adapter, then
 * starts a background LoadCategoriesTask that fetches a movie group and a TV group. The task hands
 * the groups to the adapter and swaps the loading view for the content, empty or error view, and
 * onRetry runs the same task again. On a connected device, tapping an item launches the source
 * app, offers its install dialog, or opens TVMoreSubjectActivity. Tapping a group's "more" opens
 * TVMoreCategoryActivity, with the group index resolved against categoryGroups, which is set only
 * after a non-empty load.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.BaseThirdAppActivity;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.VideoGroup;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.VideoGroupedAdapter;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;

public class TVMoreActivity extends BaseThirdAppActivity {
    private VideoGroupedAdapter adapter;
    /**
     * Holds the list last passed to the adapter, so an index from onMoreClick maps to the group
     * the user saw; it stays null until a load returns at least one group.
     */
    private ArrayList<VideoGroup> categoryGroups;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The intent's "title" extra overrides the page title; a null intent, a missing extra or
        // an empty string falls back to the fixed default.
        String str = null;
        if (getIntent() != null)
            str = getIntent().getStringExtra("title");
        if ((str != null) && (str.length() > 0))
            setPageTitle(str);
        else
            setPageTitle("电视猫视频");
        this.adapter = new VideoGroupedAdapter(getApplicationContext(), new CategoryItemClickListener());
        listView.setAdapter(this.adapter);
        // onPostExecute is posted later to the UI thread, so its view switch still lands after the
        // loading view shown on the next line.
        initVideoList();
        showLoadingView();
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        // Each retry builds a fresh task, because an AsyncTask instance can be executed only once.
        initVideoList();
    }

    private void initVideoList() {
        new LoadCategoriesTask().execute(new Void[0]);
    }

    class CategoryItemClickListener implements VideoGroupedAdapter.GroupedListener {
        CategoryItemClickListener() {
        }

        @Override
        public void onVideoClick(VideoInfo videoInfo) {
            // Nothing is launched or opened without a connected device; the user gets the connect
            // prompt instead.
            if (!isDeviceConnected()) {
                showConnectPrompt();
            } else {
                VideoShortcut shortcut;
                AssistantStatistics.getInstance(getBaseContext()).reportClick("3rd_item");
                // Only items whose source is "tvmore" are handled. They are cast to VideoShortcut
                // and dispatched on the type string: "1" plays through the source app, "4" opens a
                // subject page keyed by the item's string id, and any other type does nothing.
                if (videoInfo.getSrc() != null && !videoInfo.getSrc().isEmpty() && videoInfo.getSrc().equals("tvmore")) {
                    shortcut = (VideoShortcut)videoInfo;
                    if (shortcut.getType().equals("1")) {
                        // The source string is mapped to an app package; if that package is not
                        // installed, the user gets a toast and an install dialog for the same
                        // source instead of playback.
                        if (ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(shortcut.getSrc()))) {
                            VideoUtils.launchThirdPartyApp(TVMoreActivity.this, videoInfo.getStrId(), videoInfo.getSrc(), videoInfo.getName(), videoInfo.getCategory());
                        } else {
                            Toast.makeText(getBaseContext(), "您需要先安装电视猫才能播放此片", 0).show();
                            new AppInstallDialog(TVMoreActivity.this, shortcut.getSrc()).show();
                        }
                    } else if (shortcut.getType().equals("4")) {
                        Intent localIntent = new Intent(getBaseContext(), TVMoreSubjectActivity.class);
                        localIntent.putExtra("subjectName", videoInfo.getName());
                        localIntent.putExtra("subjectId", videoInfo.getStrId());
                        startActivity(localIntent);
                    }
                }
            }
        }

        @Override
        public void onMoreClick(int paramInt) {
            // Indexes past the loaded groups are ignored. The group title, not the index, picks
            // the category: the two titles set in doInBackground map to "movie" and "tv", the
            // names TVMoreCategoryActivity recognises.
            if (paramInt < TVMoreActivity.this.categoryGroups.size()) {
                VideoGroup videoGroup = (VideoGroup) TVMoreActivity.this.categoryGroups.get(paramInt);
                Intent localIntent = new Intent(TVMoreActivity.this.getBaseContext(), TVMoreCategoryActivity.class);
                if (videoGroup.getTitle().equals("热播电影")) {
                    localIntent.putExtra("categoryName", "movie");
                    AssistantStatistics.getInstance(TVMoreActivity.this.getBaseContext()).reportClickExtra("3rd_channel", "movie");
                } else if (videoGroup.getTitle().equals("热播美剧")) {
                    localIntent.putExtra("categoryName", "tv");
                    AssistantStatistics.getInstance(TVMoreActivity.this.getBaseContext()).reportClickExtra("3rd_channel", "tv");
                }
                TVMoreActivity.this.startActivity(localIntent);
            }
        }
    }

    class LoadCategoriesTask extends AsyncTask<Void, Void, ArrayList<VideoGroup>> {
        /**
         * Only the first page is requested; pageSize applies to the movie request alone, since the
         * TV request takes no size.
         */
        private int pageNo = 1;
        private int pageSize = 3;

        LoadCategoriesTask() {
        }

        @Override
        protected ArrayList<VideoGroup> doInBackground(Void[] paramArrayOfVoid) {
            // Groups are added in a fixed order, movies then TV, and a source that returns null or
            // nothing is left out, so the result holds zero, one or two groups. Example: movies
            // return nothing and TV returns items, giving one group, the TV one, at index 0.
            ArrayList videoGroupList = new ArrayList();
            ArrayList movie = TvMoreRequest.getMovieVideos(TVMoreActivity.this.getApplicationContext(), "movie_hot", this.pageNo, this.pageSize);
            if ((movie != null) && (movie.size() > 0)) {
                VideoGroup movieGroup = new VideoGroup();
                movieGroup.setTitle("热播电影");
                movieGroup.addVideos(movie);
                videoGroupList.add(movieGroup);
            }
            ArrayList tv = TvMoreRequest.getTvVideos(TVMoreActivity.this.getApplicationContext(), "1_tv_area_oumei", this.pageNo);
            if ((tv != null) && (tv.size() > 0)) {
                VideoGroup tvGroup = new VideoGroup();
                tvGroup.setTitle("热播美剧");
                tvGroup.addVideos(tv);
                videoGroupList.add(tvGroup);
            }
            return videoGroupList;
        }

        @Override
        protected void onPostExecute(ArrayList<VideoGroup> paramArrayList) {
            super.onPostExecute(paramArrayList);
            // A non-empty result replaces categoryGroups and the adapter's data together, which
            // keeps click indexes aligned with what is shown.
            if ((paramArrayList != null) && (paramArrayList.size() != 0)) {
                TVMoreActivity.this.categoryGroups = paramArrayList;
                TVMoreActivity.this.adapter.setGroups(paramArrayList);
                TVMoreActivity.this.showContentView();
                return;
            }
            // Nothing loaded: empty view when the network is up, error view otherwise
            if (TVMoreActivity.this.isNetworkAvailable()) {
                TVMoreActivity.this.showEmptyView();
                return;
            }
            TVMoreActivity.this.showErrorView();
        }
    }
}
