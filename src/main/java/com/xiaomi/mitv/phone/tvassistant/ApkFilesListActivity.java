/*
 * Shows the APK files found on the device as app entries and can act on one passed in by intent.
 * On API 23 and later, loading waits for READ_EXTERNAL_STORAGE. Once that is granted,
 * setupListeners scans in the background through unregisterLocalChangeReceiver and fills
 * appListView on the main thread. The view tree is built by registerLocalChangeReceiver from the
 * queryRemoteBinderInfo override, so appListView and loadResultView must exist before a scan
 * result or a permission denial arrives. On the first window focus, a "filePath" extra is passed
 * to handleAppButtonByPackage.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xiaomi.mitv.phone.tvassistant.model.VideoItem;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListViewV2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.LoadResultView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.ApkUtils;
import com.xiaomi.mitv.phone.tvassistant.util.ConnectingStateListener;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;

import java.util.ArrayList;

public class ApkFilesListActivity extends ApkFilesListBaseActivity {
	private RCTitleBarV3 titleBar;
	private AppListViewV2 appListView;
    private LoadResultView  loadResultView;
    /**
     * Makes the filePath handling run at most once per activity instance.
     */
    private boolean         initialFocusPending = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Below API 23 the permission comes with installation, so the scan starts at once. Request
        // code 8 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (
                    checkSelfPermission(
                            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                            PackageManager.PERMISSION_GRANTED) {
                setupListeners();
            } else {
                requestPermissions(new String[]{
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        }, 8);
            }
        } else {
            setupListeners();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupListeners(){

		// The file scan and overview building run on a pool thread; only the list update runs on
		// the main thread.
		new AsyncTask<Void, Void, ArrayList<AppOverview>>() {

			@Override
			protected ArrayList<AppOverview> doInBackground(Void... params) {
				return unregisterLocalChangeReceiver();
			}

			@Override
			protected void onPostExecute(ArrayList<AppOverview> result) {
				super.onPostExecute(result);

				applyResult(result);
			};

			protected void applyResult(ArrayList<AppOverview> result) {
				// A cancelled task leaves the list untouched. Otherwise old rows are cleared
				// first, so the list holds only this scan's result.
				if (isCancelled()) {
					return;
				}

				appListView.clearData();
				showAppList(result);
                loadResultView.hideLoading();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 8) {
            // Only the first permission and result pair is checked. On denial the loading view is
            // hidden so the spinner does not stay, and a message is shown instead.
            if(permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                setupListeners();
            } else {
                loadResultView.hideLoading();
                Toast.makeText(ApkFilesListActivity.this,"无法读取数据",Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void queryRemoteBinderInfo(){
        registerLocalChangeReceiver();
    }

	/**
	 * Builds the whole screen: title bar, list view and loading view. Its callers rely on
	 * appListView and loadResultView being set by this method.
	 */
	private void registerLocalChangeReceiver() {
		setContentView(R.layout.activity_app_category_list);

        titleBar = (RCTitleBarV3) findViewById(R.id.app_category_list_title);

        String title = getResources().getString(R.string.apk_files_list_title);
        titleBar.setLeftTitle(title);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);

        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Starts search by intent action; FLAG_ACTIVITY_SINGLE_TOP reuses the search
                // screen if it is already on top.
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

		appListView = new AppListViewV2(this);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.activity_app_category_list_root);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Places the list below the title bar, pulled up by the negative margin_neg_5 margin.
		// bringToFront at the end keeps the title bar drawn above the overlapping list.
		layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        int tm = (int) getResources().getDimension(R.dimen.margin_neg_5);
		layoutParams.topMargin = tm;
		rootLayout.addView(appListView, layoutParams);

        appListView.setFirstLastItemBackground(R.drawable.card_break_1,R.drawable.card_break_2,R.drawable.card_break_3);
        appListView.getListView().setOnSwipeScrollListener(new ConnectingStateListener(this));
        int hpm = (int) getResources().getDimension(R.dimen.margin_15);
        int vpm = (int) getResources().getDimension(R.dimen.margin_20);

        if(!getAppListView().isLoadMoreFinished()) {
        }
        getAppListView().setContentPadding(hpm, vpm, hpm, 0);

        // The loading view is shown until applyResult or a permission denial hides it.
        loadResultView =   new LoadResultView(this);

        appListView.setLoadingView(loadResultView);
        loadResultView.showLoading();

		titleBar.bringToFront();
	}
    /**
     * Keeps only files whose AppOverview is non-null with both a name and a package name. For
     * example, three files where one yields null give two entries.
     */
    private ArrayList<AppOverview> unregisterLocalChangeReceiver() {
        ArrayList<VideoItem> items = ApkUtils.findApkFiles(this);
        ArrayList<AppOverview> apps = new ArrayList<AppOverview>();
        for (VideoItem item : items ) {
            AppOverview ao = ApkUtils.buildAppOverview(this, item);
            if (ao != null && ao.getName() != null &&
                    ao.getPackageName() != null) {
                apps.add(ao);
            }
        }
        return apps;
    }

    @Override
    public AppListViewV2 getAppListView() {
        return appListView;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Acts on the first focus gain only, when the window is ready for toasts and the list
        // exists. An empty or missing filePath is ignored.
        if (hasFocus && initialFocusPending) {
            initialFocusPending = false;
            String filePath = getIntent().getStringExtra("filePath");
            if (! TextUtils.isEmpty(filePath)) {
                handleAppButtonByPackage(filePath);
            }
        }
    }
}
