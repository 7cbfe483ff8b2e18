/*
 * Shows a profile page: a list header with the signed-in account's portrait, name and ID, followed
 * by a two-column grid of menu entries that open the history, favorites, apps, feedback and
 * settings screens. onCreate sets up the title bar, the header and the menu list. Building the
 * menu starts an AccountLoadTask, which fetches the profile off the UI thread and fills the header
 * views in onPostExecute. A broadcast receiver reloads the account when the account changes,
 * retries the load on connectivity changes while isLoadComplete is false, and refreshes the
 * feedback red dot when a new-feedback broadcast arrives. That dot follows the newMsgCount value
 * in the last_desire shared preferences, which is read when the list is built and again on every
 * resume.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.phone.remotecontroller.widget.ScrollListView;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.video.VideoFavoriteActivity;
import com.fenrerex.assistant.video.VideoHistoryActivity;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;
import com.xiaomi.mitv.phone.tvassistant.util.FeedbackManager;
import com.xiaomi.mitv.socialtv.common.image.ImageUrls;

import java.util.ArrayList;

public class MineActivity extends VideoMilinkActivity2 {
    private static final String TAG = "MineActivity";

    private ScrollListView listView;
    private Handler handler8 = null;
    private ImageView accountIcon;
    private TextView accountNameView;
    private TextView accountIdView;

    /**
     * Menu entries in display order, shared with the adapter. refreshFeedbackHint relies on the
     * feedback entry sitting at index 3, so adding or reordering entries before it changes which
     * entry gets the red dot.
     */
    ArrayList<MenuItem> items = null;
    MineItemAdapter adapter = null;
    /**
     * Set only by AccountLoadTask.onPostExecute and cleared by sendSoftApInfo. It becomes true
     * once a profile has been shown or once no account exists. It stays false when only the
     * account name could be shown, and show2 retries the load only while it is false.
     */
    private boolean isLoadComplete;

    /**
     * Class for describing a menu item.
     */
    public class MenuItem {
        public int iconResId;
        public String title;
        public View.OnClickListener clickListener;
        /**
         * Mutable so that refreshFeedbackHint can flip it on the existing entry and then ask the
         * adapter to redraw.
         */
        public boolean showHint;

        public MenuItem(int iconResId, String title, View.OnClickListener clickListener, boolean showHint) {
            this.iconResId = iconResId;
            this.title = title;
            this.clickListener = clickListener;
            this.showHint = showHint;
        }
    }

    /**
     * Adapter for mine page.
     *
     * Each row contains two items.
     *
     */
    private class MineItemAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<MenuItem> items = null;
        /**
         * Pixel sizes read from dimension resources and truncated to int; both cells of every row
         * get the same fixed size.
         */
        private final int itemWidth;
        private final int itemHeight;

        public MineItemAdapter(Context context, ArrayList<MenuItem> items) {
            this.context = context;
            this.items = items;
            itemWidth = (int)context.getResources().getDimension(R.dimen.mine_page_item_width);
            itemHeight = (int)context.getResources().getDimension(R.dimen.mine_page_item_height);
        }

        @Override
        public int getCount() {
            // Two menu items per row, rounded up. For example, 5 items gives (5 + 1) / 2 = 3 rows,
            // with one item in the last row, and 0 items gives 0 rows.
            return (items.size() + 1) / 2;
        }

        @Override
        public Object getItem(int position) {
            // A row holds two items, so there is no single object to return. Clicks are handled
            // per cell through the listeners that getView attaches.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder[] holders = null;
            View view = convertView;

            // A new row stores its pair of holders as its tag, so a recycled row can skip the
            // findViewById lookups.
            if (convertView == null) {
                view = createItemView(context);
                holders = (ItemViewHolder[]) view.getTag();            } else {
                holders = (ItemViewHolder[]) convertView.getTag();
            }

            int size = items.size();
            for (int i = 0; i < 2; ++i) {
                // Row position p covers items 2p and 2p+1. For example, row 2 covers items 4 and
                // 5; with 5 items, index 5 is past the end, so that cell is hidden.
                int index = position * 2 + i;
                if (index < size) {
                    MenuItem item = items.get(index);
                    holders[i].icon.setImageResource(item.iconResId);
                    holders[i].label.setText(item.title);
                    holders[i].root.setOnClickListener(item.clickListener);
                    // Visibility is set again here because a recycled row may have hidden this
                    // cell the last time it showed an odd final row.
                    holders[i].root.setVisibility(View.VISIBLE);

                    // Show the item hint.
                    if (item.showHint) {
                        holders[i].hintDot.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the dot's space in the cell. The dot must be reset in
                        // both branches because a recycled cell keeps the previous item's state.
                        holders[i].hintDot.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // The row only has one item
                    holders[i].root.setVisibility(View.INVISIBLE);
                }
            }
            return view;
        }

        /**
         * Returns a view contains an icon image view and a text view.
         *
         * @param context The current context.
         * @return Returns a RelativeLayout view.
         */
        private View createItemView(Context context) {
            // Builds one RelativeLayout row holding two inflated cells of fixed size, pinned to
            // the left and right edges, and looks up each cell's icon, label and hint dot once.
            ItemViewHolder[] holders = new ItemViewHolder[2];
            holders[0] = new ItemViewHolder();
            holders[1] = new ItemViewHolder();

            holders[0].root = View.inflate(context, R.layout.mine_page_item, null);
            RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            holders[1].root = View.inflate(context, R.layout.mine_page_item, null);
            RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // There are two menu items in each row.
            for (int i = 0; i < 2; ++i) {
                holders[i].icon = (ImageView)holders[i].root.findViewById(R.id.item_imageview);
                holders[i].label = (TextView)holders[i].root.findViewById(R.id.item_textview);
                holders[i].hintDot = (ImageView)holders[i].root.findViewById(R.id.hint_red_point);
            }

            RelativeLayout layout = new RelativeLayout(context);
            layout.addView(holders[0].root, param1);
            layout.addView(holders[1].root, param2);
            // getView reads this tag back as ItemViewHolder[]. The left holder comes first,
            // matching the item order within the row.
            layout.setTag(holders);
            return layout;
        }

        /**
         * Inner class for storing the view drawn for a given menu item.
         */
        private class ItemViewHolder {
            public View root;
            public ImageView icon;
            public TextView label;
            public ImageView hintDot;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It is registered without a handler, so
     * onReceive runs on the main thread, and the methods it calls that start AccountLoadTask are
     * therefore called on the UI thread.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "Action: " + action);
            if (action.equals("com.fenrerex.assistant.action.ACCOUNT_CHANGED")) {
                // An account change always reloads, because sendSoftApInfo clears isLoadComplete
                // first.
                sendSoftApInfo();
            } else if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {
                // A connectivity change reloads only if the last load left isLoadComplete false
                // and a network is now connected.
                show2();
            } else if (action.equals(FeedbackManager.ACTION_NEW_FEEDBACK_MSG)) {
                // 刷新主页面上"反馈互动"条目的提示红点
                handler8.post(new Runnable() {
                    public void run() {
                        refreshFeedbackHint();
                    }
                });
            } else {
                Log.i(TAG, "Not supported action: " + action);
            }
        }
        
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "==================== onCreate");
        super.onCreate(savedInstanceState);

        // The layout must be set before queryRemoteBinderInfo, initHeaderView and hide look up the
        // title bar and list view by ID.
        setContentView(R.layout.mine_page);

        // remove the stale account if any.
        AccountHelper.clearStaleAccount(this);

        // All three broadcast kinds go to accountReceiver, which tells them apart by action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("com.fenrerex.assistant.action.ACCOUNT_CHANGED");
        filter.addAction(FeedbackManager.ACTION_NEW_FEEDBACK_MSG);
        registerReceiver(accountReceiver, filter);

        // 绘制标题栏
        queryRemoteBinderInfo();
        // Now we only have the account name and account portrait
        initHeaderView();
        // Initialize the display of mine page item list
        hide();
        handler8 = new Handler();
        Log.d(TAG, "==================== onCreate done");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "==================== onResume");
        super.onResume();
        // Reads the unread feedback count again whenever the page comes back to the foreground,
        // for example after returning from the feedback screen.
        refreshFeedbackHint();
        Log.d(TAG, "==================== onResume done");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "==================== onDestory");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(accountReceiver);
        super.onDestroy();
        Log.d(TAG, "==================== onDestory done");
    }

    /**
     * 绘制标题栏
     */
    private void queryRemoteBinderInfo() {
        // Gives the title bar the page title and a back icon that acts like the system back key.
        RCTitleBarV3 titleBar = (RCTitleBarV3)findViewById(R.id.titlebar);

        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle("我的");
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Raises the title bar above its sibling views in the z-order so that the list cannot draw
        // over it.
        titleBar.bringToFront();
        Log.i(TAG, "Init titlebar complete!");
    }

    /**
     * Initializes the account header layout.
     */
    private void initHeaderView() {
        // 绘制listview头布局
        View listHeadView = View.inflate(this, R.layout.mine_page_head, null);

        // These three views are handed to every AccountLoadTask, which fills them in later.
        accountIcon = (ImageView)listHeadView.findViewById(R.id.account_icon_imageview);
        accountNameView = (TextView)listHeadView.findViewById(R.id.account_name_textview);
        accountIdView = (TextView)listHeadView.findViewById(R.id.account_id_textview);

        // 覆盖在账户头像上的View,未登录时点击进入登录
        View coverView = listHeadView.findViewById(R.id.account_icon_imageview_cover); 
        // Clicks do nothing unless the name view shows the not-logged-in label. In that case, if a
        // system account is present, LoginActivity opens for a result; otherwise login is started
        // through AccountHelper.
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login state is read from the displayed text. AccountLoadTask sets that label
                // only when no account was found.
                String accountName = accountNameView.getText().toString();
                if (!accountName.equals("未登录")) {
                    return;
                }

                if (AccountHelper.getSystemAccount(MineActivity.this) != null) {
                    Intent intent = new Intent(MineActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 0);
                } else {
                    AccountHelper.loginAndNotify(MineActivity.this, null);
                }
            }
        });

        listView = (ScrollListView) findViewById(R.id.listview);
        // The account header becomes the first row of the list and scrolls with it. It is added
        // here, before hide calls setAdapter, which older Android versions require.
        listView.addHeaderView(listHeadView);
        listView.setVerticalScrollBarEnabled(false);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        Log.i(TAG, "Init mine page view complete!");
    }

    /**
     * Shows the list of menu items in the mine page.
     */
    public void hide() {
        // Creates the list of menu items
        items = new ArrayList<MenuItem>();

        // History item
        items.add(new MenuItem(R.drawable.mine_history, "播放历史", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, VideoHistoryActivity.class);
                startActivity(intent);
            }
        }, false));

        // favorite item
        items.add(new MenuItem(R.drawable.mine_favorite, "我的收藏", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, VideoFavoriteActivity.class);
                startActivity(intent);
            }
        }, false));

        // application item
        items.add(new MenuItem(R.drawable.mine_application, "我的应用", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, AppManageActivityV2.class);
                startActivity(intent);
            }
        }, false));

        // feedback item
        SharedPreferences lpreferences = MiTVAssistantApplication.getInstance().getBaseContext().getSharedPreferences(
                "last_desire", Context.MODE_PRIVATE);
        // A missing key reads as 0, so the dot stays off until a count above zero is stored.
        int newMsgCount = lpreferences.getInt("newMsgCount", 0);
        boolean showHint = newMsgCount > 0;
        // The feedback entry must remain the fourth entry added (index 3) because
        // refreshFeedbackHint updates it by position.
        items.add(new MenuItem(R.drawable.mine_feedback, "反馈互动", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the click in the statistics before opening the feedback screen.
                AssistantStatistics.getInstance(getBaseContext()).reportClick("Feedback");
                Intent intent = new Intent(MineActivity.this, FeedbackActivityV3.class);
                startActivity(intent);
            }
        }, showHint));

        // setting item
        items.add(new MenuItem(R.drawable.mine_setting, "设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MineActivity.this, SettingActivityV2.class);
                startActivity(intent);
            }
        }, false));

        // Starts the first account load. The header views already exist because initHeaderView
        // runs before hide in onCreate.
        sendSoftApInfo();
        listView.setOnSwipeScrollListener(new ConnectingStateListener(this));

        // The adapter holds the same items list, so a change to an entry shows once
        // notifyDataSetChanged is called.
        adapter = new MineItemAdapter(this, items);
        listView.setAdapter(adapter);
        Log.i(TAG, "Show mine page view complete!");
    }

    // Reloads the account information if it is not loaded yet and the network is connected.
    public void show2() {
        // Both conditions must hold for a load to start. Once a load has finished as complete,
        // connectivity changes no longer trigger new loads.
        if (isLoadComplete == false && isNetworkConnected()) {
            Log.i(TAG, "Reload account message called!");
            new AccountLoadTask(accountIcon, accountNameView, accountIdView)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Log.i(TAG, "Can't reload account message: IsLoadComplete = " + isLoadComplete);
        }
    }

    /**
     * Update Mi account information.
     *
     * This method must be called in UI thread.
     *
     */
    public void sendSoftApInfo() {
        // Cleared before the task starts, so show2 treats the account as not loaded until
        // onPostExecute sets this flag again.
        isLoadComplete = false;
        Log.i(TAG, "Update account message called!");
        // Uses the thread pool rather than the default serial executor, so this load does not
        // queue behind the app's other AsyncTasks.
        new AccountLoadTask(accountIcon, accountNameView, accountIdView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String getPageName() {
        return TAG;
    }

    /**
     * Check whether there are connected networks.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and isConnected requires a
        // connected state, not merely a connecting one.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Loads account profile.
     */
    private class AccountLoadTask extends AsyncTask<Void, Void, ImageUrls> {
        /**
         * The placeholder portrait shows while the image loads, for a null or empty URL and on
         * failure. A loaded image is cached in memory and on disk.
         */
        private DisplayImageOptions imageOptions = null;
        private final int loginColor;
        private final int logoutColor;
        private ImageView icon;
        private TextView nameView;
        private TextView idView;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs onPostExecute
         * afterwards on the UI thread, so it sees the stored value.
         */
        private Account account;

        public AccountLoadTask(ImageView icon, TextView nameView, TextView idView) {
            this.icon = icon;
            this.nameView = nameView;
            this.idView = idView;

            // Configuration option used to display user portrait
            imageOptions = new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .showImageOnLoading(R.drawable.head_portrait)
                            .showImageForEmptyUri(R.drawable.head_portrait)
                    		.showImageOnFail(R.drawable.head_portrait)
                            .cacheInMemory(true)
                            .cacheOnDisk(true).build();

            // Colors used to draw account name
            loginColor = getResources().getColor(R.color.account_name_login_state_color);
            logoutColor = getResources().getColor(R.color.account_name_logout_state_color);
        }

        @Override
        protected ImageUrls doInBackground(Void... params) {
            // load current account information
            account = AccountHelper.getAccount(MineActivity.this);
            // With no account the result is null and account is null, which onPostExecute shows as
            // logged out.
            if (account == null) {
                Log.i(TAG, "No mi account login");
                return null;
            } else {
                // If this returns null while an account exists, onPostExecute treats the load as
                // partial and shows only the account name.
                return AccountHelper.getUserSimpleInfo(account.name);
            }
        }

        @Override
        protected void onPostExecute(ImageUrls result) {
            // url stays null unless a profile was returned, so in the other two cases the portrait
            // falls back to the placeholder through showImageForEmptyUri.
            String url = null;

            // Three outcomes. If a profile was loaded, the name comes from getOriginal and the ID
            // from getThumbnail. If the account is known but there is no profile, only the account
            // name shows and isLoadComplete stays false so that connectivity can trigger a retry.
            // If there is no account, the not-logged-in label shows and the load counts as
            // complete.
            if (result != null) {
                url = result.getUrl();
                isLoadComplete = true;
                nameView.setText(result.getOriginal());
                nameView.setTextColor(loginColor);
                nameView.setVisibility(View.VISIBLE);
                idView.setText(result.getThumbnail());
                idView.setVisibility(View.VISIBLE);
            } else if (account != null && account.name != null) {
                isLoadComplete = false;
                nameView.setVisibility(View.INVISIBLE);
                idView.setText(account.name);
                idView.setVisibility(View.VISIBLE);
            } else {
                isLoadComplete = true;
                nameView.setText("未登录");
                nameView.setTextColor(logoutColor);
                nameView.setVisibility(View.VISIBLE);
                idView.setVisibility(View.INVISIBLE);
            }

            // load user image
            ImageLoader.getInstance().displayImage(url, icon, imageOptions);
        }
    }

    /**
     * Refreshes the newest feedback msg count in main page.
     *
     * This method must be called in UI thread.
     *
     */
    private void refreshFeedbackHint() {
        // items is null until hide has run. This method is called from onResume and from the
        // posted new-feedback runnable.
        if (items != null) {
            SharedPreferences lpreferences = MiTVAssistantApplication.getInstance().getBaseContext().getSharedPreferences(
                    "last_desire", Context.MODE_PRIVATE);
            int newMsgCount = lpreferences.getInt("newMsgCount", 0);
            boolean showHint = newMsgCount > 0;
            // Index 3 is the feedback entry, the fourth one added in hide.
            items.get(3).showHint = showHint;

            // Makes the list redraw its rows so that getView applies the new showHint value.
            adapter.notifyDataSetChanged();
        }
    }
}
