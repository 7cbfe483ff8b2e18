/*
 * Shows a paged list of replies to a user's screenshot comments, fetched through
 * ScreenShotDataRetriever and drawn by a private list adapter. onCreate reads the userId,
 * repliesCnt and timeStamp extras, requests page 1 of 20, and only then builds the title bar and
 * list view. Later pages are requested from the list's load-more listener. A single-permit
 * semaphore is shared by both paths so that only one page request is in flight at a time: each
 * requester takes the permit and the result callback gives it back. Tapping a row opens
 * ScreenShotShowCommentActivity with that reply's photo.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AssistantLoadingView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ScreenShotShowCommentRepliesActivity
        extends AbstractAnimatorActivity {

    /**
     * The list view's canLoadMore flag is switched off once no further replies are expected.
     */
    private ListViewEx listView;
    /**
     * Holds the most recent page number. onLoadMore pre-increments it to ask for the next page,
     * and the callback writes the loaded page back after a non-empty result.
     */
    private int pageNo = 1;
    CommentListAdapter adapter;
    /**
     * Has one permit, so only one page request runs at a time. It is taken before loadPage and
     * returned in that request's callback.
     */
    private Semaphore loadingLock = new Semaphore(1);
    private Activity activity;
    private int userId;
    /**
     * The total reply count, which stops paging once the adapter holds this many items. If the
     * extra is missing it defaults to 0, so the first non-empty page already satisfies getCount()
     * >= 0 and paging ends there.
     */
    private int repliesCount;
    private long timeStamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept for the anonymous callbacks, which need it for the shared preferences and for
        // startActivity.
        activity = this;
        super.onCreate(savedInstanceState);
        try {
            Intent in = getIntent();
            // Any extra that is missing defaults to 0.
            userId = in.getIntExtra("userId", 0);
            repliesCount = in.getIntExtra("repliesCnt", 0);
            timeStamp = in.getLongExtra("timeStamp", 0);
            Log.i("ScreenShotShowCommentRepliesActivity", "ScreenShotShowCommentRepliesActivity mUserId:" + userId +
                    " mRepliesCnt:" + repliesCount + " mTimeStamp:" + timeStamp);
        } catch (Exception e) {
        }
        // The request is issued before initViews. Its callback uses adapter and listView, which
        // are assigned only by initViews.
        loadFirstPage();
        initViews();
    }

    private void loadFirstPage() {
        // Takes the only permit, so a load-more cannot start while page 1 is in flight.
        loadingLock.tryAcquire();
        loadPage(1, 20);
    }

    /**
     * The pageNo parameter shadows the field. The field is updated through the qualified this, and
     * only when a non-empty page arrives.
     */
    private void loadPage(final int pageNo, final int pageSize) {
        ScreenShotDataRetriever.fetchLatestComments(getBaseContext(), userId, timeStamp, pageNo, pageSize,
                new ScreenShotDataRetriever.ResultCallback() {
                    @Override
                    public void onResult(int r, String data) {
                        // The request counts as successful only when r is 0 and data is present.
                        // In every other case only the permit release below runs.
                        if (r == 0 && data != null) {
                            try {
                                Gson gson = new Gson();
                                // Expects the shape {"data":{"docs":[...]}}. A missing key or
                                // wrong type throws and lands in the catch, which leaves the list
                                // unchanged.
                                JsonArray repliesArray = new JsonParser().parse(data).getAsJsonObject()
                                        .getAsJsonObject("data").getAsJsonArray("docs");

                                ArrayList<ScreenShotShowCommentRepliesData> dataList = new ArrayList<>();
                                for (JsonElement element : repliesArray) {
                                    Log.i("ScreenShotShowCommentRepliesActivity", "loadRepliesData element:" + element.toString());
                                    ScreenShotShowCommentRepliesData obj = gson.fromJson(element, ScreenShotShowCommentRepliesData.class);
                                    Log.i("ScreenShotShowCommentRepliesActivity", "comment " + obj.getComment());
                                    dataList.add(obj);
                                }

                                if (dataList.size() > 0) {
                                    adapter.addItems(dataList);
                                    ScreenShotShowCommentRepliesActivity.this.pageNo = pageNo;
                                    // Paging ends on a short page or once the total is reached.
                                    // For example, with repliesCount 45, pages of 20, 20 and 5
                                    // arrive, and 5 < 20 turns load-more off.
                                    if (dataList.size() < pageSize || adapter.getCount() >= repliesCount) {
                                        listView.setCanLoadMore(false);
                                    }
                                } else {
                                    // An empty page also ends paging.
                                    listView.setCanLoadMore(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // This runs after every successful response, even when parsing threw,
                            // so the NEW_REPLAY flag is cleared whenever the server answered with
                            // data.
                            SharedPreferences prefs = JsonStorage.getPrefs(activity);
                            prefs.edit().putBoolean("NEW_REPLAY", false).apply();
                        }
                        // The permit is released on every outcome, so a failed request does not
                        // block later load-more attempts.
                        loadingLock.release();
                    }
                });
    }

    private void initViews() {
        // The layout must be set before the two helpers call findViewById.
        setContentView(R.layout.activity_screen_shot_show_comment_replies);

        initTitleBar();
        initListView();
    }

    private void initTitleBar() {
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.screenshot_show_comment_replies_title);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(getResources().getString(R.string.screen_shot_screenshotshow_comment_replies));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initListView() {
        listView = (ListViewEx) findViewById(R.id.screenshot_show_comment);
        listView.setCanLoadMore(true);
        listView.setOnLoadMoreListener(new ListViewEx.OnLoadMoreListener() {
            @Override
            public boolean onLoadMore(ListView listView) {
                Log.i("ScreenShotShowCommentRepliesActivity", "onLoadMore");
                // If the permit is not available, a request is still running and this call does
                // nothing.
                if (loadingLock.tryAcquire()) {
                    // Once every reply is shown, paging is switched off instead of issuing another
                    // request.
                    if (adapter.getCount() >= repliesCount) {
                        ScreenShotShowCommentRepliesActivity.this.listView.setCanLoadMore(false);
                    } else {
                        Log.i("ScreenShotShowCommentRepliesActivity", "StartLoading...");
                        // The pre-increment advances the field before the request, for example
                        // from 1 to 2.
                        ScreenShotShowCommentRepliesActivity.this.loadPage(++ScreenShotShowCommentRepliesActivity.this.pageNo, 20);
                    }
                }
                return false;
            }
        });
        listView.setVerticalScrollBarEnabled(false);
        listView.setLoadMorePhaseFinished(true);

        AssistantLoadingView moreView = new AssistantLoadingView(this);
        moreView.setHitText(getString(R.string.loading));
        moreView.setLoadingDrawableResId(R.drawable.loading_anim);
        moreView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        listView.setLoadMoreView(moreView);

        // The adapter is created here, after the first page request has already been issued from
        // onCreate.
        adapter = new CommentListAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("ScreenShotShowCommentRepliesActivity", "mListView onItemClick position:" + position);
                ScreenShotShowCommentRepliesData data = adapter.getItem(position);
                Intent in = new Intent(getBaseContext(), ScreenShotShowCommentActivity.class);
                // The reply's photo object goes into the "data" extra for the detail screen.
                in.putExtra("data", data.getPhoto());
                activity.startActivity(in);
            }
        });
    }

    /**
     * Binds each reply to a row, reusing inflated rows through a ViewHolder stored as the view's
     * tag.
     */
    private static class CommentListAdapter extends ListDataAdapter<ScreenShotShowCommentRepliesData> {

        /**
         * These options are shared by all rows. Avatars are cached in memory and on disk, the same
         * head drawable is shown for an empty URI, on failure and while loading, and images are
         * drawn with a corner radius of 65.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageForEmptyUri(R.drawable.screenshots_show_collect_head)
                .showImageOnFail(R.drawable.screenshots_show_collect_head)
                .showImageOnLoading(R.drawable.screenshots_show_collect_head)
                .displayer(new RoundedBitmapDisplayer(65))
                .build();

        private LayoutInflater inflater;

        public CommentListAdapter(Context context) {
            super(context);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("ScreenShotShowCommentRepliesActivity", "CommentListAdapter getView position:" + position + " " + convertView);
            try {
                ViewHolder holder;
                // Children are looked up only when a row is first inflated. Recycled rows reuse
                // the holder from the tag.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = inflater.inflate(R.layout.screenshot_show_comment_reply_item, null);
                    holder.userIcon = (ImageView) convertView.findViewById(R.id.comment_user_icon);
                    holder.userName = (TextView) convertView.findViewById(R.id.comment_user_name);
                    holder.commentText = (TextView) convertView.findViewById(R.id.comment);
                    holder.createTime = (TextView) convertView.findViewById(R.id.comment_create_time);
                    holder.subject = (TextView) convertView.findViewById(R.id.subject);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }
                updateItem(holder, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        static class ViewHolder {
            ImageView userIcon;
            TextView userName;
            TextView commentText;
            TextView createTime;
            TextView subject;
        }

        private void updateItem(ViewHolder holder, int pos) {
            ScreenShotShowCommentRepliesData data = getItem(pos);
            Log.i("ScreenShotShowCommentRepliesActivity", "CommentListAdapter updateItem miliao_nick:" + data.miliao_nick
                    + " comment:" + data.comment + " user_icon:" + data.miliao_icon);
            // The display name falls back from alias_nick to miliao_nick, then to the numeric user
            // id.
            if (!TextUtils.isEmpty(data.getAlias_nick()))
                holder.userName.setText(data.getAlias_nick());
            else if (!TextUtils.isEmpty(data.getMiliao_nick()))
                holder.userName.setText(data.getMiliao_nick());
            else
                holder.userName.setText(String.valueOf(data.getUser_id()));
            holder.commentText.setText(data.comment);

            ImageLoader.getInstance().displayImage(data.miliao_icon, holder.userIcon, displayOptions);
            // create_time goes through Long.valueOf and is formatted as milliseconds since the
            // epoch, in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String timeStr = dateFormat.format(Long.valueOf(data.create_time));
            holder.createTime.setText(timeStr);
            // The subject line comes from the reply's photo, not from the reply itself.
            holder.subject.setText(data.getPhoto().getSubject());
        }
    }
}
