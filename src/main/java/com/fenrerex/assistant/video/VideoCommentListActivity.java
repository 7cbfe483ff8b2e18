/*
 * Shows the comments for one media item, chosen by the media_id and ott intent extras: a
 * collapsible block of hot comments sits above a paged list of the latest comments, and the user
 * can post, reply and vote. The setup method hide wires the views, then loadInitialData fetches
 * the hot comments and page 1 of the latest list. Further pages load through the list's load-more
 * callback, and pulling the list past a threshold and releasing it calls refreshComments. Replies
 * share state: replyTarget holds the comment being answered, show2 builds the reply prefix from
 * it, sendComment links the new comment only while that prefix is still present, and
 * CommentTextWatcher wipes the input once the prefix is broken. Posting and opening the reply
 * input need a logged-in account, and a successful login resumes the pending action.
 */
package com.fenrerex.assistant.video;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.callback.ScreenCallback;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.adapter.CommentAdapter;
import com.fenrerex.assistant.video.api.CommentApi;
import com.fenrerex.assistant.video.api.data.CommentRecord;
import com.fenrerex.assistant.video.util.ApiUtils;
import com.fenrerex.assistant.video.model.VideoComment;
import com.fenrerex.assistant.video.ui.VideoCommentItemView;
import com.fenrerex.assistant.video.widget.AdapterViewContainer;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.assistantcommon.login.UserAccountHelper;
import com.xiaomi.mitv.assistantcommon.login.UserInfo;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCLoadingViewV2;
import com.xiaomi.mitv.phone.tvassistant.parcel.IAssistantResponse;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommentEditPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.socialtv.common.util.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Paging state in currentPage and totalCount is shared between the list's load-more callback and
 * the result handler in loadComments.
 */
public class VideoCommentListActivity extends VideoMilinkActivity2 {
    private static final String TAG = "VideoCommentListActivity";

    /**
     * Comment chosen for a reply: set by replyListener, read by show2 and sendComment, and cleared
     * only after a successful send.
     */
    private VideoComment replyTarget;

    private RCTitleBarV3 titleBar;
    private ListViewEx commentList;

    private CommentAdapter adapter;

    private CommentEditPopup inputPopup;

    private View hotHeaderView;
    private AdapterViewContainer hotCommentList;

    private ImageView showMoreButton;

    private View refreshHintView;

    /**
     * Last page of latest comments that loaded successfully. It starts at 0, and a failed request
     * leaves it unchanged, so the next load-more asks for the same page again.
     */
    private int currentPage = 0;
    /**
     * Total used to decide whether more pages exist; only page 1 responses set it.
     */
    private int totalCount = 0;

    /**
     * Full hot comment list from the last successful request; the header shows either its first
     * three entries or all of them.
     */
    private List<VideoComment> hotComments = new ArrayList<VideoComment>();

    private String mediaId;
    private int ottMode;

    private LoadResultView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_comment);

        // All view setup and the first data load happen in hide, so it must run after
        // setContentView has inflated the views it looks up.
        hide();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The popup is shown against the window's decor view in onWindowFocusChanged, so it is
        // dismissed here if it is still showing when the activity is destroyed.
        if (inputPopup != null && inputPopup.isShowing()) {
            inputPopup.dismiss();
        }
    }

    private void hide() {

        // The extras are read before any load because every request below passes mediaId and
        // ottMode; ott defaults to 0 when absent.
        mediaId = getIntent().getStringExtra("media_id");
        ottMode = getIntent().getIntExtra("ott", 0);

        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);

        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        });
        titleBar.bringToFront();

        titleBar.setLeftTitle(getString(R.string.comment_title));

        commentList = (ListViewEx) findViewById(R.id.video_comment_list);
        commentList.setLoadMoreView(new RCLoadingViewV2(this));
        commentList.setCanLoadMore(true);
        commentList.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(ListView view) {
                // Asks for the page after the last one that loaded. loadComments always returns
                // false, and this callback passes that value to the list.
                return loadComments(false, currentPage + 1);
            }
        });

        adapter = new CommentAdapter(this, R.color.white_100_percent);
        commentList.setAdapter(adapter);

        // hot headview
        hotHeaderView = LayoutInflater.from(this).inflate(R.layout.video_comment_list_head, null);
        hotHeaderView.setVisibility(View.GONE);

        showMoreButton = (ImageView) hotHeaderView.findViewById(R.id.show_more_hot_comment);
        // Tag 0 means the hot block is collapsed to three items and tag 1 means it is fully
        // expanded. setHotComments keeps the tag in step with what is shown, so each click toggles
        // between the two.
        showMoreButton.setTag(0);
        showMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if ((Integer) showMoreButton.getTag() == 1) {
                    showHotCommentsMin();
                } else {
                    showAllHotComments();
                }
            }
        });

        hotCommentList = (AdapterViewContainer) hotHeaderView.findViewById(R.id.hot_comment_list);
        hotCommentList.setBackgroundResource(R.color.transparent);
        hotCommentList.setup();

        // The hot comments go in the first header, ahead of the latest-list title added below;
        // both are added as non-selectable headers.
        commentList.addHeaderView(hotHeaderView, null, false);
        // The hot block has its own adapter but the same vote and reply listeners as the main
        // list, so actions behave the same in both.
        CommentAdapter hotAdapter = new CommentAdapter(this, 0);
        hotAdapter.setVoteListener(voteListener);
        hotAdapter.setReplyListener(replyListener);
        hotCommentList.setAdapter(hotAdapter);

        // list title
        TextView title = new TextView(this);
        title.setTextAppearance(this, R.style.video_comment_title_textstyle);
        title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        title.setText(R.string.video_comment_latest_list_title);
        int leftPadding = (int) (getResources().getDimension(R.dimen.margin_70));
        int hegiht = (int) (getResources().getDimension(R.dimen.margin_88));
        title.setPadding(leftPadding, 0, 0, 0);
        title.setMinimumHeight(hegiht);
        commentList.addHeaderView(title, null, false);

        View breakView = new View(this);
        breakView.setBackgroundResource(R.drawable.card_break_3);

        commentList.addFooterView(breakView, null, false);

        refreshHintView = createRefreshHintView();
        refreshHintView.setVisibility(View.GONE);
        commentList.setPullHintView(refreshHintView, Gravity.CENTER);

        commentList.setOnSwipeScrollListener(new ScreenCallback() {

            @Override
            public void onStarted() {
            }

            @Override
            public void onStopped() {
            }

            @Override
            public void onScreenSizeChanged(int oldSize, int size) {
                // Once the size passes 100 the release hint appears. When the size falls back to
                // 100 or less while the hint is visible and still shrinking, the hint hides and a
                // refresh starts, so one pull triggers at most one refresh until the hint shows
                // again.
                if (size > 100) {
                    if (refreshHintView.getVisibility() != View.VISIBLE) {
                        refreshHintView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (refreshHintView.getVisibility() != View.GONE) {
                        refreshHintView.setVisibility(View.GONE);
                        if (size < oldSize) {
                            refreshComments();
                        }
                    }
                }
            }
        });

        TextView nomore = new TextView(this);
        nomore.setText(getString(R.string.video_comment_no_more));
        commentList.setNoMoreView(nomore, Gravity.CENTER);

        adapter.setReplyListener(replyListener);
        adapter.setVoteListener(voteListener);

        inputPopup = new CommentEditPopup(this);
        inputPopup.getCommentEdit().setHint(R.string.video_comment_write);
        inputPopup.setSendListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs an account. Without one, the login flow runs and its success
                // callback calls sendComment; a failed login only shows a toast.
                if (UserAccountHelper.isLoggedIn(VideoCommentListActivity.this)) {
                    sendComment();
                } else {
                    UserAccountHelper.launchLogin(VideoCommentListActivity.this, new IAssistantResponse.AssistantResponseStub() {
                        @Override
                        public void notifyBundle(Bundle resultBundle) throws RemoteException {
                            sendComment();
                        }

                        @Override
                        public void notifyResult(int errCode, String errMsg) throws RemoteException {
                            Toast.makeText(VideoCommentListActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        // The watcher calls show2 on every text change, so it always follows the current
        // replyTarget.
        inputPopup.getCommentEdit().addTextChangedListener(new CommentTextWatcher());

        resultView = (LoadResultView)findViewById(R.id.result_view);
        resultView.setOnButtonClickListener(new LoadResultView.LoadResultButtonListener() {
            @Override
            public void onButtonClick(LoadResultView.ResultType resultType) {
                if (resultType == LoadResultView.ResultType.FAILED || resultType == LoadResultView.ResultType.NONETWORK) {
                    retryLoad();
                }
            }
        });

        // The first load runs only after all views and listeners exist, because its callbacks
        // update them.
        loadInitialData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The input popup is first shown when the window gains focus, not in onCreate, and is
        // shown again whenever focus returns while it is hidden; refreshPoster runs on every focus
        // change, gained or lost.
        if (hasFocus && !inputPopup.isShowing()) {
            inputPopup.show(getWindow().getDecorView());
        }

        refreshPoster();

    }

    /**
     * Formats the video_comment_reply string with the target's nickname, or returns an empty
     * string when there is no reply target.
     */
    private String show2() {
        String text = "";
        if (replyTarget != null) {
            text = String.format(getString(R.string.video_comment_reply),
                    replyTarget.ownerNickname);
        }
        return text;
    }

    private View createRefreshHintView() {
        TextView view = new TextView(this);
        view.setText(R.string.release_to_refresh);
        return view;
    }

    /**
     * Opens the input at once when logged in; otherwise it opens only after a successful login.
     */
    private void openInputIfLoggedIn() {
        if (UserAccountHelper.isLoggedIn(this)) {
            inputPopup.openInput();
        } else {
            UserAccountHelper.launchLogin(this, new IAssistantResponse.AssistantResponseStub() {
                @Override
                public void notifyBundle(Bundle resultBundle) throws RemoteException {
                    inputPopup.openInput();
                }

                @Override
                public void notifyResult(int errCode, String errMsg) throws RemoteException {
                    Toast.makeText(VideoCommentListActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void sendComment() {
        Log.d(TAG, "send click");

        String content = inputPopup.getCommentText();
        // Blank or whitespace-only text is rejected before any network work.
        if (content == null || content.trim().isEmpty()) {
            Toast.makeText(this, R.string.video_comment_reply_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        String pattern = getString(R.string.video_comment_reply);
        final VideoComment c = VideoComment.createEmpty();
        // The new comment is linked to replyTarget only while the text still begins with the reply
        // prefix for that target's nickname. If the user edited the prefix away, the comment posts
        // as a plain one even though replyTarget is still set.
        if (replyTarget != null && content.startsWith(String.format(pattern, replyTarget.ownerNickname))) {
            c.replyCommentId = replyTarget.id;
            c.replyComment = replyTarget;

        }
        // The text is read from the popup again, reply prefix included, so the prefix becomes part
        // of the posted content.
        c.textContent = inputPopup.getCommentText();
        c.programId = mediaId;
        c.ott = ottMode;

        // Account lookups and the post run on the thread pool; onPostExecute brings the result
        // back to the main thread, where the views are changed.
        new AsyncTask<Void, Void, HttpResponse2<String>>() {
            @Override
            protected HttpResponse2<String> doInBackground(Void... params) {

                String accountName = UserAccountHelper.getAccountName(VideoCommentListActivity.this);
                UserInfo info = UserAccountHelper.getUserInfo(VideoCommentListActivity.this, accountName);
                c.userPortrait = info.getPortrait();
                // The owner id goes through ApiUtils.hashId before it enters the payload, and the
                // whole comment is serialized with toString to form the request body.
                c.ownerId = ApiUtils.hashId(VideoCommentListActivity.this, info.getId());
                c.ownerNickname = info.getName();

                String result = c.toString();
                return CommentApi.postComment(VideoCommentListActivity.this, result);
            }

            @Override
            protected void onPostExecute(HttpResponse2<String> response) {
                onSent(response);
            }

            private void onSent(HttpResponse2<String> response) {
                // Success needs a successful HTTP response and a parsed status of 0. Only then are
                // the lists refreshed, the input closed and emptied, and replyTarget cleared; on
                // failure the text and reply target stay, so the user can send again.
                if (response.isSuccess() && ApiUtils.parseStatus(response.getData()) == 0) {
                    Toast.makeText(VideoCommentListActivity.this,R.string.video_comment_send_success,Toast.LENGTH_SHORT).show();
                    refreshComments();
                    inputPopup.closeInput();
                    inputPopup.setCommentText("");
                    replyTarget = null;
                } else {
                    Log.d(TAG, "send failed for  : " + response);
                    Toast.makeText(VideoCommentListActivity.this,R.string.video_comment_reply_failed,Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reloads both lists with refresh set: page 1 replaces the latest list without the loading
     * overlay, and a failure shows a toast instead of the error view.
     */
    private void refreshComments() {
        Log.d(TAG, "refresh comment");

        loadHotComments();
        loadComments(true, 1);
    }

    /**
     * Used for the first load and for retries from the error view. Refresh is false here, so the
     * loading overlay shows and a page-1 failure switches to the error view.
     */
    private void loadInitialData() {
        loadHotComments();
        loadComments(false, 1);
    }

    private void loadHotComments() {
        // Requests the first page of up to 10 hot comments.
        CommentApi.getHotComments(this, mediaId, ottMode, 1, 10,
                new Callback2<HttpResponse2<CommentRecord[]>>() {
                    @Override
                    public void onResult(HttpResponse2<CommentRecord[]> response) {

                        // A response with code 13 is handled the same as a success. An empty list
                        // and a failed request both hide the whole hot header.
                        if (response.isSuccess() || response.getCode() == 13) {
                            hotComments.clear();
                            hotComments.addAll(VideoComment.fromRecords(response.getData()));
                            if (hotComments != null && hotComments.size() > 0) {
                                Log.d(TAG, "show hot comment ");
                                hotHeaderView.setVisibility(View.VISIBLE);
                                showMoreButton.setVisibility(View.VISIBLE);
                                hotCommentList.setVisibility(View.VISIBLE);
                                hotHeaderView.findViewById(R.id.hot_title).setVisibility(View.VISIBLE);
                                // The current tag decides the view after a reload, so a block the
                                // user expanded stays expanded across refreshes.
                                if ((Integer) showMoreButton.getTag() == 0) {
                                    showHotCommentsMin();
                                } else {
                                    showAllHotComments();
                                }
                            } else {
                                Log.d(TAG, "get no hot comment ");
                                hotHeaderView.setVisibility(View.GONE);
                                showMoreButton.setVisibility(View.GONE);
                                hotCommentList.setVisibility(View.GONE);
                                hotHeaderView.findViewById(R.id.hot_title).setVisibility(View.GONE);
                            }
                        } else {
                            Log.d(TAG, "get hot comment failed:" + response);
                            hotHeaderView.setVisibility(View.GONE);
                            showMoreButton.setVisibility(View.GONE);
                            hotCommentList.setVisibility(View.GONE);
                            hotHeaderView.findViewById(R.id.hot_title).setVisibility(View.GONE);
                        }

                    }
                });

    }

    /**
     * Copies at most the first three hot comments: with two items both show, with five only the
     * first three do.
     */
    private void showHotCommentsMin() {
        List<VideoComment> comment = new ArrayList<VideoComment>();
        for (int i = 0; i < hotComments.size() && i < 3; i++) {
            comment.add(hotComments.get(i));
        }
        setHotComments(comment);
        Log.d(TAG, "show min:" + hotComments.size());

    }

    private void showAllHotComments() {
        setHotComments(hotComments);
        Log.d(TAG, "show max");
    }

    /**
     * The parameter shadows the hotComments field: the parameter is what gets shown, and the field
     * is the full list. The toggle button appears only when the full list has more than three
     * items. Example: with 5 hot comments, showing 3 sets the unfold icon and tag 0, and showing
     * all 5 sets the fold icon and tag 1; with 3 or fewer the button is hidden.
     */
    private void setHotComments(List<VideoComment> hotComments) {
        ((CommentAdapter) hotCommentList.getAdapter()).setComments(hotComments);
        hotCommentList.refreshViews();
        if (this.hotComments.size() > 3) {
            showMoreButton.setVisibility(View.VISIBLE);
            if (hotComments.size() == this.hotComments.size()) {
                showMoreButton.setImageResource(R.drawable.ic_epgdetail_fold);
                showMoreButton.setTag(1);
            } else {
                showMoreButton.setImageResource(R.drawable.ic_epgdetail_unfold);
                showMoreButton.setTag(0);
            }
        } else {
            showMoreButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the opposite of the comment's current agreed state. Only after a successful response
     * with status 0 does it flip userAgreed, move agreeCount by one in the matching direction and
     * rebind the view, so the screen never shows a vote the server rejected. A failure shows a
     * toast and leaves the comment unchanged.
     */
    private CommentAdapter.CommentItemListener voteListener = new CommentAdapter.CommentItemListener() {

        @Override
        public void onCommentAction(final VideoCommentItemView view) {
            CommentApi.voteComment(VideoCommentListActivity.this, view.getComment().id,
                    !view.getComment().userAgreed, new Callback2<HttpResponse2<String>>() {
                        @Override
                        public void onResult(HttpResponse2<String> response) {
                            if (response.isSuccess() && ApiUtils.parseStatus(response.getData()) == 0) {
                                view.getComment().userAgreed = !view.getComment().userAgreed;
                                if (view.getComment().userAgreed) {
                                    view.getComment().agreeCount++;
                                } else {
                                    view.getComment().agreeCount--;
                                }
                                view.bindComment(VideoCommentListActivity.this, view.getComment());
                            } else {
                                Toast.makeText(VideoCommentListActivity.this, R.string.video_comment_reply_failed, Toast.LENGTH_SHORT).show();
                                Log.d(TAG, "vote failed:" + response);
                            }
                        }
                    });
        }
    };

    /**
     * Called from the result view's button in the FAILED and NONETWORK states.
     */
    private void retryLoad() {
        loadInitialData();
    }

    /**
     * Loads one page of 30 latest comments: page 1 replaces the adapter contents, and later pages
     * are appended.
     */
    private boolean loadComments(final boolean refresh, final int page) {
        int pageSize = 30;
        if (!refresh) {
            showLoading();
        }

        CommentApi.getComments(this, mediaId, ottMode, page, pageSize,
                new Callback2<HttpResponse2<CommentRecord[]>>() {
                    @Override
                    public void onResult(HttpResponse2<CommentRecord[]> response) {

                        if (!refresh) {
                            hideLoading();
                        }

                        if (response.isSuccess() || response.getCode() == 13) {
                            List<VideoComment> comments = VideoComment.fromRecords(response.getData());

                            if (page == 1) {
                                adapter.setComments(comments);
                                // totalCount comes from the status field of the first item on page
                                // 1; if getItem returns null, the previous total stays.
                                VideoComment first = (VideoComment) adapter.getItem(0);
                                if (first != null) {
                                    totalCount = first.status;
                                }
                            } else {
                                adapter.addComments(comments);
                            }

                            // More pages are offered while the loaded count is below the total.
                            // Example: with totalCount 75, page 2 gives 60 < 75, so loading
                            // continues; page 3 gives 90 < 75, which is false, so it stops.
                            commentList.setCanLoadMore(page * 30 < totalCount);

                            currentPage = page;

                        } else {
                            Log.d(TAG, String.format(
                                    "request comment failed for page : %d,failed result %s", page,
                                    response.toString()));
                            // A failure past page 1 is only logged, and the items already shown
                            // stay in place.
                            if (page == 1) {
                                if (!refresh) {
                                    showLoadError();
                                } else {
                                    Toast.makeText(
                                            VideoCommentListActivity.this,
                                            R.string.video_comment_refresh_failed,
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }

                        // Ends the load-more phase on every result, success or failure, so the
                        // list can ask for more again.
                        commentList.setLoadMorePhaseFinished(true);

                    }
                });

        return false;
    }

    // Clears the whole input when the last character of the reply prefix is deleted.
    private class CommentTextWatcher implements TextWatcher {
        /**
         * Set in onTextChanged and acted on in afterTextChanged, where the Editable can be
         * changed. It is reset before the clear, so the change event the clear itself fires is not
         * acted on.
         */
        private boolean clearText = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Matches one deleted character (before 1, count 0) at the last index of the reply
            // prefix. Example: with an 8-character prefix, deleting the character at index 7
            // triggers it. With no reply target show2 is empty, the index to match is -1, and no
            // deletion can trigger it.
            if (count == 0 && before == 1
                    && start == show2().length() - 1) {
                clearText = true;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (clearText) {
                clearText = false;
                s.clear();
            }

        }
    }

    private CommentAdapter.CommentItemListener replyListener = new CommentAdapter.CommentItemListener() {

        @Override
        public void onCommentAction(VideoCommentItemView view) {
            // Stores the tapped comment, fills the input with its reply prefix, then opens the
            // input behind the login check.
            replyTarget = view.getComment();

            inputPopup.setCommentText(show2());

            openInputIfLoggedIn();
        }
    };

    private void showLoading() {
        resultView.showLoading();
    }

    private void hideLoading() {
        resultView.hideLoading();
    }

    /**
     * A connected device gets the FAILED state with a message, and an offline one gets NONETWORK;
     * the button listener sends both states to retryLoad.
     */
    private void showLoadError() {
        if (NetUtils.isConnected(this)) {
            resultView.showResult(LoadResultView.ResultType.FAILED,
                    getString(R.string.video_comment_get_reply_failed), null);
        } else {
            resultView.showResult(LoadResultView.ResultType.NONETWORK);
        }
    }
}
