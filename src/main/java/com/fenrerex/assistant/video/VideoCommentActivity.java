/*
 * Shows a paged list of comments for the id passed in the intent, switching between loading,
 * no-network, empty and content states. onCreate builds the state pages, the list and the title
 * bar, starts the first fetch on a worker thread and shows the loading page; the fetch result
 * picks the next state on the UI thread. Further pages are fetched when the list asks to load
 * more, guarded by a one-permit semaphore so only one such fetch runs at a time. Each non-empty
 * page advances page and is added to comments, which the adapter always shows in full.
 */
package com.fenrerex.assistant.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.adapter.CommentAdapter2;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.model.VideoSourceItem;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class VideoCommentActivity extends VideoMilinkActivity2 {

    private RCTitleBarV3 titleBar;
    /**
     * Comments requested per fetch; a first page shorter than this turns load-more off.
     */
    private final int pageSize = 10;
    private String title;
    private String commentId;
    /**
     * Next page number to request; starts at 1 and rises only after a fetch returns at least one
     * comment.
     */
    private int page = 1;
    /**
     * One permit: load-more takes it with tryAcquire and the UI-thread callback of
     * loadMoreComments releases it, so overlapping load-more requests are dropped rather than
     * queued.
     */
    private Semaphore loadingLock = new Semaphore(1);
    /**
     * Accumulates every fetched comment; the adapter is always given this whole list, not just the
     * latest page.
     */
    private ArrayList<VideoSourceItem> comments= new ArrayList<VideoSourceItem>();
    private View loadingPage;
    private View noNetworkPage;
    private View rootView = null;
    private CommentAdapter2 commentAdapter;
    private ListViewEx commentList = null;
    private AssistantLoadingView loadMoreView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.video_comment_activity);
        rootView = getWindow().getDecorView().getRootView();

        //get intent param
        Intent intent = getIntent();
        commentId = intent.getStringExtra("comment_id");
        // The state pages must be found before sendSoftApInfo and the fetch callbacks toggle their
        // visibility.
        initLoadingPage(rootView);
        initNoNetworkPage(rootView);
        show2();
        // The fetch runs on a worker thread and its result is handled on the UI thread after
        // onCreate returns, when the list, adapter and state pages all exist.
        loadComments(VideoCommentActivity.this, commentId, page);
        hide();
        // Shows the loading page and hides the others until the first fetch answers.
        sendSoftApInfo();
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

    private void hide() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        title = this.getResources().getString(R.string.comment_title);
        titleBar.setLeftTitle(title);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleBar.bringToFront();
    }

    private void show2() {
        commentList = (ListViewEx) findViewById(R.id.video_comment_list);
        commentAdapter = new CommentAdapter2(this.getBaseContext(), true);

        commentList.setCanLoadMore(true);
        commentList.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(ListView lv) {
                Log.i("VideoCommentActivity", "onLoadMore");
                // tryAcquire fails while an earlier load-more fetch is still running, so that call
                // does nothing.
                if (loadingLock.tryAcquire()) {
                    Log.i("VideoCommentActivity", "StartLoading...");
                    loadMoreComments(getBaseContext(), commentId, page);
                }
                return false;
            }
        });
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {

            private int lastTop = -1;
            private int lastFirstVisible = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (view.getChildCount() == 0) {
                    return;
                }

                // Compares the first child's top with the previous call. If the same item is still
                // first and its top moved down, the list is heading back toward the start and the
                // bottom bar is shown. With item 0 first, a top going from -40 to -10 shows the
                // bar; from -40 to -70 does nothing.
                int currentTop = (view.getChildAt(0)).getTop();
                Log.i("VideoCommentActivity", "Y " + currentTop);
                if (currentTop > lastTop && lastFirstVisible == firstVisibleItem) {
                    showBottomFloatingBar();
                } else if (currentTop < lastTop && lastFirstVisible == firstVisibleItem) {

                } else {
                    // When the first visible item changes, its index is recorded; moving back to
                    // an earlier item also shows the bar.
                    if (lastFirstVisible < firstVisibleItem) {
                        lastFirstVisible = firstVisibleItem;
                    } else if (lastFirstVisible > firstVisibleItem) {
                        showBottomFloatingBar();
                        lastFirstVisible = firstVisibleItem;
                    }
                }
                lastTop = currentTop;
            }
        });
        commentList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        commentList.setVerticalScrollBarEnabled(false);
        commentList.setLoadMorePhaseFinished(true);

        loadMoreView = new AssistantLoadingView(this);
        loadMoreView.setHitText(getString(R.string.loading));
        loadMoreView.setLoadingDrawableResId(R.drawable.loading_anim);
        // A centered loading view with text and a frame animation, given to the list for the
        // load-more phase.
        loadMoreView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        commentList.setLoadMoreView(loadMoreView);

        commentList.setAdapter(commentAdapter);
    }

    private void appendComments(ArrayList<VideoSourceItem> commentList) {
        // An empty page leaves comments and the adapter unchanged.
        if (commentList.size() > 0) {
            comments.addAll(commentList);
            if (commentList != null) {
                commentAdapter.setComments(comments);
            }
        }
    }

    private void loadMoreComments(final Context context, final String id, final int load_page) {
        new Thread() {
            @Override
            public void run() {
                final ArrayList<VideoSourceItem> commentList = ActorDataLoader.fetchComments(context, id, load_page, pageSize);

                VideoCommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty page marks the end, so load-more is switched off; the permit is
                        // released in every case, after the UI update.
                        if (commentList.size() > 0) {
                            page++;
                            appendComments(commentList);
                        } else {
                            VideoCommentActivity.this.commentList.setCanLoadMore(false);
                        }
                        loadingLock.release();
                    }
                });
            }
        }.start();
    }

    private void loadComments(final Context context, final String id, final int load_page) {
        // Clears the accumulated comments before fetching, so a retry starts a fresh list.
        comments.clear();
        new Thread() {
            @Override
            public void run() {
                final ArrayList<VideoSourceItem> commentList = ActorDataLoader.fetchComments(context, id, load_page, pageSize);

                VideoCommentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // null means the fetch failed, which is told apart from an empty result
                        // meaning there are no comments.
                        if (commentList != null) {
                            if (commentList.size() == 0) {
                                showEmpty();
                            } else {
                                page++;
                                showContent();
                            }
                            // Load-more is turned off and re-enabled only for a full page. With 7
                            // comments, page becomes 2, the list is shown and no more pages are
                            // requested; with 10, load-more stays on.
                            VideoCommentActivity.this.commentList.setCanLoadMore(false);
                            appendComments(commentList);
                            if (commentList.size() >= pageSize) {
                                VideoCommentActivity.this.commentList.setCanLoadMore(true);
                            }
                        } else {
                            // A failure while offline shows the no-network page with its retry
                            // button; a failure with a connection falls back to the empty state.
                            if (!VideoUIUtils.isNetworkConnected(VideoCommentActivity.this.getBaseContext())) {
                                queryRemoteBinderInfo();
                            } else {
                                showEmpty();
                            }
                        }
                    }
                });
            }
        }.start();
    }

    private void initLoadingPage(View v) {
        loadingPage = v.findViewById(R.id.on_loading_page);
        // Each state page has its own title bar, hidden here so only the activity's title bar
        // shows.
        loadingPage.findViewById(R.id.titlebar).setVisibility(View.GONE);
        ImageView loadingImageView = (ImageView) loadingPage.findViewById(R.id.loading_imageview);
        // Casts the image's drawable to a frame animation and starts it once, so it is already
        // running whenever the loading page is shown.
        AnimationDrawable loadingAnim = (AnimationDrawable) loadingImageView.getDrawable();
        loadingAnim.start();
    }

    private void initNoNetworkPage(View v) {
        noNetworkPage = v.findViewById(R.id.no_network_page);
        noNetworkPage.findViewById(R.id.titlebar).setVisibility(View.GONE);
        noNetworkPage.findViewById(R.id.no_active_network_retry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (VideoUIUtils.isNetworkConnected(VideoCommentActivity.this.getBaseContext())) {
                    // Retries with the current page, which a failed fetch leaves unchanged, so the
                    // same page is requested again.
                    loadComments(VideoCommentActivity.this.getBaseContext(), commentId, page);
                } else {
                    Log.i("VideoCommentActivity", "No active network, retry failed!");
                }
            }
        });
    }

    private void sendSoftApInfo() {
        loadingPage.setVisibility(View.VISIBLE);
        noNetworkPage.setVisibility(View.GONE);
        commentList.setVisibility(View.GONE);
        Log.i("VideoCommentActivity", "Show on loading view complete");
    }

    private void queryRemoteBinderInfo() {
        noNetworkPage.setVisibility(View.VISIBLE);
        loadingPage.setVisibility(View.GONE);
        commentList.setVisibility(View.GONE);
        Log.i("VideoCommentActivity", "Show no network view complete");
    }

    /**
     * Hides all three views, so the empty state shows none of them.
     */
    private void showEmpty() {
        loadingPage.setVisibility(View.GONE);
        noNetworkPage.setVisibility(View.GONE);
        commentList.setVisibility(View.GONE);
        Log.i("VideoCommentActivity", "Show no content view complete");
    }

    private void showContent() {
        loadingPage.setVisibility(View.GONE);
        noNetworkPage.setVisibility(View.GONE);
        commentList.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getActivityName() {
        return "VideoCommentActivity";
    }
}
