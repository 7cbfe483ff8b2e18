/*
 * Builds a list screen for a screenshot show with a header and two channel rows. The header holds
 * a banner pager and three shortcut buttons. The rows hold the latest and the hottest screenshots,
 * each showing up to six thumbnails in a two-column grid. The constructor styles the list, adds
 * the header and then sets the adapter, and one ScreenShotLoader fills each of the adapter's two
 * channels. A loader requests its list over the network and, until that answers, may fill its
 * channel from a local JSON cache file; both paths end in populateItems, which replaces the
 * channel's items and notifies the adapter. refreshScreenShots reruns both loaders and fetches the
 * reply count, whose result sets the replies field that the replies shortcut reads later.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.evlerio.phone.remotecontroller.widget.TouchInterceptor;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.gallery.project.LocalPictureActivity;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenShotHomeView2 extends ListViewEx {
    private String userName;

    private Activity activity;

    private View headerView;

    private TopicsPager bannerPager;
    private TextView repliesView;

    private DisplayImageOptions imageOptions;

    private final String latestCacheFile = "latestscreenshot.dat";
    private final String hotCacheFile = "hotscreenshot.dat";

    /**
     * Set only when the last reply-count request reported a positive total, otherwise null; the
     * replies shortcut uses it to decide which extras to send.
     */
    ShotMeta replies = null;

    public ScreenShotHomeView2(Activity activity) {
        super(activity);

        this.activity = activity;
        // The header is added in initHeader before initAdapter calls setAdapter, so the header
        // sits ahead of the channel rows.
        initListView();
        initHeader();
        initAdapter();
    }

    private void initAdapter() {
        channelAdapter = new ScreenShotChannelAdapter();
        String[] titles = {"最新截屏秀", "最热截屏秀"};
        // Title order fixes the channel positions: 0 is the latest row and 1 the hot row, the same
        // positions that the loaders and click listeners use.
        channelAdapter.setChannelTitles(titles);

        setAdapter(channelAdapter);

        // Each loader writes into the channel at its position, so the loaders are created after
        // the titles exist. The boolean chooses sorting by hot, and the file name keeps each
        // loader's cache separate.
        latestLoader = new ScreenShotLoader(channelAdapter, 0, false, latestCacheFile);
        hotLoader = new ScreenShotLoader(channelAdapter, 1, true, hotCacheFile);

        loadBanners();
    }

    private void loadBanners() {
        ScreenShotDataRetriever.fetchTopicsBanner(getContext(), new ScreenShotDataRetriever.ResultCallback() {
            @Override
            public void onResult(int statusCode, String data) {
                // Only a zero status with a body is parsed; any other reply leaves the banner
                // pager as it was.
                if (statusCode == 0 && data != null) {
                    try {
                        JSONObject bannerRely = new JSONObject(data);
                        JSONArray banners = bannerRely.getJSONObject("data").getJSONArray("banners");
                        ArrayList<ScreenShotBanner> banList = new ArrayList<ScreenShotBanner>();
                        for (int i = 0; i < banners.length(); i++) {
                            // Entries for which fromJson returns null are dropped, so one bad
                            // banner does not stop the rest from showing.
                            ScreenShotBanner ban = ScreenShotBanner.fromJson(banners.getJSONObject(i));
                            if (ban != null) {
                                banList.add(ban);
                            }
                        }
                        final int dotWidth = getResources().getDimensionPixelSize(R.dimen.margin_9);
                        final int bottomMargin = (int) getContext().getResources().getDimension(R.dimen.video_home_page_banner_focuspoint_bottom_margin);
                        TopicsPager.IndicatorStyle style = new TopicsPager.IndicatorStyle(R.drawable.splash_screen_point_selector,
                                dotWidth, bottomMargin);
                        // An empty banner list leaves the pager untouched rather than clearing
                        // topics it may already show.
                        if (!banList.isEmpty()) {
                            if (bannerPager != null) {
                                bannerPager.setTopics(banList, style);
                                bannerPager.setAutoScroll(true, 0, 3000);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    private void initListView() {
        setDivider(new ColorDrawable(getResources().getColor(R.color.default_bg_v2)));
        setVerticalScrollBarEnabled(false);

        setOverScrollMode(View.OVER_SCROLL_NEVER);

        setDividerHeight((int) getResources().getDimension(R.dimen.video_home_page_channel_view_interval));
        ViewGroup.MarginLayoutParams marginLp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int leftAndRightMargin = (int) getResources().getDimension(R.dimen.video_home_page_left_right_padding);

        int checkVideoButtonHeight = (int) getResources().getDimension(R.dimen.common_floatingbar_height);

        marginLp.setMargins(leftAndRightMargin, 0, leftAndRightMargin, 0);
        setLayoutParams(marginLp);

        setPadding(leftAndRightMargin, 0, leftAndRightMargin, 0);
        // With the flags false then true, image loading keeps running during plain scrolling and
        // pauses only while the list flings.
        setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        setOnTouchInterceptor(touchInterceptor);
        // These options show the same loading drawable while loading, for an empty URL and on
        // failure, and they cache images in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.video_cover_loading)
                .showImageForEmptyUri(R.drawable.video_cover_loading)
                .showImageOnFail(R.drawable.video_cover_loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Call this whenever the page should update. Both channels reload, the banner resumes
     * scrolling and, for a signed-in account, the reply count is fetched.
     */
    public void refreshScreenShots() {
        Log.i("VideoCategoryPageV2", "Updating screenshot show");
        Account account = AccountHelper.getAccount(activity.getApplicationContext());
        VideoUIUtils.getOttType(activity);

        latestLoader.loadScreenShots();
        hotLoader.loadScreenShots();
        if (bannerPager != null)
            bannerPager.setAutoScroll(true, 0, 3000);

        if (account != null && account.name != null) {
            userName = account.name;
            ScreenShotDataRetriever.fetchLatestCommentCount(activity, account.name, new ScreenShotDataRetriever.ResultCallback() {
                @Override
                public void onResult(int statusCode, String data) {
                    // A null body clears replies, so the replies shortcut then sends no count or
                    // timestamp.
                    if(data != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);

                            replies = new ShotMeta();
                            Log.i("VideoCategoryPageV2", "reply data " + replies);
                            // The reply body must hold data.total and data.timestamp; a missing
                            // key throws into the catch block and leaves repliesView unchanged.
                            replies.setReplyCount(jsonObject.getJSONObject("data").getInt("total"));
                            replies.setTimestamp(jsonObject.getJSONObject("data").getLong("timestamp"));
                            Log.i("VideoCategoryPageV2", "get reply count " + replies.getReplyCount());
                            // For example, a total of 3 puts the count into the label, switches to
                            // the short shortcut margins and stores NEW_REPLAY as true. A total of
                            // 0 resets the label, restores the normal margins and nulls replies.
                            if (replies.getReplyCount() > 0) {
                                repliesView.setText(String.format("新回复(%d)", replies.getReplyCount()));
                                repliesView.setTextColor(0xFFF6654D);
                                updateShortcutMargins(true);
                                JsonStorage.getPrefs(activity).edit().putBoolean("NEW_REPLAY", true).apply();
                            } else {
                                replies = null;
                                repliesView.setText("查看回复");
                                repliesView.setTextColor(0xFF666666);
                                updateShortcutMargins(false);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        replies = null;
                    }
                }
            });
        }
    }

    /**
     * Stops auto-scroll; refreshScreenShots turns it back on.
     */
    public void pauseBanner() {
        if (bannerPager != null)
            bannerPager.setAutoScroll(false, 0, 0);
    }

    ScreenShotLoader latestLoader;
    ScreenShotLoader hotLoader;

    private View shortcutLayout;
    ScreenShotChannelAdapter channelAdapter;

    /**
     * Chooses the short margin when new replies are shown and the normal one otherwise, then
     * writes it as the left and right margin into each shortcut item's layout params.
     */
    private void updateShortcutMargins(boolean newReplies) {
        int[] ids = {
                R.id.short_cut_local_picture,
                R.id.short_cut_new_screenshotshow,
                R.id.short_cut_replies
        };
        int marginValue = 0;
        if (newReplies) {
            marginValue = getResources().getDimensionPixelSize(R.dimen.screenshot_shortcut_item_short_margin);
        } else {
            marginValue = getResources().getDimensionPixelSize(R.dimen.screenshot_shortcut_item_normal_margin);
        }
        for (int id : ids) {
            TextView textView = (TextView) (shortcutLayout.findViewById(id));
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) (textView.getLayoutParams());
            if (params != null) {
                params.setMargins(marginValue, 0, marginValue, 0);
                repliesView.setLayoutParams(params);
            }
        }
    }

    private void initHeader() {
        // The header layout holds the banner pager and the shortcut bar. repliesView is kept
        // because the reply-count callback rewrites its text and color.
        headerView = View.inflate(activity, R.layout.screenshot_home_page, null);
        bannerPager = (TopicsPager) headerView.findViewById(R.id.banner_topics);
        shortcutLayout = headerView.findViewById(R.id.shortcut_layout);
        repliesView = (TextView) shortcutLayout.findViewById(R.id.short_cut_replies);

        shortcutLayout.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.video_shortcut_layout_height));

        initShortcuts();

        //add listener for shortcutlayout
        shortcutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        addHeaderView(headerView);
        // No divider is drawn after the header, so the list's divider only separates the channel
        // rows.
        setHeaderDividersEnabled(false);
    }

    private void initShortcuts() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // The tag set in the loop below selects the case: 0 opens local pictures, 1 the
                // new screenshot list and 2 the comment replies.
                switch ((Integer)v.getTag()) {
                    case 0:
                        AssistantStatistics.getAppVersion().reportClick("LocalPicture");
                        intent = new Intent(activity, LocalPictureActivity.class);
                        break;
                    case 1:
                        AssistantStatistics.getAppVersion().reportClick("NewScreenShotShow");
                        intent = new Intent(activity, ScreenShotListActivity.class);
                        intent.putExtra("isScreenShotShow", true);
                        break;
                    case 2:
                        AssistantStatistics.getAppVersion().reportClick("ViewScreenShotShowReplies");
                        Account account = AccountHelper.getAccount(activity.getApplicationContext());
                        // With no account, the user is sent to sign in and intent stays null, so
                        // nothing is started.
                        if (account == null) {
                            AccountHelper.loginAndNotify(activity, null);
                            break;
                        }
                        intent = new Intent(activity, ScreenShotShowCommentRepliesActivity.class);
                        // The account name must parse as an integer to be sent as the user id.
                        intent.putExtra("userId", Integer.valueOf(account.name));

                        // Reply count and timestamp are sent only when the last count fetch found
                        // new replies, and the NEW_REPLAY flag is written to match.
                        if (replies != null) {
                            intent.putExtra("repliesCnt", replies.getReplyCount());
                            intent.putExtra("timeStamp", replies.getTimestamp());
                            JsonStorage.getPrefs(activity).edit().putBoolean("NEW_REPLAY", true).apply();
                        } else {
                            JsonStorage.getPrefs(activity).edit().putBoolean("NEW_REPLAY", false).apply();
                        }

                        break;
                }
                if (intent != null) {
                    activity.startActivity(intent);
                }
            }
        };
        // Pairs each shortcut view id with the tag that the shared listener switches on.
        int[][] layoutMap = {
                {R.id.short_cut_local_picture, 0},
                {R.id.short_cut_new_screenshotshow, 1},
                {R.id.short_cut_replies, 2},
        };
        for (int[] pair : layoutMap) {
            View v = shortcutLayout.findViewById(pair[0]);
            v.setTag(pair[1]);
            v.setOnClickListener(listener);
        }
    }

    private boolean shouldInterceptTouch(float x, float y) {
        return false;
    }

    /**
     * Loads one channel. It asks the server for page 1 of the list, sorted by hot or not, and is
     * itself the callback for that request. cachedData holds the last list applied to the channel
     * and is guarded by the loader's monitor, because both the cache-file thread and the network
     * callback can set it.
     */
    private class ScreenShotLoader implements ScreenShotDataRetriever.ResultCallback {
        private boolean sortByHot;
        private int position;
        private JSONObject cachedData;

        private String cacheFileName;

        private ScreenShotChannelAdapter adapter;

        public ScreenShotLoader(ScreenShotChannelAdapter adapter, int position, boolean sortByHot, String cacheFileName) {
            this.adapter = adapter;
            this.position = position;
            this.sortByHot = sortByHot;
            this.cacheFileName = cacheFileName;
        }

        public void loadScreenShots() {
            Account account = AccountHelper.getAccount(activity.getApplicationContext());
            int networkType = VideoUIUtils.getOttType(activity);
            // Signed-out users pass a null account name; the network type comes from getOttType.
            ScreenShotDataRetriever.fetchShareList(activity,
                    account != null ? account.name : null,
                    1, networkType, sortByHot, null, this);

            synchronized (this) {
                // The file cache is read only while nothing has been loaded yet, so later
                // refreshes go straight to the network.
                if (cachedData == null) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject localCache = JsonStorage.readJsonFile(activity, cacheFileName);
                            synchronized (ScreenShotLoader.this) {
                                // Checked again under the lock: if the network result arrived
                                // while the file was being read, the file contents are discarded.
                                if (cachedData == null && localCache != null) {
                                    Log.i("VideoCategoryPageV2", "load data from local file");
                                    cachedData = localCache;
                                    // populateItems touches the adapter, so the file-backed path
                                    // posts it to the UI thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            populateItems();
                                        }
                                    });
                                }
                            }
                        }
                    });
                    thread.start();
                }
            }
        }

        @Override
        public void onResult(int statusCode, String data) {
            Log.i("VideoCategoryPageV2", "onRequestDone, code: " + statusCode + ", data: " + data);
            try {
                // A non-zero status or a missing body leaves the current items and the cache file
                // as they are.
                if (statusCode != 0 || data == null)
                    return;

                JSONObject fetchedData = new JSONObject(data);
                synchronized (this) {
                    if (cachedData != null && cachedData.equals(fetchedData)) {
                        Log.i("VideoCategoryPageV2", "screenshot data is same as cached data, ignore");
                        return;
                    }
                    // cachedData is replaced inside the lock, so a file read that finishes later
                    // finds it non-null and backs off.
                    cachedData = fetchedData;
                }
                populateItems();
                // Writing the fetched text back lets the next first load show this list before the
                // network answers.
                JsonStorage.writeFile(activity, cacheFileName, fetchedData.toString());
                Log.i("VideoCategoryPageV2", "save screen shot data to local file: " + cacheFileName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void populateItems() {
            try {
                // Expects data.docs to be an array; a missing key or wrong type is caught and
                // logged, and the channel is left unchanged.
                JSONArray docs = cachedData.getJSONObject("data").getJSONArray("docs");
                Log.i("VideoCategoryPageV2", "array length: " + docs.length());
                ArrayList<ScreenShotShowData> screenshots = new ArrayList<ScreenShotShowData>();
                for (int i = 0; i < docs.length(); i++) {
                    JSONObject element = docs.getJSONObject(i);
                    Log.i("VideoCategoryPageV2", "loadData element:" + element.toString());
                    ScreenShotShowData screenshot = ScreenShotShowData.valueOf(element);
                    // Elements for which valueOf returns null are skipped, so the list may be
                    // shorter than docs.
                    if (screenshot != null)
                        screenshots.add(screenshot);
                }
                ScreenShotChannel channel = (ScreenShotChannel) adapter.getItem(position);
                // The whole list is replaced rather than appended to, so each load fully
                // supersedes the previous one.
                channel.items = screenshots;
                Log.i("VideoCategoryPageV2", "screenshot size: " + channel.items.size());
                Log.i("VideoCategoryPageV2", "screenshots: " + channel.items);

                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * There is one holder per thumbnail slot. screenShot remembers what the slot currently shows,
     * so getView can skip rebinding it.
     */
    private static class ScreenShotItemViewHolder {
        TextView titleView;
        TextView userNameView;
        TextView timeView;

        ImageView picView;
        ImageView userIconView;
        View itemView;
        ScreenShotShowData screenShot;
    }

    /**
     * A new channel starts with an empty list, so its row renders no thumbnails until its loader
     * fills it.
     */
    private class ScreenShotChannel {
        String title;
        ArrayList<ScreenShotShowData> items;

        public ScreenShotChannel(String title) {
            this.title = title;
            items = new ArrayList<ScreenShotShowData>();
        }
    }

    private class ScreenShotChannelAdapter extends BaseAdapter {
        private List<ScreenShotChannel> channels;

        public ScreenShotChannelAdapter() {
            channels = new ArrayList<ScreenShotChannel>();
        }
        public void setChannelTitles(String[] channelTitles) {
            imageOptions = new DisplayImageOptions.Builder()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .showImageOnLoading(R.drawable.video_cover_loading)
                    .showImageForEmptyUri(R.drawable.video_cover_loading)
                    .showImageOnFail(R.drawable.video_cover_loading)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            channels.clear();
            for (String title : channelTitles) {
                ScreenShotChannel channel = new ScreenShotChannel(title);
                channels.add(channel);
            }
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public Object getItem(int index) {
            return channels.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each row has six slots, arranged as three FrameLayouts with two slots each.
            final int itemNumber = 6;

            ScreenShotItemViewHolder[] holders;

            Log.i("VideoCategoryPageV2", "itemNumber: " + itemNumber);
            // A new row view is built once and its holder array is stored as the tag; recycled
            // rows reuse both.
            if (convertView == null) {
                convertView = View.inflate(activity, R.layout.video_home_page_channel_item, null);
                holders = new ScreenShotItemViewHolder[itemNumber];
                LinearLayout contentLayout = (LinearLayout) convertView.findViewById(R.id.milist_view);
                Log.i("VideoCategoryPageV2", "create contentLayout");

                for (int i = 0; i < (itemNumber / 2); i++) {
                    FrameLayout layout = new FrameLayout(getContext());
                    for (int j = 0; j < 2; j++) {
                        // Slots are numbered row by row: j is 0 on the left and 1 on the right, so
                        // 2*i+j runs from 0 to 5 as i runs from 0 to 2.
                        int index = 2 * i + j;
                        int itemWidth = getContext().getResources().getDimensionPixelSize(R.dimen.common_margin_465);
                        int lpDimens = itemWidth;
                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(lpDimens, ViewGroup.LayoutParams.WRAP_CONTENT);
                        flp.gravity = j == 0 ? Gravity.LEFT : Gravity.RIGHT;
                        View v = View.inflate(getContext(), R.layout.video_home_page_screenshotshow_item, null);
                        holders[index] = new ScreenShotItemViewHolder();
                        holders[index].itemView = v;
                        holders[index].titleView = (TextView) v.findViewById(R.id.ss_title);
                        holders[index].userNameView = (TextView) v.findViewById(R.id.ss_username);
                        holders[index].timeView = (TextView) v.findViewById(R.id.ss_time);
                        holders[index].picView = (ImageView) v.findViewById(R.id.ss_pic);
                        holders[index].userIconView = (ImageView) v.findViewById(R.id.ss_usericon);
                        layout.addView(v, flp);
                    }
                    contentLayout.addView(layout);
                }

                convertView.setTag(holders);
            } else {
                holders = (ScreenShotItemViewHolder[]) convertView.getTag();
            }

            ScreenShotChannel channel = channels.get(position);
            String title = channel.title;
            // Only the first min(6, item count) slots are bound. With ten items six are shown;
            // with two items, slots 2 to 5 are not touched.
            int shortestSize = Math.min(holders.length, channel.items.size());

            for (int i = 0; i < shortestSize; i++) {
                // itemClickListener decodes the cookie built below. For the hot row at position 1
                // and slot 3, the cookie is 1<<8|3 = 259.
                ScreenShotShowData screenshotData = channel.items.get(i);
                // channel position in the high bits, item index in the low 8 bits
                Integer cookie = position << 8 | i;
                // If the slot already shows an item with the same id, its tags, text and image are
                // left alone, which avoids reloading the image.
                if (holders[i].screenShot != null &&
                        holders[i].screenShot.id.equals(screenshotData.id)) {
                    Log.i("VideoCategoryPageV2", "same screenshot: " + cookie);
                } else {
                    holders[i].screenShot = screenshotData;

                    holders[i].picView.setTag(cookie);
                    holders[i].titleView.setTag(cookie);
                    if (itemClickListener != null) {
                        holders[i].picView.setOnClickListener(itemClickListener);
                        holders[i].titleView.setOnClickListener(itemClickListener);
                    }
                    holders[i].titleView.setText(SpanHelper.buildSpannable(screenshotData.getSubject(),null));
                    // LinkMovementMethod lets any clickable spans in the built title respond to
                    // taps.
                    holders[i].titleView.setMovementMethod(LinkMovementMethod.getInstance());

                    // Uses the shared imageOptions, so the loading drawable shows until the image
                    // arrives or fails.
                    ImageLoader.getInstance().displayImage(screenshotData.getUrl(), holders[i].picView, imageOptions);
                }
            }

            TextView titleTV = (TextView) convertView.findViewById(R.id.title_textview);
            TextView button = (TextView) convertView.findViewById(R.id.button);

            titleTV.setText(title);
            button.setText(getResources().getString(R.string.video_screenshot_button));
            button.setVisibility(View.VISIBLE);

            // Tapping row 0 or its button opens the latest list; tapping any other position opens
            // the hot list.
            if (position == 0) {
                convertView.setOnClickListener(latestClickListener);
                button.setOnClickListener(latestClickListener);
            } else {
                convertView.setOnClickListener(hotClickListener);
                button.setOnClickListener(hotClickListener);
            }

            return convertView;
        }
    }

    TouchInterceptor touchInterceptor = new TouchInterceptor() {
        @Override
        public boolean shouldIntercept(int action, MotionEvent ev) {
            // Despite its name, down is true for both ACTION_DOWN and ACTION_UP; whether to
            // intercept is then left to shouldInterceptTouch.
            boolean down = action == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == action;
            return down && shouldInterceptTouch(ev.getX(), ev.getY());
        }

        @Override
        public void onTouchStart(MotionEvent event) {

        }
    };

    private OnClickListener latestClickListener = new OnClickListener()  {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, ScreenShotShowActivity.class);
            intent.putExtra("isSortByHot", false);
            // Channel 0 is the latest row. The item list is attached only when it has items, so an
            // empty row opens the activity without dataList.
            ScreenShotChannel channel = (ScreenShotChannel) channelAdapter.getItem(0);
            if (channel.items.size() > 0) {
                intent.putExtra("dataList", channel.items);
            }
            activity.startActivity(intent);
            AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", "最新");
        }
    };

    private OnClickListener hotClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, ScreenShotShowActivity.class);
            intent.putExtra("isSortByHot", true);
            // Works like latestClickListener, but reads channel 1 and asks for hot order.
            ScreenShotChannel channel = (ScreenShotChannel) channelAdapter.getItem(1);
            if (channel.items.size() > 0) {
                intent.putExtra("dataList", channel.items);
            }
            activity.startActivity(intent);
            AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", "最热");
        }
    };

    private OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("VideoCategoryPageV2", "screenshot clicked: " + v);
            Intent intent = new Intent(activity, ScreenShotShowActivity.class);
            // Decodes the tag set in getView: 259 gives index 259>>8 = 1 and subIndex 259&0xFF =
            // 3.
            Integer cookie = (Integer)v.getTag();
            int index = cookie >> 8;
            int subIndex = cookie & 0xFF;
            Log.i("VideoCategoryPageV2", "clicked position: " + index + ", index: " + subIndex);
            ScreenShotChannel channel = (ScreenShotChannel) channelAdapter.getItem(index);
            if (channel != null && channel.items.size() > 0) {
                intent.putExtra("dataList", channel.items);
                // The statistics event is reported only when subIndex falls inside the current
                // list.
                if (subIndex < channel.items.size()) {
                    ScreenShotShowData screenshotData = channel.items.get(subIndex);
                    AssistantStatistics.getInstance(activity).reportClickExtra("EnterScreenShotShow", String.valueOf(screenshotData.getSubject()));
                }
            }
            // index is sent even when dataList was not attached because the channel is empty.
            intent.putExtra("index", subIndex);
            // Channel 0 maps to latest order and any other channel to hot order.
            if (index == 0) {
                intent.putExtra("isSortByHot", false);
            } else {
                intent.putExtra("isSortByHot", true);
            }

            activity.startActivity(intent);
        }
    };
}
