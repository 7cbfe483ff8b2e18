/*
 * Shows one shared screenshot with its comments and lets the user praise it, post a comment or
 * share the image. onCreate reads the ScreenShotShowData extra, starts a background HandlerThread,
 * builds the title bar, buttons, a header filled from that data and a paged comment list, then
 * requests the first page of 20 comments. ScreenShotDataRetriever.fetchComments returns each page
 * through a callback. The callback parses the JSON docs array into the adapter and decides whether
 * more pages may load. A one-permit semaphore keeps load-more requests from overlapping. Comment
 * posting and sharing run on the HandlerThread, their toasts go back through runOnUiThread, and
 * the thread is quit in onDestroy.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.fenrerex.assistant.video.VideoDetailActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.TimeFormatUtil;
import com.xiaomi.mitv.phone.tvassistant.wxshare.ShareBarPopup;
import com.xiaomi.mitv.phone.tvassistant.wxshare.WXShareHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Semaphore;

public class ScreenShotShowCommentActivity
        extends AbstractAnimatorActivity {
    /**
     * Set to this before super.onCreate so popups, the share helper and statistics calls have a
     * context; it is the same object as ScreenShotShowCommentActivity.this.
     */
    private Activity activity;
    private ListViewEx listView;

    private CommentListAdapter adapter;

    CommentPopup commentPopup;

    /**
     * Last page number requested; starts at 1 because onCreate loads page 1, so the first
     * load-more asks for page 2.
     */
    private int page = 1;

    /**
     * Bound to handlerThread's looper, so runnables posted here run off the UI thread and reach
     * views only through runOnUiThread.
     */
    private Handler handler;

    /**
     * Held only while a share popup exists; its dismiss listener and every button handler reset it
     * to null.
     */
    private ShareBarPopup sharePopup;

    private HandlerThread handlerThread;

    /**
     * The screenshot passed in the "data" extra; it stays null if reading the extra throws, and
     * the header is then left unfilled.
     */
    private ScreenShotShowData data;

    private WXShareHelper wxShareHelper;

    /**
     * One permit: onLoadMore takes it with tryAcquire before requesting the next page and the
     * fetch callback gives it back, so a scroll that fires while a page is still loading requests
     * nothing.
     */
    private Semaphore loadingLock = new Semaphore(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);

        // The log line dereferences data, so a missing extra raises an exception here that is
        // logged and swallowed, leaving data null.
        try {
            data = (ScreenShotShowData)getIntent().getSerializableExtra("data");
            Log.i("ScreenShotShowCommentActivity", "ScreenShotShowCommentActivity onCreate mData.alias_nick:" + data.alias_nick);
        } catch (Exception e) {
            Log.i("ScreenShotShowCommentActivity", "ScreenShotShowCommentActivity onCreate Exception:" + e);
        }

        // The thread and handler must exist before any click can post work to them, so this runs
        // before initViews.
        initHandlerThread();

        initViews();

        // First page of 20, the same page size onLoadMore uses, so the short-page test in
        // loadComments means the same thing for every page.
        loadComments(1, 20);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Quitting the looper drops runnables still queued on it, such as a pending comment post
        // or share, instead of running them.
        stopHandlerThread();
    }

    /**
     * Starts a named background thread with a Handler on its looper, and creates the share helper
     * bound to this activity.
     */
    private void initHandlerThread() {
        handlerThread = new HandlerThread("DownloadListThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        wxShareHelper = new WXShareHelper(activity);
    }

    private void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Requests one page and, in the callback, appends the parsed comments to the adapter; the page
     * argument shadows the field, so the caller chooses which page is fetched. loadingLock is
     * released at the end of every callback, whether or not the response was usable.
     */
    private void loadComments(int page, final int pageSize) {
        ScreenShotDataRetriever.fetchComments(activity, data.id, page, pageSize, new ScreenShotDataRetriever.ResultCallback() {
            @Override
            public void onResult(int errCode, String response) {
                // A nonzero error code or a null body adds nothing and leaves the list's load-more
                // state as it was.
                if (errCode == 0 && response != null) {
                    try {
                        Gson gson = new Gson();
                        // Expects a JSON object whose "data" object holds a "docs" array; a
                        // missing key or a wrong type throws into the catch below, which turns
                        // load-more off.
                        JsonArray docs = new JsonParser().parse(response)
                                .getAsJsonObject().getAsJsonObject("data")
                                .getAsJsonArray("docs");

                        ArrayList<ScreenShotShowCommentData> dataList = new ArrayList<>();

                        for (JsonElement element : docs) {
                            Log.i("ScreenShotShowCommentActivity", "loadData element:" +
                                    element.toString());
                            // Gson maps each element to a ScreenShotShowCommentData by field name;
                            // this local data hides the activity field only inside the loop.
                            ScreenShotShowCommentData data = gson.fromJson(element,
                                    ScreenShotShowCommentData.class);
                            dataList.add(data);
                        }

                        Log.d("Nan", "List Size " + dataList.size());
                        if (dataList.size() > 0) {
                            adapter.addItems(dataList);

                            // Stops paging when the page came back short or the adapter now holds
                            // at least the total comment count carried by the screenshot data.
                            // Example with a total of 45: pages 1 and 2 give 20 each (count 40),
                            // and page 3 gives 5, which is under 20 and brings the count to 45, so
                            // load-more is switched off.
                            if (dataList.size() < pageSize || adapter.getCount() >= data.comment.getTotal()) {
                                listView.setCanLoadMore(false);
                            }
                        } else {
                            // An empty page ends paging even when the adapter count is still below
                            // the total.
                            listView.setCanLoadMore(false);
                        }
                    } catch (Exception e) {
                        listView.setCanLoadMore(false);
                        e.printStackTrace();
                    }
                }
                loadingLock.release();
            }
        });
    }

    /**
     * Shows the localized comments title on the left and makes the back icon act like the system
     * back key.
     */
    private void initTitleBar() {
        RCTitleBarV3 titleBar =
                (RCTitleBarV3) findViewById(R.id.screenshot_show_comment_title);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.screen_shot_screenshotshow_comments));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Wires the bottom comment and share icons; the comment icon goes through the login check in
     * onCommentButtonClick.
     */
    private void initButtons() {
        ImageView commentButton = (ImageView)findViewById(R.id.imageview_comment);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommentButtonClick();
            }
        });

        ImageView shareButton = (ImageView)findViewById(R.id.imageview_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScreenShotShowData data = (ScreenShotShowData)v.getTag();
                // Shares this activity's screenshot URL, reached through the outer class name
                // because a local variable named data is declared just above.
                showSharePopup(ScreenShotShowCommentActivity.this.data.url);
            }
        });
    }

    /**
     * Inflates the layout used for a single screenshot item and adds it as the list header, so it
     * scrolls with the comments and is not counted by the adapter. Taps on the praise button and
     * the picture go to itemClickListener, which reads the ScreenShotShowData from the tag set
     * below.
     */
    private void initHeaderView() {
        View headerView = LayoutInflater.from(this)
                .inflate(R.layout.screenshot_show_item, null);
        // Added before initListView calls setAdapter, which older ListView versions require for
        // header views.
        listView.addHeaderView(headerView);

        ImageView userIcon = (ImageView) headerView.findViewById(R.id.user_icon);
        TextView userName = (TextView) headerView.findViewById(R.id.user_name);
        TextView appraiseTime = (TextView) headerView.findViewById(R.id.screenshow_time);
        TextView comment = (TextView) headerView.findViewById(R.id.user_comment);

        ImageView pic = (ImageView) headerView.findViewById(R.id.screenshow_pic);
        ImageView movieIcon = (ImageView) headerView.findViewById(R.id.movie_icon);
        TextView movieName = (TextView) headerView.findViewById(R.id.movie_name);
        TextView movieTime = (TextView) headerView.findViewById(R.id.movie_time);

        TextView appraiseText = (TextView) headerView.findViewById(R.id.screenshow_appraise);
        ImageView appraiseIcon = (ImageView) headerView.findViewById(R.id.screenshow_appraise_icon);
        View appraise = headerView.findViewById(R.id.screenshow_appraise_btn);
        View picTitle = headerView.findViewById(R.id.screenshow_pic_title);
        appraise.setOnClickListener(itemClickListener);
        pic.setOnClickListener(itemClickListener);

        // Without data the header keeps its layout defaults.
        if (data != null) {
            // The display name falls back from the miliao nickname to the alias nickname to the
            // numeric user id; for example, with both nicknames empty and user id 1234, the header
            // shows "1234".
            if (!TextUtils.isEmpty(data.getMiliao_nick())) {
                userName.setText(data.getMiliao_nick());
            } else if (!TextUtils.isEmpty(data.getAlias_nick())) {
                userName.setText(data.getAlias_nick());
            } else {
                userName.setText(String.valueOf(data.getUser_id()));
            }
            movieName.setText(data.getMedia_title());
            comment.setText(data.getSubject());
            appraiseText.setText(String.valueOf(data.getAppraise()));
            appraise.setTag(data);
            pic.setTag(data);
            // The activated state records whether the current user already praised this
            // screenshot; itemClickListener reads it to choose between cancelling and confirming.
            if (data.isAppraise_self()) {
                appraiseIcon.setImageResource(R.drawable.screenshots_show_collect_pressed);
                appraise.setActivated(true);
            } else {
                appraiseIcon.setImageResource(R.drawable.screenshots_show_collect);
                appraise.setActivated(false);
            }
            // With no media title the movie icon and duration become INVISIBLE and keep their
            // space, while the picture title row is removed with GONE.
            if (TextUtils.isEmpty(data.getMedia_title())) {
                movieIcon.setVisibility(View.INVISIBLE);
                movieTime.setVisibility(View.INVISIBLE);
                picTitle.setVisibility(View.GONE);
            } else {
                movieIcon.setVisibility(View.VISIBLE);
                movieTime.setVisibility(View.VISIBLE);
                picTitle.setVisibility(View.VISIBLE);
            }
            movieTime.setText(TimeFormatUtil.formatDuration(data.getPlay_length()));
            // create_time is passed to Date, which reads it as epoch milliseconds.
            appraiseTime.setText(TimeFormatUtil.formatRelativeTime(new Date(data.getCreate_time()), ""));

            // Cover image options: one placeholder stands in while loading, for an empty URL and
            // on failure, and decoded bitmaps are cached both in memory and on disk.
            DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading)
                    .showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Avatar options use one placeholder for every case and round the corners with a
            // 65-pixel radius.
            DisplayImageOptions options2 = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.screenshots_show_collect_head)
                    .showImageForEmptyUri(R.drawable.screenshots_show_collect_head)
                    .showImageOnFail(R.drawable.screenshots_show_collect_head)
                    .displayer(new RoundedBitmapDisplayer(65))
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            ImageLoader.getInstance().displayImage(data.getMiliao_icon(), userIcon, options2);
            ImageLoader.getInstance().displayImage(data.getUrl(), pic, options1);
        }
    }

    /**
     * Looks up the list, attaches the header, enables load-more paging with a centered loading
     * indicator, and sets the adapter last.
     */
    private void initListView() {
        listView = (ListViewEx) findViewById(R.id.screenshot_show_comment);
        initHeaderView();
        listView.setCanLoadMore(true);
        listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(ListView view) {
                Log.i("ScreenShotShowCommentActivity", "onLoadMore");
                // If a request is already in flight, tryAcquire fails and this call does nothing;
                // the permit comes back when that request's callback finishes.
                if (loadingLock.tryAcquire()) {
                    // Once the adapter holds the total comment count, paging is switched off
                    // instead of another page being requested.
                    if (adapter.getCount() >= data.comment.getTotal()) {

                        listView.setCanLoadMore(false);
                        return false;
                    }
                    Log.i("ScreenShotShowCommentActivity", "StartLoading...");
                    // Pre-increment so the field records the page being asked for: after page 1
                    // this requests page 2.
                    loadComments(++page, 20);
                }
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setLoadMorePhaseFinished(true);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        AssistantLoadingView loadMoreView = new AssistantLoadingView(this);
        loadMoreView.setHitText(this.getString(R.string.loading));
        loadMoreView.setLoadingDrawableResId(R.drawable.loading_anim);
        loadMoreView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        listView.setLoadMoreView(loadMoreView);

        adapter = new CommentListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void initViews() {
        setContentView(R.layout.activity_screen_shot_show_comment);
        initTitleBar();
        initButtons();
        initListView();
    }

    /**
     * Shared by the header's praise button and picture, both of which carry the ScreenShotShowData
     * in their tag.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ScreenShotShowData data = (ScreenShotShowData)v.getTag();
            if (v.getId() == R.id.screenshow_appraise_btn) {
                // Login is checked on every tap; without an account only a toast is shown and the
                // count and icon stay as they are.
                Account account = AccountHelper.getAccount(getBaseContext());
                // Icon and count are looked up inside the tapped button view, so they are that
                // button's own child widgets.
                ImageView appraiseIcon = (ImageView) v.findViewById(R.id.screenshow_appraise_icon);
                TextView appraiseText = (TextView) v.findViewById(R.id.screenshow_appraise);
                if (account == null) {
                    Toast.makeText(getBaseContext(), "登录后才可以点赞", Toast.LENGTH_SHORT).show();
                } else {
                    // An activated button means the user has already praised, so the cancel
                    // request is sent and the count drops, never below zero. Otherwise the confirm
                    // request is sent and the count rises. The shown count changes at once,
                    // without waiting for a server reply. Example: count 3, not activated, a tap
                    // confirms, shows 4 and activates the button; a second tap cancels and shows 3
                    // again.
                    if (v.isActivated()) {
                        //点赞之前已经被点过赞，此次减少点赞数
                        ScreenShotDataRetriever.cancelPraise(getBaseContext(), account != null ? account.name : null,
                                data.getContent_md5(),
                                data.getUser_id());
                        appraiseIcon.setImageResource(R.drawable.screenshots_show_collect);
                        if (data.getAppraise() > 0) {
                            data.setAppraise(data.getAppraise() - 1);
                        }
                    } else {
                        ScreenShotDataRetriever.confirmPraise(getBaseContext(), account != null ? account.name : null,
                                data.getContent_md5(),
                                data.getUser_id());
                        appraiseIcon.setImageResource(R.drawable.screenshots_show_collect_pressed);
                        data.setAppraise(data.getAppraise() + 1);
                    }
                    appraiseText.setText(String.valueOf(data.getAppraise()));
                    // Flipped after the branch, so the activated state always matches the request
                    // just sent.
                    v.setActivated(!v.isActivated());

                    // Every accepted tap, praise or cancel alike, is reported as the same "Praise"
                    // event with the image URL.
                    AssistantStatistics.getInstance(activity).reportScreenShotShow("Praise", data.getUrl());
                }
            } else if (v.getId() == R.id.screenshow_pic) {
                // A media id of 0 means no linked video, so a picture tap then does nothing.
                if (data.getMedia_id() != 0) {
                    Intent intent = new Intent(getBaseContext(), VideoDetailActivity.class);
                    intent.putExtra("mediaID", (long)data.getMedia_id());
                    intent.putExtra("name", data.getMedia_title());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    //==== 移动应用统计 ==== 查看影片详情
                    intent.putExtra("src", "screenshotshow");
                    startActivity(intent);

                    AssistantStatistics.getInstance(activity).reportScreenShotShow("EnterVideoDetail", data.getUrl());
                }
            }
        }
    };

    /**
     * Builds and shows the comment popup only when none is held. The dismiss, cancel and deliver
     * paths all clear the field, so the next tap builds a new popup.
     */
    private void showCommentPopup() {
        if (commentPopup == null || !commentPopup.isShowing()) {
            if (commentPopup == null) {
                commentPopup = new CommentPopup(activity);
                commentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        commentPopup = null;
                    }
                });
                commentPopup.setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ScreenShotShowCommentActivity", "setCancelBtnClickListener onClick");
                        if (commentPopup != null) {
                            commentPopup.dismiss();
                            commentPopup = null;
                        }
                    }
                });
                commentPopup.setDeliverClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ScreenShotShowCommentActivity", "setDeliverCircleBtnClickListener onClick");
                        if (commentPopup != null) {
                            final Context context = getBaseContext();
                            final String commentText = commentPopup.getCommentText();
                            // Null or empty text gets a toast, and so does text over 500
                            // characters; in both cases the popup stays open so the text can be
                            // edited.
                            if (commentText != null && !commentText.isEmpty()) {
                                if (commentText.length() > 500) {
                                    Toast.makeText(context, "评论不能大于200个字符！", Toast.LENGTH_SHORT).show();
                                } else {
                                    // postComment returns its result code directly, so the call
                                    // runs on the HandlerThread rather than the UI thread.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The account is read again on the background thread
                                            // at the moment the post runs.
                                            Account account = AccountHelper.getAccount(context);
                                            int retCode = ScreenShotDataRetriever.postComment(context, commentText, data.id,
                                                    account.name, null);
                                            // Result code 0 is success and 20 is a rejection for
                                            // sensitive words; any other code gets a generic
                                            // failure toast. Every toast goes through
                                            // runOnUiThread because this runnable runs on the
                                            // HandlerThread.
                                            if (retCode == 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, "发表成功，几分钟后将可以看到你发表的评论！", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else if (retCode == 20) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, "发表失败，内容包含敏感词，请重新编辑你的评论！", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, "发表失败，请重试，错误代码：", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    // The popup closes as soon as the post is queued, before any
                                    // result arrives; the outcome is reported later by toast.
                                    commentPopup.dismiss();
                                    commentPopup = null;
                                }
                            } else {
                                Toast.makeText(context, "评论不能为空！", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Nothing is shown while the activity is finishing, so no popup window is attached
                // to a decor view that is going away.
                if (!activity.isFinishing()) {
                    commentPopup.showAtBottom(activity.getWindow().getDecorView());
                }
            }
        }
    }

    /**
     * Only a logged-in user gets the comment popup; anyone else gets a toast.
     */
    private void onCommentButtonClick() {
        if (AccountHelper.getAccount(getBaseContext()) != null) {
            Log.i("ScreenShotShowCommentActivity", "login");
            showCommentPopup();
        } else {
            Log.i("ScreenShotShowCommentActivity", "non-login");
            // The click already runs on the UI thread, so runOnUiThread runs this toast at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getBaseContext(), "你需要先登录才能发表评论", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Uses the same single-popup pattern as showCommentPopup. Each share choice closes the popup
     * first, then posts shareImage with picUrl to the HandlerThread, using either the friend type
     * or the friend-circle type.
     */
    private void showSharePopup(final String picUrl) {
        if (sharePopup == null || !sharePopup.isShowing()) {
            if (sharePopup == null) {
                sharePopup = new ShareBarPopup(activity);
                sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        sharePopup = null;
                    }
                });
                sharePopup.setShareFriendClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ScreenShotShowCommentActivity", "ShareFriendBtnClick position:");
                        if (sharePopup != null) {
                            sharePopup.dismiss();
                            sharePopup = null;

                            // shareImage runs off the UI thread, and any exception it throws is
                            // caught and logged, so the HandlerThread keeps running.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.i("ScreenShotShowCommentActivity", "ShareFriendBtnClick picUrl:" + picUrl);
                                        wxShareHelper.shareImage(picUrl, WXShareHelper.TYPE_FRIEND);
                                    } catch (Exception e) {
                                        Log.i("ScreenShotShowCommentActivity", "ShareFriendCircleBtnClick Exception:" + e);
                                    }
                                }
                            });
                        }
                    }
                });
                sharePopup.setShareFriendCircleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ScreenShotShowCommentActivity", "ShareFriendCircleBtnClick position:");
                        if (sharePopup != null) {
                            sharePopup.dismiss();
                            sharePopup = null;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Log.i("ScreenShotShowCommentActivity", "ShareFriendBtnClick picUrl:" + picUrl);
                                        wxShareHelper.shareImage(picUrl, WXShareHelper.TYPE_FRIEND_CIRCLE);
                                    } catch (Exception e) {
                                        Log.i("ScreenShotShowCommentActivity", "ShareFriendCircleBtnClick Exception:" + e);
                                    }
                                }
                            });
                        }
                    }
                });
                sharePopup.setShareCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("ScreenShotShowCommentActivity", "ShareCancelBtnClick");
                        if (sharePopup != null) {
                            sharePopup.dismiss();
                            sharePopup = null;
                        }
                    }
                });

                if (!activity.isFinishing()) {
                    sharePopup.showAtBottom(activity.getWindow().getDecorView());
                }
            }
        }
    }

    /**
     * Binds ScreenShotShowCommentData items to comment rows and reuses row views through a
     * ViewHolder stored in each view's tag. One rounded-avatar option set is built per adapter and
     * shared by all rows.
     */
    private static class CommentListAdapter extends ListDataAdapter<ScreenShotShowCommentData> {
        private LayoutInflater inflater;
        private DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.screenshots_show_collect_head)
                .showImageForEmptyUri(R.drawable.screenshots_show_collect_head)
                .showImageOnFail(R.drawable.screenshots_show_collect_head)
                .displayer(new RoundedBitmapDisplayer(65))
                .cacheInMemory(true).cacheOnDisk(true)
                .build();

        public CommentListAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can
         * either create a View manually or inflate it from an XML layout file. When the View is
         * inflated, the parent View (GridView, ListView...) will apply layout parameters using
         * the layoutParams attribute of the View passed to this method.
         *
         * @param position    The position of the item within the adapter's data set of the item
         *                    whose view we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that
         *                    this view is non-null and of an appropriate type before using. If
         *                    it is not possible to convert this view to display the correct
         *                    data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            View view = convertView;
            Log.i("ScreenShotShowCommentActivity", "CommentListAdapter getView position:" + position + " " + view);
            try {
                // A recycled view already carries its holder, so inflation and view lookups happen
                // only for new rows.
                if (view == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.screenshot_show_comment_item, null);
                    holder.userIcon = (ImageView) view.findViewById(R.id.comment_user_icon);
                    holder.userName = (TextView) view.findViewById(R.id.comment_user_name);
                    holder.commentText = (TextView) view.findViewById(R.id.comment);
                    holder.createTime = (TextView) view.findViewById(R.id.comment_create_time);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                // An exception while binding is printed and the view is returned as it stands,
                // which may still show an earlier row's content.
                bind(holder, position);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        /**
         * getItem indexes the adapter's own list, so position counts comments only and excludes
         * the list header.
         */
        private void bind(ViewHolder holder, int position) {
            ScreenShotShowCommentData data = getItem(position);

            Log.i("ScreenShotShowCommentActivity", "CommentListAdapter updateItem miliao_nick:"
                    + data.miliao_nick + " comment:" + data.comment + " user_icon:" + data.miliao_icon);
            // Name order here is the alias nickname, then the miliao nickname, then the user id.
            if (!TextUtils.isEmpty(data.getAlias_nick())) {
                holder.userName.setText(data.getAlias_nick());
            } else if (!TextUtils.isEmpty(data.getMiliao_nick())) {
                holder.userName.setText(data.getMiliao_nick());
            } else {
                holder.userName.setText(String.valueOf(data.getUser_id()));
            }

            holder.commentText.setText(data.comment);
            ImageLoader.getInstance().displayImage(data.miliao_icon, holder.userIcon, avatarOptions);

            // Formats create_time as epoch milliseconds in the device's default time zone, as
            // year-month-day hour:minute; a new formatter is built on every bind.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String formattedTime = formatter.format(Long.valueOf(data.create_time));
            holder.createTime.setText(formattedTime);
        }

        /**
         * Holds the four row widgets, looked up once when the row is inflated.
         */
        static class ViewHolder {
            ImageView userIcon;
            TextView userName;
            TextView createTime;
            TextView commentText;
        }
    }
}
