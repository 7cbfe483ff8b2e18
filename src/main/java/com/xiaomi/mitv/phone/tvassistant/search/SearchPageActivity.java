/*
 * Runs the search screen. A typed keyword first gets background suggestions; a submitted keyword
 * starts a paged video search, the inherited app search and up to two paged store searches
 * (dangbei and shafa). Each request carries the shared static latestTaskId or the current keyword,
 * and any answer whose id or keyword is no longer the latest is dropped. startSearch resets the
 * done flags and totals of every search, and showResultsIfAllDone reads them together to pick
 * among the loading, no-network, no-content and result views. History keys are read from a private
 * file on create and written back on pause, and the TV's installed packages decide which video
 * sources are searched.
 */
package com.xiaomi.mitv.phone.tvassistant.search;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evlerio.phone.remotecontroller.widget.ListViewEx;
import com.fenrerex.assistant.video.adapter.SuggestAdapter;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.data.ActorDataLoader;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.xiaomi.assistant.app.search.AppSearchApi;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.assistant.app.manager.InstallListener;
import com.xiaomi.assistant.app.brief.DbAppSearchResult;
import com.xiaomi.assistant.app.brief.SfSearchResult;
import com.xiaomi.mitv.assistantcommon.AppSettings;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.http.Callback2;
import com.xiaomi.mitv.http.HttpResponse2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.phone.tvassistant.AppBaseActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.SearchAppActivity;
import com.xiaomi.mitv.phone.tvassistant.service.AssistantDelegate;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.SearchResultLayout;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.AppIcons;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class SearchPageActivity extends SearchAppActivity {

    private static final String TAG = "SearchPageActivity";
    /**
     * Videos requested per page; page n covers items 30*(n-1) to 30*n-1, which is how loadNextPage
     * and onPageLoaded judge whether more remain.
     */
    private static final int PAGE_SIZE = 30;
    /**
     * Page size used by both store searches, not only the dangbei one; page 3 of either ends at
     * item 30.
     */
    private static final int DANGBEI_PAGE_SIZE = 10;
    /**
     * Private app file holding the history keys as a single JSON array of strings.
     */
    private static final String HISTORY_KEY_FILE_NAME = "history_key_file";
    /**
     * Used by addToHistory after a key is inserted at the front, and as the initial capacity when
     * loading.
     */
    private static final int MAX_HISTORY_KEY_COUNT = 5;
    // id of the newest task; results of older tasks are dropped
    private static volatile int latestTaskId = 0;

    /**
     * Task of the current video search; retry and loadNextPage replace it with a follow-up task,
     * and the retry button and load-more listener call through it.
     */
    private VideoSearchTask videoSearchTask;

    /**
     * Recent keywords, newest first; changed in memory by addToHistory and the clear button, and
     * saved to the file only in onPause.
     */
    private ArrayList<String> historyKeys;
    /**
     * Hot-search videos and their count, filled by applyHotSearch; hotDataReady turns true there
     * and is reset to false each time a new hot-search load starts.
     */
    private ArrayList<VideoInfo> videoList;
    private volatile int videoCount;
    private volatile boolean hotDataReady = false;
    private volatile boolean hotDataPending = false;

    /**
     * Done flags and totals of the video and app searches; startSearch resets them and the result
     * callbacks set them, and both show*IfDone methods read them together.
     */
    private volatile boolean videoSearchDone = false;
    private volatile boolean appSearchDone = false;
    private ArrayList<VideoInfo> videoResults;
    private volatile int videoTotal;
    private volatile int appTotal;
    /**
     * Done flags and totals of the two store searches, reset in startSearch and set by the store
     * callbacks.
     */
    private volatile boolean dangbeiSearchDone = false;
    private volatile int dangbeiTotal;
    private volatile boolean shafaSearchDone = false;
    private volatile int shafaTotal;
    /**
     * Whether the store searches run; read from AppSettings in onCreate, and both are forced off
     * when a first video page reports canSearch false.
     */
    private volatile boolean canSearchDangbei = true;
    private volatile boolean canSearchShafa = true;
    private EditText searchEditText;
    /**
     * Turns true on the first text change; after that the box keeps the typing colour and a touch
     * no longer wipes it.
     */
    private volatile boolean inputStyled = false;
    /**
     * Set by setKeywordText just before it writes the box, so afterTextChanged runs a full search
     * instead of a suggestion query; cleared after each change.
     */
    private volatile boolean keywordSetInternally = false;
    private RCTitleBarV3 titleBar;
    /**
     * True while the user has opened a single result section; the back key and the title-bar back
     * image then return to the combined results instead of leaving.
     */
    private boolean userSpecifySearch = false;

    private SearchResultLayout resultView;
    private ListView resultListView;
    private View historyFooterView;
    private Button appStoreButton;

    private View loadingView;
    private View noNetworkView;
    private View noContentView;
    /**
     * OTT type of the connected device as last read; the tasks refresh it and pass it to the
     * loaders, and a change seen by connectionListener triggers a new search or hot-search load.
     */
    private int connectedDeviceState = 0;
    /**
     * Keyword of the latest submitted search; store callbacks compare against it to drop stale
     * answers, and it stays null until the first search.
     */
    private String currentKeyword = null;
    /**
     * Launch extras: a keyword to search at once, and a comma-separated source list used instead
     * of the one gathered from the TV.
     */
    public final static String EXTRA_STR = "searchStr";
    public final static String EXTRA_3RD = "3rdVideo";
    /**
     * Copied from the first video page of each search and passed on to
     * resultView.showSearchResult.
     */
    private boolean serverFlag=false;
    /**
     * True between onResume and onPause; the TV package list is requested only while it is set.
     */
    private boolean pageVisible = false;

    /** Whether the page is in front (resumed): only then is the TV's app list asked for. */
    private boolean isPageVisible() {
        return pageVisible;
    }

    /**
     * Hint and fallback keyword from the hot-search data; when the box is empty, the search button
     * searches defaultSearchKey.
     */
    private String searchHint = "";
    private String defaultSearchKey = "";
    /**
     * Target and script for the third-party store page, taken from the first video page and handed
     * to OtherAppStoreActivity.
     */
    private String mOtherStoreUrl;
    private String mOtherStoreScript;
    /**
     * Comma-separated video sources the TV can play, built in udtResultCallback or taken from the
     * launch intent; each VideoSearchTask copies it when constructed.
     */
    private String supportedSources = "";
    /**
     * Extra history entries from the hot-search data, listed beside historyKeys but never saved or
     * cleared by this page.
     */
    private ArrayList<String> extraHistory = null;

    /**
     * When an install finishes or fails, the TV's package list is requested again so the playable
     * sources stay current; nothing happens while the page is not in front.
     */
    private InstallListener appChangeListener = new InstallListener() {
        @Override
        public void onInstallProgress(String packageName, int progress, int status, int requestId) {

        }

        @Override
        public void onInstallFinished(String packageName) {
            if (isPageVisible()) {
                setDeviceListListener(udtResultCallback);
            }
        }

        @Override
        public void onInstallFailed(String packageName, int errorCode) {
            if (isPageVisible()) {
                setDeviceListListener(udtResultCallback);
            }
        }
    };

    /**
     * Runs when the connected device changes. If its OTT type differs from the stored one, the
     * current keyword is searched again under a new task id, or the hot searches are reloaded when
     * nothing has been searched yet.
     */
    private MilinkActivity.MessageCallback connectionListener = new MilinkActivity.MessageCallback(){
        @Override
        public void onMessage(String address) {
            Log.i("Nan", "onAirkanConnectedDeviceChanged !!!!");
            int newState = VideoUIUtils.getOttType(SearchPageActivity.this);
            if (newState != connectedDeviceState) {
                connectedDeviceState = newState;
                if (currentKeyword != null) {
                    startSearch(++latestTaskId, currentKeyword);
                } else
                    loadHotSearchData();
            }
        }
    };

    /**
     * Reports the click, then opens OtherAppStoreActivity with the typed keyword and the store
     * target and script from the latest first video page.
     */
    private View.OnClickListener appStoreClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            AssistantStatistics.getInstance(getBaseContext()).
                    reportClickExtra("Search3rdAppStore", searchEditText.getText().toString());
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getBaseContext(), OtherAppStoreActivity.class));
            intent.putExtra("name", searchEditText.getText().toString());
            intent.putExtra("url", mOtherStoreUrl);
            intent.putExtra("script", mOtherStoreScript);
            startActivity(intent);
        }
    };

    /**
     * Shows the title bar so the user can leave the internet-app section again through its back
     * image or the back key.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            titleBar.setVisibility(View.VISIBLE);
            resultView.showInternetApps();
        }
    };

    /**
     * load next page when video/app item is scrolled to the end
     */
    private ListViewEx.OnLoadMoreListener loadMoreListener = new ListViewEx.OnLoadMoreListener() {
        @Override
        public boolean onLoadMore(ListView listView) {
            Log.d(TAG, "onLoadMore");
            // The return value tells ListViewEx whether a load started. The store branch keeps
            // true and pre-increments each page counter; a failed store callback steps its counter
            // back.
            boolean loadMore = true;
            // mode 1 pages the video list, mode 3 the app store results
            if (resultView.viewMode == 1) {
                loadMore = videoSearchTask.loadNextPage();
            } else if (resultView.viewMode == 3) {
                if (canSearchDangbei && resultView.hasMoreSearchApps()) {
                    loadDangbeiData(currentKeyword, ++dangbeiPage);
                }
                if (canSearchShafa && resultView.hasMoreStoreApps()) {
                    loadShafaData(currentKeyword, ++shafaPage);
                }
            } else {
                loadMore = false;
            }
            return loadMore;
        }
    };

    /**
     * Opens the full video list and shows the title bar; userSpecifySearch makes back return to
     * the combined results.
     */
    private View.OnClickListener showHistoryListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            userSpecifySearch = true;
            titleBar.setVisibility(View.VISIBLE);
            resultView.showVideoList();
        }
    };

    /**
     * Switches resultView to apps only and shows the title bar; back later restores the combined
     * results.
     */
    private View.OnClickListener clearInputListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            resultView.showAppsOnly();
            userSpecifySearch = true;
            titleBar.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Turns the TV's installed packages into source names. Each package is matched against the
     * first column of AppIcons.packageAliases and the second column is collected; the tvos alias
     * is skipped when the device can't play PLAY_TAIJIE. Example: packages A and B, where only A
     * is in the table with alias x, give supportedList [x]. The sources are stored only when the
     * device supports PLAY_3RDVIDEO; otherwise supportedSources keeps its old value.
     */
    private AppBaseActivity.PackageInfosCallback udtResultCallback = new AppBaseActivity.PackageInfosCallback() {
        @Override
        public void onResult(int error, UDTPackageInfos infos) {
            Log.i(TAG, "onResult code:" + error);
            // An error, a null group or an empty group returns early and leaves the sources as
            // they were.
            if (error != AppBaseActivity.RESULT_OK || infos.getGroup() == null || infos.getGroup().size() == 0)
                return;
            ArrayList<String> supportedList = new ArrayList<String>(5);
            for (UDTPackageInfo reply : infos.getGroup()) {
                Log.i("Nan", "pkg " + reply.getPackageName());
                for (String[] tuple : AppIcons.packageAliases) {
                    if (tuple[1].equalsIgnoreCase("tvos") && !VideoUtils.isPlayModeSupported(getSelectedDevice(), VideoUtils.PlayType.PLAY_TAIJIE))
                        continue;
                    if (tuple[0].equalsIgnoreCase(reply.getPackageName())) {
                        Log.i("Nan", " add pkg " + tuple[1]);
                        supportedList.add(tuple[1]);
                    }
                }
                // Reported for every package, matched or not.
                AssistantStatistics.getInstance(getBaseContext()).reportStatus("Has3rdVideoAPP", reply.getPackageName());
            }
            if (!VideoUtils.isPlayModeSupported(getSelectedDevice(), VideoUtils.PlayType.PLAY_3RDVIDEO)) {
                Log.i("Nan", "Device don't support 3rdVideo");
                AssistantStatistics.getInstance(getBaseContext()).reportStatus("Support3rdVideo", "No");
            } else {
                AssistantStatistics.getInstance(getBaseContext()).reportStatus("Support3rdVideo", "Yes");
                supportedSources = TextUtils.join(",", supportedList);
                Log.i("Nan", "Src " + supportedSources);
                AssistantDelegate.getInstance(getBaseContext()).getPlayingState().packageList = supportedList;
                // Saved to prefs so loadHotSearchData can send the same sources on a later launch
                // before the TV answers.
                JsonStorage.getPrefs(getBaseContext()).edit().putString("support_3rd_video", supportedSources).commit();
                updateSearchHint();
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        Log.d(TAG, "==================== onCreate");
        super.onCreate(bundle);
        setContentView(R.layout.search_page);

        initTitleBar();
        initSearchBox();
        initLoadingView();
        initNoNetworkView();
        initNoContentView();
        initHistoryList();
        initResultView();
        // Loaded before any search can run, so addToHistory always has a list to edit.
        historyKeys = loadHistoryKeys();
        connectedDeviceState = VideoUIUtils.getOttType(this);
        setMessageCallback(connectionListener);
        // Started before any launch-keyword search; that search then takes a newer task id, so the
        // hot-search result no longer switches the screen to history.
        loadHotSearchData();
        Log.d(TAG, "==================== onCreate done");
        Intent intent = getIntent();
        String extraStr = intent.getStringExtra(EXTRA_STR);
        if (extraStr != null) {
            // supportedSources has to be set before startSearch, because VideoSearchTask copies it
            // in its constructor.
            supportedSources = intent.getStringExtra(EXTRA_3RD) != null?intent.getStringExtra(EXTRA_3RD):"";
            searchEditText.setText(extraStr);
            startSearch(++latestTaskId, extraStr);
        }
        AppOperationManager.getInstance().requestLocalAppUpdate();
        // From here on, the settings decide whether later searches also query the two stores.
        canSearchShafa = AppSettings.getInstance(this).isSfSearch();
        canSearchDangbei = AppSettings.getInstance(this).isDbSearch();
        AppOperationManager.getInstance().addInstallListener(appChangeListener);
    }

    /**
     * Once the connection layer is ready, asks for the TV package list if the page is in front,
     * and registers a listener that asks again each time the link becomes connected and
     * authorized.
     */
    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        if (isPageVisible()) {
            setDeviceListListener(udtResultCallback);
        }
        setUdtConnectListener(new UDTClientManagerImpl.UdtConnectListener() {
            @Override
            public void onStatusChanged(boolean connected, boolean authorized, int code) {
                if (connected && authorized) { // re-query
                    setDeviceListListener(udtResultCallback);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the check below, so the package list is requested on every resume.
        pageVisible = true;
        AssistantStatistics.getInstance(this).startActivityStat(this, "SearchPageActivity");
        if (isPageVisible()) {
            setDeviceListListener(udtResultCallback);
        }

        Intent intent = getIntent();
        String extraStr = intent.getStringExtra(EXTRA_STR);
        // Without a launch keyword the box takes focus, and the keyboard request is posted 100 ms
        // later so it comes after the focus change.
        if (extraStr == null) {
            searchEditText.requestFocus();
            searchEditText.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager imm =
                            (InputMethodManager) SearchPageActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText,
                            InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "==================== onPause");
        super.onPause();
        pageVisible = false;
        // History is written on every pause, so keys added before a later process kill are kept.
        applyLocalChanges(historyKeys);
        AssistantStatistics.getInstance(this).getAccountName();
        Log.d(TAG, "==================== onPause done");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "==================== onDestroy");
        super.onDestroy();
        videoSearchTask = null;
        Log.d(TAG, "==================== onDestroy done");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == keyCode && userSpecifySearch) {
            userSpecifySearch = false;
            titleBar.setVisibility(View.INVISIBLE);
            showVideoAppResultsIfDone();
            result = true;
        } else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    @Override
    public void onBackPressed() {
        if (resultView.isShown()) {
            // modes 0 and 1 go back to the history list
            if (resultView.viewMode == 0 ||
                    resultView.viewMode == 1) {
                showHistoryView();
            } else {
                resultView.showSearchResult(serverFlag,canSearchDangbei,canSearchShafa);
            }
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Wires the search box. The IME search action and the search button start a full search. Each
     * text change either returns to history, runs a full search (when code set the text) or runs a
     * suggestion query. Until the first edit, a touch wipes the placeholder.
     */
    private void initSearchBox() {
        ImageView backView = (ImageView) findViewById(R.id.search_page_titlebar_back_imageview);
        final TextView searchButton = (TextView) findViewById(R.id.search_page_titlebar_search_button);
        backView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                SearchPageActivity.this.onBackPressed();
            }

        });

        searchEditText = (EditText) findViewById(R.id.search_page_titlebar_key_edittext);
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                // Only the IME search action is consumed; other actions keep their default
                // handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    startSearch(++latestTaskId, searchEditText.getText().toString());
                    consumed = true;
                }
                return consumed;
            }
        });
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns false so the EditText still handles the touch itself (cursor, keyboard).
                if (!inputStyled) {
                    searchEditText.setHint("");
                    searchEditText.setText("");
                    searchEditText.requestFocus();
                }
                return false;
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Colour is switched before the change is applied, so the new text already appears
                // in the typing colour.
                if (!inputStyled) {
                    inputStyled = true;
                    int txtColor = getResources().getColor(R.color.search_page_titlebar_key_edittext_inputing_text_color);
                    searchEditText.setTextColor(txtColor);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box bumps the task id so any suggestion or search still running is
                // dropped, then shows history.
                if (s == null || s.length() == 0) {
                    searchButton.setEnabled(false);
                    ++latestTaskId;
                    showHistoryView();
                } else if (s.length() > 50) {
                    // too long, ignored
                } else {
                    // Text written by setKeywordText (history or suggestion pick) is searched at
                    // once instead of suggested.
                    if (keywordSetInternally) {
                        searchButton.setEnabled(true);
                        startSearch(++latestTaskId, s.toString());
                    } else {
                        // Both branches start a suggestion query under a new task id; only the
                        // disabled case enables the button first.
                        if (searchButton.isEnabled()) {
                            // suggest query on background
                            new SuggestTask(++latestTaskId, s.toString())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // enable the search button first
                            searchButton.setEnabled(true);
                            new SuggestTask(++latestTaskId, s.toString())
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
                // Cleared on every change, so only the change made by setKeywordText counts as
                // internal.
                keywordSetInternally = false;
            }
        });
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches the typed text if there is any, or when there is no default keyword;
                // text over 50 characters shows a toast and stops. An empty box with a default
                // keyword gets that keyword written in, which starts a suggestion query, but the
                // search below takes a newer task id, so that suggestion is dropped.
                if (searchEditText.getText() != null && !searchEditText.getText().toString().isEmpty()
                        || defaultSearchKey.isEmpty()) {
                    if (searchEditText.getText().length() > 50) {
                        Toast.makeText(getBaseContext(), "搜索词过长", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else {
                    searchEditText.setText(defaultSearchKey);
                    AssistantStatistics.getInstance(getBaseContext()).reportClickExtra("SearchDefault", defaultSearchKey);
                }
                // An empty box with no default keyword reaches startSearch with an empty string,
                // which only logs.
                startSearch(++latestTaskId, searchEditText.getText().toString());
            }
        });

        // Focus starts on the back image so the search box does not take it at layout; onResume
        // moves focus to the box when there is no launch keyword.
        backView.setFocusable(true);
        backView.setFocusableInTouchMode(true);
        backView.requestFocus();

        final View titleBarView = findViewById(R.id.search_page_titlebar_relativelayout);
        titleBarView.bringToFront();
    }

    /**
     * Its back image leaves a single section the same way the back key does in onKeyDown.
     */
    private void initTitleBar() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle("搜索结果");
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userSpecifySearch = false;
                titleBar.setVisibility(View.INVISIBLE);
                showVideoAppResultsIfDone();
            }
        });
        titleBar.bringToFront();
    }
    /**
     * The animation is started once here; the show* methods only toggle the view's visibility.
     */
    private void initLoadingView() {
        loadingView = findViewById(R.id.on_loading_view);
        // Hide title bar of the loading view
        loadingView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_imageview);
        // The layout must give this image an AnimationDrawable, or the cast throws.
        AnimationDrawable animationDrawable  = (AnimationDrawable)imageView.getDrawable();
        animationDrawable.start();
    }

    private void initNoNetworkView() {
        noNetworkView = findViewById(R.id.no_network_view);
        // Hide title bar for no active network Error
        noNetworkView.findViewById(R.id.titlebar).setVisibility(View.GONE);
        View retryButton = noNetworkView.findViewById(R.id.no_active_network_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retries only the video search through the current task; retry does nothing
                // unless that task is still the newest.
                if (isNetworkConnected()) {
                    videoSearchTask.retry(); // retry video search only
                } else {
                    // no active network, retry failed!
                    Log.i(TAG, "No active network, retry failed!");
                }
            }
        });
    }

    private void initNoContentView() {
        noContentView = findViewById(R.id.no_content_view);
        appStoreButton = (Button) findViewById(R.id.search_3rd_appstore);
        appStoreButton.setVisibility(View.GONE);
    }

    /**
     * The clear button empties historyKeys and hides the history header, list and footer; the file
     * is overwritten with the empty list at the next onPause.
     */
    private void initHistoryList() {
        resultListView = (ListView) findViewById(R.id.mixed_listview);
        historyFooterView = View.inflate(this, R.layout.search_page_listview_bottom_view, null);
        int paddingTop = (int) getResources().getDimension(R.dimen.search_page_clear_history_button_top_margin);
        int paddingBottom = (int) getResources().getDimension(R.dimen.search_page_clear_history_button_bottom_margin);
        historyFooterView.setBackgroundResource(R.drawable.card_break_3);
        historyFooterView.setPadding(0, paddingTop, 0, paddingBottom);
        Button clearButton = (Button) historyFooterView.findViewById(R.id.button);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                historyKeys.clear();
                resultListView.findViewById(R.id.search_history_title).setVisibility(View.GONE);
                resultListView.findViewById(R.id.search_history_list).setVisibility(View.GONE);
                historyFooterView.setVisibility(View.GONE);
                Log.i(TAG, "Clear search history data complete!");
            }
        });
        clearButton.setText("清除历史");
        // Added once here and kept hidden until showHistoryView finds saved keys.
        resultListView.addFooterView(historyFooterView);
        resultListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        historyFooterView.setVisibility(View.GONE);

    }

    /**
     * Lets the result adapters redraw install states after local app changes; resultView may still
     * be null if this arrives before initResultView.
     */
    @Override
    protected void onLocalAppChanged(ArrayList<AppOperationManager.LocalChangeApp> changes) {
        Log.d(TAG, "onLocalAppChanged");
        super.onLocalAppChanged(changes);
        if (resultView != null) {
            resultView.refreshAdapters();
        }
    }

    /**
     * SearchResultLayout is built in code with all listeners, then placed below the search title
     * bar inside the first child of the content view, which must be a RelativeLayout.
     */
    private void initResultView() {
        resultView = new SearchResultLayout(this, super.resolveSourceType(), loadMoreListener,
                showHistoryListener, clearInputListener, appStoreClickListener, refreshClickListener);
        int padding = (int) getResources().getDimension(R.dimen.listview_left_right_padding);
        resultView.setPadding(padding, 0, padding, 0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        int topMargin = (int) getResources().getDimension(R.dimen.listview_top_margin);
        params.setMargins(0, topMargin, 0, 0);
        params.addRule(RelativeLayout.BELOW, R.id.search_page_titlebar_relativelayout);
        resultView.setLayoutParams(params);
        RelativeLayout layout = (RelativeLayout) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        layout.addView(resultView);
    }

    /**
     * Puts the keyword into the search box, which then starts a search for it.
     */
    private void setKeywordText(String newKeyword) {
        // Must be set before setText, because setText runs afterTextChanged at once and that reads
        // and clears the flag.
        keywordSetInternally = true;
        searchEditText.setText(newKeyword);
        int length = 0;
        if (newKeyword != null && !newKeyword.isEmpty()) {
            length = newKeyword.length();
        }
        // Cursor goes to the end; length stays 0 for null or empty text.
        searchEditText.setSelection(length);
    }

    /**
     * Each show* method makes one view visible and hides the others, so at most one of loading,
     * no-network, no-content, list and results is visible at a time.
     */
    private void showLoadingView() {
        loadingView.setVisibility(View.VISIBLE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        Log.i(TAG, "Show on loading view complete");
    }

    private void showNoNetworkView() {
        noNetworkView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        Log.i(TAG, "Show no network view complete");
    }

    private void showNoContentView() {
        // The third-party store button is hidden every time the no-content view appears.
        appStoreButton.setVisibility(View.GONE);
        noContentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        resultListView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        Log.i(TAG, "Show no content view complete");
    }

    /**
     * Builds a new adapter over historyKeys and extraHistory on each call; tapping an entry puts
     * its tag back into the box through setKeywordText, which starts the search. With no entries
     * at all the list is made invisible. The clear footer shows only when there are saved keys,
     * since extraHistory is not cleared by it.
     */
    private void showHistoryView() {
        if (historyKeys.isEmpty() && (extraHistory == null || extraHistory.isEmpty())) {
            Log.i(TAG, "No history data");
            resultListView.setVisibility(View.INVISIBLE);
        } else {
            SearchHistoryAdapter adapter = new SearchHistoryAdapter(this, historyKeys, extraHistory, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // re-search previous keyword
                    String previous = (String) v.getTag();
                    setKeywordText(previous);
                }
            });
            resultListView.setAdapter(adapter);
            if (historyKeys.isEmpty()) {
                historyFooterView.setVisibility(View.INVISIBLE);
            } else {
                historyFooterView.setVisibility(View.VISIBLE);
            }
            resultListView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        Log.i(TAG, "Show history key view complete");
    }

    /**
     * Reuses resultListView with a suggestion adapter; picking an item reads it as a String and
     * starts a search for it through setKeywordText.
     */
    private void showSuggestList(String keyword, List<Object> suggests) {
        SuggestAdapter suggestAdapter = new SuggestAdapter(this, keyword, suggests);
        resultListView.setAdapter(suggestAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                String newKeyword = (String) adapterView.getItemAtPosition(i);
                setKeywordText(newKeyword);
            }
        });
        historyFooterView.setVisibility(View.GONE);
        resultListView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        noNetworkView.setVisibility(View.GONE);
        noContentView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        Log.i(TAG, "Show suggest key view complete");
    }

    /**
     * Used when returning from a single section: rebuilds the combined view from the video and app
     * searches only, ignoring the store flags, and only logs while either is still running.
     */
    private void showVideoAppResultsIfDone() {
        if (videoSearchDone && appSearchDone) {
            if (videoTotal == 0 && appTotal == 0) {
                if (isNetworkConnected()) {
                    showNoContentView();
                } else {
                    showNoNetworkView();
                }
            } else { // video or application search result
                resultView.setVideoResult(videoTotal, videoResults, appTotal, appResults);
                resultView.showSearchResult(serverFlag, canSearchDangbei, canSearchShafa);
                resultView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
                noContentView.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                Log.i(TAG, "Show search result view complete");
            }
        } else {
            Log.d(TAG, "IsVideoSearchDone = " + videoSearchDone +
                    ", IsApplicationSearchDone = " + appSearchDone);
        }
    }

    /**
     * Called by each search's first-page callback; only the last to finish passes this check. A
     * store counts as done when it answered or is disabled. Example: video and app done, dangbei
     * enabled but pending, shafa disabled: it waits; when dangbei answers, results appear. With
     * every counted total at zero it shows no-content (or no-network when offline) and reports
     * FAIL; otherwise it shows the results and reports SUCC.
     */
    private void showResultsIfAllDone(String keyword) {
        if (videoSearchDone && appSearchDone &&
                (dangbeiSearchDone && canSearchDangbei || !canSearchDangbei) &&
                (shafaSearchDone && canSearchShafa || !canSearchShafa)) {
            if (videoTotal == 0 && appTotal == 0 && (canSearchDangbei && dangbeiTotal == 0 || !canSearchDangbei) &&
                    (canSearchShafa && shafaTotal == 0 || !canSearchShafa)) {
                if (isNetworkConnected()) {
                    showNoContentView();
                    AssistantStatistics.getAppVersion().reportSearch(keyword, AssistantStatistics.Result.FAIL, getStatisticsSource());
                } else {
                    showNoNetworkView();
                }
            } else { // video or application search result
                resultView.setVideoResult(videoTotal, videoResults, appTotal, appResults);
                resultView.showSearchResult(serverFlag,canSearchDangbei,canSearchShafa);
                resultView.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
                noNetworkView.setVisibility(View.GONE);
                noContentView.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                AssistantStatistics.getAppVersion().reportSearch(keyword, AssistantStatistics.Result.SUCC, getStatisticsSource());
                Log.i(TAG, "Show search result view complete");
            }
        } else {
            Log.d(TAG, "IsVideoSearchDone = " + videoSearchDone +
                    ", IsApplicationSearchDone = " + appSearchDone);
        }
    }

    /**
     * Starts one search round for a non-empty keyword: records history, hides the keyboard, shows
     * loading, resets totals and done flags, then starts the video task, the inherited app search
     * and the enabled store searches. Callers pass a freshly incremented task id; store requests
     * are tied to the keyword instead.
     */
    private synchronized void startSearch(int taskId, String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            Log.d(TAG, "Key is null, no need search");
        } else {
            addToHistory(keyword);
            //Hide soft keyboard in search box (edit view)
            hideKeyboard(searchEditText);
            showLoadingView();
            // Set before the store requests, so their callbacks see this keyword as current.
            currentKeyword = keyword;
            videoTotal = 0;
            videoSearchDone = false;
            appTotal = 0;
            appSearchDone = false;
            videoSearchTask = new VideoSearchTask(taskId, keyword, 1);
            videoSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // checkConnectedDevice, limitShowSize and showSearchResult are base-class calls;
            // appSearchDone is set later in onResultLoaded.
            checkConnectedDevice(false);
            limitShowSize(4);
            super.showSearchResult(keyword);

            Log.d(TAG, "search dangbei = " + canSearchDangbei);
            // Page counters restart at 1; load-more pre-increments them before each later request.
            dangbeiPage = 1;
            dangbeiTotal = 0;
            shafaPage = 1;
            shafaTotal = 0;
            dangbeiSearchDone = false;
            shafaSearchDone = false;
            if (canSearchDangbei) {
                loadDangbeiData(keyword, dangbeiPage);
            }
            if (canSearchShafa) {
                loadShafaData(keyword, shafaPage);
            }
        }
    }
    /**
     * Last requested page of each store search; a failed callback decrements it so the next
     * load-more asks for the same page again.
     */
    private int dangbeiPage;
    private int shafaPage;


    /**
     * Loads one page of video results in the background for a keyword and task id. The source list
     * is fixed at construction: supportedSources, or, when AppSettings allows all sources, the
     * wider list from buildSourceString. Follow-up tasks for retry and later pages keep the same
     * task id, so they stay current until a new search bumps latestTaskId.
     */
    public class VideoSearchTask extends AsyncTask<Void, Void, ActorDataLoader.SourceQueryResult> {
        private int taskId;
        private String keyword;
        private int pageIndex;
        private int pageSize = PAGE_SIZE;
        /**
         * Stays 0; paging goes through pageIndex.
         */
        private int offset = 0;
        private String sourceList = "";

        public VideoSearchTask(int id, String key, int page) {
            taskId = id;
            keyword = key;
            pageIndex = page;
            sourceList = supportedSources;
            if (AppSettings.getInstance(getBaseContext()).canSearchAllSrc()) {
                String newSrc = buildSourceString();
                if (newSrc != null && newSrc.length() > 0) {
                    sourceList = newSrc;
                    Log.d(TAG, "newSrc = "+newSrc);
                }
            }
        }

        @Override
        protected ActorDataLoader.SourceQueryResult doInBackground(Void... voids) {
            return fetchPage(voids);
        }

        protected ActorDataLoader.SourceQueryResult fetchPage(Void... voids) {
            // Re-reads the device type on the background thread and writes it to the shared field
            // before querying.
            connectedDeviceState = VideoUIUtils.getOttType(SearchPageActivity.this);
            ActorDataLoader.SourceQueryResult result = ActorDataLoader.loadSearchPage(SearchPageActivity.this,
                    keyword, pageIndex, pageSize, offset, connectedDeviceState, sourceList);
            return result;
        }

        /**
         * Reruns the same page only if this task is still the newest; the new task replaces
         * videoSearchTask.
         */
        public void retry() {
            if (taskId == latestTaskId) {
                videoSearchTask = new VideoSearchTask(taskId, keyword, pageIndex);
                videoSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // This task is not the newest one, no need retry
                Log.i(TAG, "Not the newest task, no need retry");
            }
        }

        /**
         * Every page before the last is full, so pageIndex*pageSize items have been asked for.
         * Example: total 75, on page 2, 60 < 75 starts page 3; on page 3, 90 >= 75 turns loading
         * off and returns false.
         */
        public boolean loadNextPage() {
            boolean loadMoreData = true;
            if (pageIndex * pageSize >= videoTotal) {
                resultView.setCanLoadMore(false);
                loadMoreData = false;
            } else {
                videoSearchTask = new VideoSearchTask(taskId, keyword, pageIndex + 1);
                videoSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            return loadMoreData;
        }

        @Override
        protected void onPostExecute(ActorDataLoader.SourceQueryResult result) {
            onPageLoaded(result);
        }

        /**
         * The first page replaces the video results and marks the video search done; later pages
         * append to resultView. Loading stops when the items so far reach the total, e.g. page 3
         * with 15 videos: 30*2+15 = 75 >= 75.
         */
        protected void onPageLoaded(ActorDataLoader.SourceQueryResult result) {
            if (taskId == latestTaskId) {
                if (1 == pageIndex) { // new search
                    videoResults = result.videos;
                    videoTotal = result.total;
                    videoSearchDone = true;
                    serverFlag = result.serverFlag;
                    mOtherStoreUrl = result.otherStoreUrl;
                    mOtherStoreScript = result.otherStoreScript;
                    // A first page that forbids store search turns both store flags off, so
                    // showResultsIfAllDone stops waiting for the stores.
                    if (!result.canSearch) {
                        canSearchDangbei = false;
                        canSearchShafa = false;
                    }
                    Log.d(TAG, "mCanSearchDangbei = " + canSearchDangbei);
                    showResultsIfAllDone(keyword);
                } else {
                    resultView.addVideos(result.videos);
                    resultView.setLoadMorePhaseFinished(true);
                }
                if (pageSize * (pageIndex - 1) + result.videos.size() >= videoTotal) {
                    resultView.setCanLoadMore(false);
                } else {
                    Log.i(TAG, "Has more data");
                }
            } else {
                Log.i(TAG, "Not the newest task: CurrentTaskID = " + taskId + "   NewestTaskID is " + latestTaskId);
            }
        }
    }

    /**
     * Fetches keyword suggestions in the background; the list is shown only if no newer task has
     * started, so fast typing shows only the last keyword's suggestions.
     */
    public class SuggestTask extends AsyncTask<Void, Void, List<Object>> {
        private int taskId;
        private String keyword;

        public SuggestTask(int id, String key) {
            taskId = id;
            keyword = key;
        }

        @Override
        protected List<Object> doInBackground(Void... voids) {
            return fetchSuggestions(voids);
        }

        protected List<Object> fetchSuggestions(Void... voids) {
            // Writes the freshly read device type to the shared field from the background thread.
            connectedDeviceState = VideoUIUtils.getOttType(SearchPageActivity.this);
            List<Object> suggests =
                    ActorDataLoader.loadSuggestions(SearchPageActivity.this, keyword,
                            connectedDeviceState);
            return suggests;
        }

        @Override
        protected void onPostExecute(List<Object> suggestions) {
            showSuggestions(suggestions);
        }

        protected void showSuggestions(List<Object> suggestions) {
            if (taskId == latestTaskId) {
                showSuggestList(keyword, suggestions);
                Log.d(TAG, "Show suggest key: Key = " + keyword + "List = " + suggestions);
            } else {
                Log.i(TAG, "Not the newest task: CurrentTaskID = " + taskId +
                        "   NewestTaskID = " + latestTaskId);
            }
        }
    }

    // a store's answer for a keyword the user has since replaced
    private boolean isOldKeyword(String keyword) {
        // Keyword equality, not a task id, marks a store answer as current, so repeated searches
        // for the same keyword accept each other's answers.
        if (keyword.equals(currentKeyword)) {
            return false;
        }
        Log.i(TAG, "Not the newest keyword: " + keyword);
        return true;
    }

    /**
     * Requests one page of dangbei results with DANGBEI_PAGE_SIZE items and always returns true.
     * The callback drops answers for an old keyword and marks the search done; on success page 1
     * sets the total and first results and later pages append, while failure steps dangbeiPage
     * back. Only page 1 calls showResultsIfAllDone, so later pages never switch the view.
     */
    private boolean loadDangbeiData(final String keyword, final int page) {
        Log.d(TAG, "request dangbei data");
        AppSearchApi.searchDbApps(this, keyword, page, DANGBEI_PAGE_SIZE,
                new com.xiaomi.mitv.http.Callback2<HttpResponse2<DbAppSearchResult>>() {
                    @Override
                    public void onResult(HttpResponse2<DbAppSearchResult> httpResponse2) {
                        if (isOldKeyword(keyword)) {
                            return;
                        }
                        dangbeiSearchDone = true;
                        if (httpResponse2 != null && httpResponse2.isSuccess()) {
                            DbAppSearchResult data = httpResponse2.getData();
                            List apps = data == null ? null : data.getApps();
                            if (apps != null) {
                                Log.d(TAG, "get data :" + apps.size() + ",total:" + data.getTotal());
                                if (page == 1) {
                                    dangbeiTotal = data.getTotal();
                                    resultView.setSearchAppResult(dangbeiTotal, apps);
                                } else {
                                    resultView.appendSearchApps(apps);
                                    resultView.setLoadMorePhaseFinished(true);
                                }

                                // Example: total 25; page 2 gives 20 < 25 and more may load, page
                                // 3 gives 30 >= 25 and loading stops.
                                if (page * DANGBEI_PAGE_SIZE >= dangbeiTotal) {
                                    resultView.setCanLoadMore(false);
                                } else {
                                    Log.i(TAG, "Has more data");
                                }

                            }
                        } else {
                            Log.d(TAG, "net response:" + (httpResponse2 == null ? null : httpResponse2.getMessage()));
                            // Undoes load-more's pre-increment so the failed page is requested
                            // again next time.
                            dangbeiPage--;
                        }
                        // Runs on failure too; dangbeiSearchDone is already set, so a failed store
                        // does not keep the loading view up.
                        if (page == 1)
                            showResultsIfAllDone(keyword);
                    }
                });
        return true;
    }

    /**
     * Same flow as loadDangbeiData for the shafa store, with its own total, page counter and
     * resultView methods but the same page size.
     */
    private boolean loadShafaData(final String keyword, final int page) {
        Log.d(TAG, "request shafa data");
        AppSearchApi.searchShafaApps(this, keyword, page, DANGBEI_PAGE_SIZE,
                new com.xiaomi.mitv.http.Callback2<HttpResponse2<SfSearchResult>>() {
                    @Override
                    public void onResult(HttpResponse2<SfSearchResult> httpResponse2) {
                        if (isOldKeyword(keyword)) {
                            return;
                        }
                        shafaSearchDone = true;
                        if (httpResponse2 != null && httpResponse2.isSuccess()) {
                            SfSearchResult result = httpResponse2.getData();
                            List apps = result == null ? null : result.getApps();
                            if (apps != null) {
                                Log.d(TAG, "get data :" + apps.size() + ",total:" + result.getTotal());
                                if (page == 1) {
                                    shafaTotal = result.getTotal();
                                    resultView.setStoreAppResult(shafaTotal, apps);
                                } else {
                                    resultView.appendStoreApps(apps);
                                    resultView.setLoadMorePhaseFinished(true);
                                }

                                if (page * DANGBEI_PAGE_SIZE >= shafaTotal) {
                                    resultView.setCanLoadMore(false);
                                } else {
                                    Log.i(TAG, "Has more data");
                                }

                            }
                        } else {
                            Log.d(TAG, "net response:" + (httpResponse2 == null ? null : httpResponse2.getMessage()));
                            shafaPage--;
                        }
                        if (page == 1)
                            showResultsIfAllDone(keyword);
                    }
                });
        return true;
    }

    /**
     * True only for an active, connected network; when every search came back empty it picks
     * no-content over no-network.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Closes the soft keyboard for the window holding the given box; startSearch calls it so
     * results are not covered.
     */
    private void hideKeyboard(EditText input) {
        InputMethodManager imm =
                (InputMethodManager) input.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getApplicationWindowToken(), 0);
    }

    /**
     * Reads the whole file, joining its lines, and parses it as a JSON array of keys. A missing
     * file or bad JSON is caught and logged, so the first run gets an empty list.
     */
    private ArrayList<String> loadHistoryKeys() {
        ArrayList<String> keys = new ArrayList<String>(MAX_HISTORY_KEY_COUNT + 1);
        try {
            FileInputStream fileInputStream = SearchPageActivity.this.openFileInput(HISTORY_KEY_FILE_NAME);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder stringBuilder = new StringBuilder();
            String text;
            while ((text = reader.readLine()) != null) {
                stringBuilder.append(text);
            }
            String history = stringBuilder.toString();
            Log.i(TAG, "HistoryKey: " + history);
            JSONArray jsonArray = new JSONArray(history);
            int count = jsonArray.length();
            for (int i = 0; i < count; i++) {
                String key = jsonArray.optString(i, null);
                if (key != null) {
                    keys.add(key);
                }
            }
            Log.d(TAG, "HistoryKey: " + keys);
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keys;
    }

    /**
     * An equal key is removed first and the key is then inserted at index 0, so each keyword
     * appears once. Example: [b, a] with key a becomes [a, b].
     */
    private void addToHistory(String key) {
        for (String item : historyKeys) {
            if (item.equals(key)) {
                historyKeys.remove(item);
                break;
            }
        }
        historyKeys.add(0, key);
        int extra = historyKeys.size();
        for (int i = MAX_HISTORY_KEY_COUNT; i < extra; i++) {
            historyKeys.remove(i);
        }
    }

    /**
     * Serializes the list as a JSON array and overwrites the history file in private mode; any
     * error is only logged.
     */
    private void applyLocalChanges(List<String> updates) {
        try {
            Log.i(TAG, "HistoryKeyList: " + updates);
            String historyKeys = new JSONArray(updates).toString();
            Log.i(TAG, "HistoryKeyString: " + historyKeys);
            FileOutputStream out = SearchPageActivity.this.openFileOutput(HISTORY_KEY_FILE_NAME, Context.MODE_PRIVATE);
            out.write(historyKeys.getBytes());
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback of the inherited app search; only a call with offset 1 marks the app search done
     * and triggers showResultsIfAllDone, and a negative total is clamped to 0.
     */
    @Override
    protected void onResultLoaded(String keyword, int total, int offset, List<AppInfo.AppOverview> data) {
        super.onResultLoaded(keyword, total, offset, data);
        if (1 == offset) {
            Log.i(TAG, "App search done: key = " + keyword + "  total = " + total);
            appTotal = total > 0 ? total : 0;
            appSearchDone = true;
            showResultsIfAllDone(keyword);
        } else {
            Log.i(TAG, "This application search result is not the first page");
        }
    }

    /**
     * Loads hot-search videos, the default keyword, hint and extra history in the background,
     * using the sources saved in prefs, under a fresh task id. The values are applied whatever the
     * id, but the history view is shown only if no newer task started, so a search begun meanwhile
     * keeps its screen.
     */
    private void loadHotSearchData() {
        hotDataReady = false;
        hotDataPending = false;
        final int newTaskId = ++latestTaskId;
        AsyncTask<Void, Void, ActorDataLoader.HotSearchData> task = new AsyncTask<Void, Void, ActorDataLoader.HotSearchData>() {
            private int taskId = newTaskId;

            @Override
            protected ActorDataLoader.HotSearchData doInBackground(Void... voids) {
                return loadInBackground(voids);
            }

            @Override
            protected void onPostExecute(ActorDataLoader.HotSearchData result) {
                applyHotSearch(result);
            }

            protected ActorDataLoader.HotSearchData loadInBackground(Void... voids) {
                String src = JsonStorage.getPrefs(getBaseContext()).getString("support_3rd_video", "");
                ActorDataLoader.HotSearchData data = ActorDataLoader.loadHotSearch(SearchPageActivity.this,
                        connectedDeviceState, src);
                return data;
            }

            protected void applyHotSearch(ActorDataLoader.HotSearchData data) {
                // data and data.videos are used without null checks.
                videoList = data.videos;
                videoCount = videoList.size();
                hotDataReady = true;
                defaultSearchKey = data.defaultSearchKey;
                searchHint = data.searchHint;
                extraHistory = data.extraHistory;
                updateSearchHint();

                Log.d(TAG, "GetHotSearchedVideo done: " + data.videos.size());
                if (taskId == latestTaskId) {
                    showHistoryView();
                } else {
                    Log.i(TAG, "Not the newest task: CurrentTaskID = " + taskId +
                            "   NewestTaskID is " + latestTaskId);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Merges the configured search sources into supportedSources. Returns null when none are
     * configured, the configured string when supportedSources is empty, otherwise supportedSources
     * plus each configured token not yet in it whose package VideoUtils knows. Example: supported
     * "a,b", configured "b,c,d", with a package only for c, gives "a,b,c".
     */
    private String buildSourceString() {
        String searchSrc = AppSettings.getInstance(getBaseContext()).getSearchSrc();
        if (searchSrc == null || searchSrc.length() == 0) {
            return null;
        }
        String src = null;
        try {
            if (supportedSources != null && supportedSources.length() > 0) {
                src = new String(supportedSources);
                String[] tokens = searchSrc.split(",");
                List<String> list = new ArrayList<String>(Arrays.asList(supportedSources.split(",")));
                if (list != null && list.size() > 0) {
                    for (String token : tokens) {
                        if (!list.contains(token)) { // source not listed yet
                            if (VideoUtils.getSourcePackage(token) != null)
                                src += ("," + token);
                        }
                    }
                }
            } else { // use the configured search sources
                src = new String(searchSrc);
            }
        } catch (Exception e) {
            // keep the sources collected so far
        }
        return src;
    }

    /**
     * Shows the hint and enables the search button only when sources are known, the box is empty,
     * and both hint and default keyword are set. It is called from the package-list callback and
     * the hot-search result, so whichever arrives second can meet all conditions.
     */
    private void updateSearchHint() {
        if (supportedSources != null && !supportedSources.isEmpty() &&
                searchEditText.getText() != null && searchEditText.getText().toString().isEmpty()
                && !searchHint.isEmpty() && !defaultSearchKey.isEmpty()) {
            searchEditText.setHint(searchHint);
            findViewById(R.id.search_page_titlebar_search_button).setEnabled(true);

        }
    }
}
