/*
 * Hosts a task list and a space view as fragments, and drives two actions on an offline download
 * task: playing its link on the selected device, or creating a download of it on a bound device.
 * Public entry points onTaskClicked, startToDownload, downloadDirectly and showDetailDialog start
 * each flow. Tasks of type 5 are first expanded with getBtTaskList, and a result other than a
 * single non-null entry opens in SpaceFragment instead. Downloads check the device binding, then
 * AddTaskTask resolves the device pid and save directory off the main thread and creates the task.
 * Intent extras read in initViews are shared state used later, and one loading popup, toast and
 * status dialog are reused across all flows.
 */
package com.fenrerex.assistant.tools.xunlei;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.xunlei.account.DataCallback;
import com.fenrerex.assistant.tools.xunlei.account.XunleiAccountUtil;
import com.fenrerex.assistant.tools.xunlei.account.XunleiApi;
import com.fenrerex.assistant.tools.xunlei.data.model.BindInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.DeviceItem;
import com.fenrerex.assistant.tools.xunlei.data.model.DeviceSpaceInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.SpaceList;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskListResult;
import com.fenrerex.assistant.tools.xunlei.data.model.UrlInfo;
import com.fenrerex.assistant.tools.xunlei.ui.SpaceFragment;
import com.fenrerex.assistant.tools.xunlei.ui.TaskListFragment;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.request.CodedResult;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.CommonHitPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.popup.FullLoadingPopup;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.RemotePlayUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class XunleiOfflineSpaceActivity extends CheckConnectingMilinkActivity {
    private SpaceFragment spaceFragment;
    private TaskListFragment taskListFragment;
    /**
     * Whichever fragment is visible; showSpaceFragment and onBackPressed hide it and show the
     * other, so it must be updated after every transaction or the wrong fragment gets hidden next
     * time.
     */
    private Fragment currentFragment;

    private String pid;
    private String targetPath;
    private String deviceName;

    /**
     * When true, AddTaskTask takes the pid and targetPath from the intent instead of searching the
     * bound devices, and regaining window focus hides the bottom floating bar.
     */
    private boolean deviceTask = false;
    private FullLoadingPopup loadingPopup;
    private Toast toast;
    private StatusDialog statusDialog;
    private DownloadTaskDetailBar detailDialog;
    /**
     * Stays -1 until setTotal is called; finish only returns a result when it is zero or more.
     */
    private int total = -1;

    @Override
    protected String getPageName() {
        return "XunleiOfflineListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xunlei_offline_space_entry);
        initViews();
    }

    private void initViews() {
        // Extras are read once here; pid and targetPath are only used in deviceTask mode, and
        // deviceName is the label passed on by downloadDirectly.
        pid = getIntent().getStringExtra("pid");
        targetPath = getIntent().getStringExtra("targetPath");
        deviceName = getIntent().getStringExtra("deviceName");

        deviceTask = getIntent().getBooleanExtra("deviceTask", false);

        RCTitleBarV3 actionBar = (RCTitleBarV3) findViewById(R.id.titlebar);

        actionBar.setLeftTitleTextViewVisible(true);
        actionBar.setLeftTitle(getResources().getString(R.string.xunlei_offline_space));
        actionBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);

        actionBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The task list is the base fragment; the space fragment is added on top of it later, only
        // when showSpaceFragment first runs.
        taskListFragment = new TaskListFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, taskListFragment).commit();
        currentFragment = taskListFragment;
    }

    public boolean isDeviceTask() {
        return deviceTask;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void finish() {
        Log.d("XunleiOfflineListActivity", "total:" + total);
        // A total of -1 means nothing was reported, so no result is set; after setTotal(3) the
        // caller receives RESULT_OK with an extra total of 3.
        if (total >= 0) {
            Intent intent = new Intent();
            intent.putExtra("total", total);
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    public void showSpaceFragment(String pid, String taskName, CodedResult<TaskListResult> result, int selectTaskNo) {
        // The space fragment is created and added once; later calls only refresh its data and show
        // it again, and the task list is hidden rather than removed, so it keeps its state.
        // setData runs before the commit so the data is in place when the fragment appears.
        if (spaceFragment == null) {
            spaceFragment = new SpaceFragment(pid, taskName);
            spaceFragment.setData(result, selectTaskNo);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_right_in, R.anim.fragment_left_out, R.anim.fragment_left_in, R.anim.fragment_right_out)
                    .hide(currentFragment).add(R.id.fragment_container,
                    spaceFragment).commit();
        } else {
            spaceFragment.setData(result, selectTaskNo);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_right_in, R.anim.fragment_left_out, R.anim.fragment_left_in, R.anim.fragment_right_out)
                    .hide(currentFragment).show(spaceFragment).commit();
        }
        currentFragment = spaceFragment;
    }

    @Override
    public void onBackPressed() {
        // Back from the space fragment returns to the task list with reverse animations instead of
        // leaving; in every other case the default back handling of the superclass runs.
        if (currentFragment != null && currentFragment == spaceFragment && taskListFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fragment_left_in, R.anim.fragment_right_out, R.anim.fragment_left_in, R.anim.fragment_right_out)
                    .hide(currentFragment).show(taskListFragment).commit();
            currentFragment = taskListFragment;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A click plays the task on the device, going through handleTask so type 5 tasks are expanded
     * first.
     */
    public void onTaskClicked(TaskInfo taskInfo){
        handleTask(taskInfo);
    }



    private void startPlayOnDevice(TaskInfo taskInfo) {
        Log.d("XunleiOfflineListActivity", "startToPlayOnDevice ,taskInfo:" + taskInfo);
        if (taskInfo == null) {
            showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
            return;
        }
        // The short link is what gets played; when not connected nothing is played and
        // isDeviceConnected() is called instead.
        String url = taskInfo.getShortLixianUrl();
        if(isConnected()) {
            // An empty link is shown as an error and reported as INVALID_URL.
            if (TextUtils.isEmpty(url)) {
                showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
                AssistantStatistics.getInstance(this).reportOfflinePlay(null, AssistantStatistics.OfflinePlayResult.INVALID_URL);
            } else {
                // The selected device's address is the target IP; PlayOnDeviceTask runs the remote
                // play off the main thread.
                String deviceIp = getSelectedDevice().address;
                new PlayOnDeviceTask().start(url, taskInfo.getTaskName(), deviceIp);
            }
        }else {
            isDeviceConnected();
        }
    }

    private void handleTask(final TaskInfo taskInfo) {
        if (taskInfo == null) {
            showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
            return;
        }
        // Type 5 tasks hold sub-tasks fetched with getBtTaskList: exactly one non-null entry is
        // played at once, otherwise the list opens in the space fragment with entry 1 selected.
        // Other types are played directly.
        if (taskInfo.getTaskType() == 5) {
            showLoading();
            XunleiApi.getBtTaskList(this, XunleiAccountUtil.getToken()
                    , 1, 15, 2, taskInfo.getTaskId(), new DataCallback<CodedResult<TaskListResult>>() {
                        @Override
                        public void onData(CodedResult<TaskListResult> result) {
                            hideLoading();
                            // Any non-zero code is a failure: it is reported as GET_BT_FAIL, shown
                            // as an error, and nothing is played.
                            if (result.getCode() == 0) {
                                List<TaskInfo> taskList = result.getData().getTaskList();
                                if (taskList != null && taskList.size() == 1 && taskList.get(0) != null) {
                                    startPlayOnDevice(taskList.get(0));
                                } else {
                                    showSpaceFragment(taskInfo.getTaskId(), taskInfo.getTaskName(), result, 1);
                                }
                            } else {
                                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflinePlay(taskInfo.getTaskName(), AssistantStatistics.OfflinePlayResult.GET_BT_FAIL);
                                showError(R.string.xunlei_offline_popup_download_failed_for_getbt_task_failed);
                                Log.d("XunleiOfflineListActivity", "get bt task list failed");
                            }
                        }
                    });

        } else {
            startPlayOnDevice(taskInfo);
        }
    }

    /**
     * Adds a task as a download on the selected device; it first asks that device for its bind
     * info and then branches on the binding state.
     */
    public void startToDownload(final TaskInfo taskInfo) {
        Log.d("XunleiOfflineListActivity", "startToDownload ,taskInfo:" + taskInfo);
        if (taskInfo == null) {
            showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
            return;
        }
        if(isConnected()) {
            final ParcelDeviceData device = getSelectedDevice();
            final String deviceIp = device.address;
            final int deviceCode = device.deviceCode;
            // With no address no request is made; the failure is reported as INVALID_DEVICE_IP.
            if (deviceIp != null) {
                showLoading();
                XunleiApi.getBindInfo(this, deviceIp, new DataCallback<CodedResult<BindInfo>>() {
                    @Override
                    public void onData(CodedResult<BindInfo> result) {
                        hideLoading();
                        if (result.getCode() == 0) {
                            BindInfo bindInfo = result.getData();
                            // An unbound device opens the bind dialog with the device code from
                            // the reply. A device bound to a user id that is null or differs from
                            // the signed-in one is refused. A device bound to this user downloads
                            // only if it reports a disk, otherwise the need-disk dialog is shown.
                            if (bindInfo.isBound()) {
                                if (bindInfo.getUserId() == null || !bindInfo.getUserId().equals(XunleiAccountUtil.getUserId())) {
                                    Log.d("XunleiOfflineListActivity", "app user:" + bindInfo.getUserId() + ",device user:" + bindInfo.getUserId());
                                    showError(R.string.xunlei_offline_popup_download_failed_for_hasbind_other_user);
                                    AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflineTask(AssistantStatistics.DownloadResult.DEVICE_BIND_OTHERS,
                                            taskInfo.getTaskName());
                                } else {
                                    if (bindInfo.hasDisk()) {
                                        // The device MAC, not its IP, is passed on; AddTaskTask
                                        // normalizes it and matches it against bound device pids.
                                        startDownload(taskInfo, device.mac, device.name);
                                    } else {
                                        showNeedDiskDialog(device.name);
                                    }
                                }
                            } else {
                                showNeedBindDialog(device.name, result.getData().getDeviceCode(), taskInfo);
                            }
                        } else {
                            // A failed bind-info request shows the check-server dialog and reports
                            // both the failure with the device code and a GET_BIND_INFO_FAIL task
                            // result.
                            Log.d("XunleiOfflineListActivity", "get device bindinfo failed:" + result.getCode());
                            showCheckServerDialog(device.name);
                            AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportBindInfoFailed(deviceCode);
                            AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflineTask(AssistantStatistics.DownloadResult.GET_BIND_INFO_FAIL, taskInfo.getTaskName());
                        }
                    }
                });
            } else {
                Log.d("XunleiOfflineListActivity", "deviceIp is null");
                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflineTask(AssistantStatistics.DownloadResult.INVALID_DEVICE_IP,
                        taskInfo.getTaskName());
                showError(R.string.xunlei_get_device_info_failed);
                hideLoading();
            }

        }else {
            // Without a connection nothing is requested; isDeviceConnected() is called instead.
            hideLoading();
            isDeviceConnected();
        }

    }

    /**
     * Skips the bind check and uses the intent's deviceName as the label; the MAC is null, so the
     * device pid comes from the intent's pid when deviceTask is set.
     */
    public void downloadDirectly(TaskInfo taskInfo) {
        Log.d("XunleiOfflineListActivity", "start to download directly");
        showLoading();
        startDownload(taskInfo, null, deviceName);
    }

    private void startDownload(final TaskInfo taskInfo, final String deviceIp, final String deviceName) {
        if (taskInfo == null) {
            showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
            return;
        }

        // A type 5 task with no download link of its own is expanded first: a single sub-task is
        // downloaded in its place, several open the space fragment, and a failed request is
        // reported as GET_BT_FAIL.
        if (taskInfo.getTaskType() == 5 && TextUtils.isEmpty(taskInfo.getLixianUrl())) {
            showLoading();
            XunleiApi.getBtTaskList(this, XunleiAccountUtil.getToken()
                    , 1, 15, 2, taskInfo.getTaskId(), new DataCallback<CodedResult<TaskListResult>>() {
                        @Override
                        public void onData(CodedResult<TaskListResult> result) {
                            hideLoading();
                            if (result.getCode() == 0) {

                                List<TaskInfo> taskList = result.getData().getTaskList();
                                if (taskList != null && taskList.size() == 1 && taskList.get(0) != null) {
                                    AddTaskTask addTaskTask = new AddTaskTask(taskList.get(0), deviceIp, deviceName);
                                    addTaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showSpaceFragment(taskInfo.getTaskId(), taskInfo.getTaskName(), result, 1);
                                }
                            } else {
                                showError(R.string.xunlei_offline_popup_download_failed_for_getbt_task_failed);
                                Log.d("XunleiOfflineListActivity", "get bt task list failed");
                                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflineTask(AssistantStatistics.DownloadResult.GET_BT_FAIL,
                                        taskInfo.getTaskName());
                            }
                        }
                    });

        } else {
            // AddTaskTask runs on the shared thread pool executor, so several downloads can be in
            // flight at once.
            AddTaskTask addTaskTask = new AddTaskTask(taskInfo, deviceIp, deviceName);
            addTaskTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Plays a link on the device off the main thread and reports the outcome to statistics from
     * the background thread; the boolean result only drives an error toast.
     */
    private class PlayOnDeviceTask extends AsyncTask<String, Void, Boolean> {


        @Override
        protected Boolean doInBackground(String... params) {
            // Arguments are positional as passed by start: URL, task name, device IP; a missing
            // one stays an empty string.
            String url = "";
            if (params != null && params.length > 0) {
                url = params[0];
            }
            try {
                // The link is URL-decoded as UTF-8 before sending, so for example %20 becomes a
                // space; if decoding throws, the encoded text is used.
                url = URLDecoder.decode(url, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String taskName = "";
            if (params != null && params.length > 1) {
                taskName = params[1];
            }
            String deviceIp = "";
            if (params != null && params.length > 2) {
                deviceIp = params[2];
            }
            Log.d("XunleiOfflineListActivity", "play (" + url + ")to device ip :" + deviceIp);
            boolean success = RemotePlayUtil.playOnDevice(url, taskName, deviceIp);
            if (success) {
                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflinePlay(taskName, AssistantStatistics.OfflinePlayResult.SUCCESS);
            } else {
                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportOfflinePlay(taskName, AssistantStatistics.OfflinePlayResult.PROJECT_FAIL);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Only failure is shown; a successful play gives no message here.
            if (!aBoolean) {
                showError(R.string.xunlei_offline_play_failed_for_ret_false);
            }
        }

        public void start(String url, String taskName, String deviceIp) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, taskName, deviceIp);
        }
    }

    /**
     * Resolves which device and directory to download into, then creates the task. doInBackground
     * returns 0 for success, 1001 for a task with no download link and -1 for every other failure,
     * and onResult maps these to messages.
     */
    private class AddTaskTask extends AsyncTask<Void, Void, Integer> {
        private String mac;
        private String fileName;
        private TaskInfo taskInfo;
        private String devicePid;
        private String downloadPath;


        /**
         * The deviceIp argument carries a MAC address: colons are removed and letters uppercased
         * so it can prefix-match device pids, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
         * fileName is only used in the success toast.
         */
        public AddTaskTask(TaskInfo taskInfo, String deviceIp, String fileName) {
            if (deviceIp != null) {
                this.mac = deviceIp.replace(":", "").toUpperCase();
            }
            this.fileName = fileName;
            this.taskInfo = taskInfo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the work starts, so the loading popup covers the
            // whole background request chain.
            showLoading();
        }


        @Override
        protected Integer doInBackground(Void... params) {
            Log.d("XunleiOfflineListActivity", "doing add task to device");
            if (taskInfo == null) {
                return -1;
            }
            final Context context = XunleiOfflineSpaceActivity.this;
            final String taskName = taskInfo.getTaskName();
            final String downloadUrl = taskInfo.getLixianUrl();
            final String token = XunleiAccountUtil.getToken();
            // A task without a download link can't be created on the device, so 1001 is returned
            // before any network call.
            if (TextUtils.isEmpty(downloadUrl)) {
                Log.d("XunleiOfflineListActivity", "downloadUrl invalid");
                AssistantStatistics.getInstance(context).reportOfflineTask(AssistantStatistics.DownloadResult.INVALID_URL,
                        taskName);
                return 1001;
            }
            // In deviceTask mode the target comes from the intent. Otherwise the bound devices are
            // fetched and the first whose pid, uppercased, starts with the normalized MAC is
            // chosen, taking its path list as the download path.
            if (deviceTask) {
                devicePid = pid;
                downloadPath = targetPath;

            } else {
                CodedResult<List<DeviceItem>> deviceResult = XunleiApi.getBindDevices(context, token);
                if (deviceResult.getCode() == 0) {
                    List<DeviceItem> deviceItems = deviceResult.getData();
                    if (deviceItems != null && deviceItems.size() > 0) {
                        for (DeviceItem item : deviceItems) {
                            String itemPid = item != null ? item.getPid() : "";
                            if (itemPid == null || !itemPid.toUpperCase().startsWith(mac))
                                continue;
                            devicePid = itemPid;
                            downloadPath = item.getAllPath();
                            break;
                        }
                    } else {
                        Log.d("XunleiOfflineListActivity", "no binded devices ");
                    }
                } else {
                    Log.d("XunleiOfflineListActivity", "get bind devices failed:" + deviceResult.getCode());
                }
            }
            // Without a resolved pid nothing is created, INVALID_DEVICE_PID is reported and the
            // result is -1.
            if (!TextUtils.isEmpty(devicePid)) {
                Log.d("XunleiOfflineListActivity", "allpath:" + downloadPath + ",pid:" + devicePid);
                // Three requests run in parallel: space info holding the default path, free space
                // for each candidate path, and details of the download link. The latch counts one
                // per request, so await returns only after all three end, whether they succeed or
                // fail.
                final CountDownLatch latch = new CountDownLatch(3);
                ExecutorService service = Executors.newFixedThreadPool(3);
                Future<CodedResult> spaceInfoFuture = service.submit(new LatchCallable(latch) {

                    @Override
                    public CodedResult request() {
                        return XunleiApi.getDeviceSpaceInfo(context, token, devicePid);
                    }
                });

                Future<CodedResult> spaceFuture = service.submit(new LatchCallable(latch) {
                    @Override
                    public CodedResult request() {

                        // Paths arrive separated by ';' and are sent separated by ','; with no
                        // path, a code -1 result is returned without a request.
                        return TextUtils.isEmpty(downloadPath) ? new CodedResult(-1) : XunleiApi.getSpaceList(context, token, devicePid, downloadPath.replace(";", ","));
                    }
                });
                Future<CodedResult> urlFuture = service.submit(new LatchCallable(latch) {
                    @Override
                    public CodedResult request() {
                        return XunleiApi.getUrlInfo(context, token, devicePid, downloadUrl);
                    }
                });
                Log.d("XunleiOfflineListActivity", "start to request box and url info");
                try {
                    // An interrupt while waiting aborts with -1 and no task is created.
                    latch.await();
                } catch (InterruptedException e) {
                    Log.d("XunleiOfflineListActivity", "end waiting error:" + e.getMessage());
                    return -1;
                }

                Log.d("XunleiOfflineListActivity", "request box and url info has gone");
                // Each future has finished once the latch opens, so get returns at once; a failed
                // future becomes a code -1 result via getResult, and the null checks below fall
                // back to an empty default path, null link details and a file size of 0.
                CodedResult result = getResult(spaceInfoFuture);
                DeviceSpaceInfo spaceInfo = (DeviceSpaceInfo) result.getData();
                String defaultPath = spaceInfo != null ? spaceInfo.getDefaultPath() : "";
                Log.d("XunleiOfflineListActivity", "defaultpath:" + defaultPath + ",code:" + result.getCode());

                result = getResult(urlFuture);
                UrlInfo urlInfo = (UrlInfo) result.getData();
                String urlPid = urlInfo != null ? urlInfo.pid : null;
                String urlMc = urlInfo != null ? urlInfo.mc : null;
                String urlTaskName = urlInfo != null ? urlInfo.name : null;
                long fileSize = urlInfo != null ? urlInfo.fileSize : 0;

                // The name reported for the link wins; the task's own name is the fallback.
                urlTaskName = TextUtils.isEmpty(urlTaskName) ? taskName : urlTaskName;
                Log.d("XunleiOfflineListActivity", "file size:" + fileSize + ",name:" + urlTaskName + ",code:" + result.getCode());

                result = getResult(spaceFuture);
                SpaceList spaceList = (SpaceList) result.getData();
                List<SpaceList.SpaceItem> list = spaceList != null ? spaceList.spaces : null;
                Log.d("XunleiOfflineListActivity", "space list:" + list + ",code:" + result.getCode());
                // Prefer the default directory if it has room; otherwise take a directory with enough space
                String savePath = defaultPath;
                // Example with fileSize 200 and defaultPath "C/dl": for "D/a" with 500 left then
                // "C/b" with 100 left, D/a fits so savePath becomes D/a but the loop goes on; C/b
                // shares the first segment "C" with the default but is too small, so spaceNotOk is
                // set and the loop ends with D/a. Had C/b had 300 left, it would replace D/a and
                // end the search.
                if (list != null && list.size() > 0) {
                    boolean spaceNotOk = false;
                    for (SpaceList.SpaceItem pair : list) {
                        Log.d("XunleiOfflineListActivity", "path:" + (pair != null ? pair.path : "null") + ",remain:" + (pair != null ? pair.remain : "null"));
                        if (pair != null) {
                            if (isSameDir(defaultPath, pair.path)) {
                                if (pair.remain >= fileSize) {
                                    Log.d("XunleiOfflineListActivity", "find default and ok");
                                    savePath = pair.path;
                                    break;
                                }
                                Log.d("XunleiOfflineListActivity", "find default,but space not avaliable");
                                spaceNotOk = true;
                                continue;
                            }

                            if (pair.remain >= fileSize) {
                                savePath = pair.path;
                                // Once the default is known to be too small, the next fitting
                                // directory ends the search; before that, each fitting directory
                                // only replaces savePath, so a fitting default met later still
                                // wins.
                                if (spaceNotOk) {
                                    Log.d("XunleiOfflineListActivity", "find fit space dir:" + pair.path);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Counts as success only with code 0 and a true data flag; anything else is
                // reported as RET_FAIL and ends in -1.
                CodedResult<Boolean> bindResult = XunleiApi.createTask(context, token, devicePid, savePath, downloadUrl, urlTaskName, urlPid, urlMc, fileSize);
                if (bindResult.getCode() == 0 && bindResult.getData()) {
                    AssistantStatistics.getInstance(context).reportOfflineTask(AssistantStatistics.DownloadResult.SUCCESS, taskName);
                    return 0;
                } else {
                    Log.d("XunleiOfflineListActivity", "create task failed :" + bindResult.getCode());
                    AssistantStatistics.getInstance(context).reportOfflineTask(AssistantStatistics.DownloadResult.RET_FAIL,
                            taskName);
                }

            } else {
                Log.d("XunleiOfflineListActivity", "invalid device pid ");
                AssistantStatistics.getInstance(context).reportOfflineTask(AssistantStatistics.DownloadResult.INVALID_DEVICE_PID,
                        taskName);
            }
            return -1;
        }

        /**
         * Turns an interrupted or failed future into a code -1 result, so callers get a result
         * object instead of an exception.
         */
        private CodedResult getResult(Future<CodedResult> future) {
            try {
                return future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            CodedResult<BindInfo> result = new CodedResult<BindInfo>(-1);
            return result;
        }

        /**
         * Compares only the text before the first '/', e.g. "C/dl" and "C/video" match while
         * "C/dl" and "D/dl" do not. A null path, one without '/', or one starting with '/' has no
         * first segment and never matches.
         */
        private boolean isSameDir(String dirPath1, String dirPath2) {
            String p1 = null;
            int index = -1;
            if (dirPath1 != null) {
                index = dirPath1.indexOf('/');
                if (index > 0) {
                    p1 = dirPath1.substring(0, index);
                }
            }
            String p2 = null;
            if (dirPath2 != null) {
                index = dirPath2.indexOf('/');
                if (index > 0) {
                    p2 = dirPath2.substring(0, index);
                }
            }
            Log.d("XunleiOfflineListActivity", "dirPath1:" + p1 + ",dirPath2:" + p2);
            return p1 != null && p1.equals(p2);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            onResult(integer);
        }

        /**
         * Runs on the main thread: hides loading and shows the message for the code, formatting
         * the success text with fileName.
         */
        protected void onResult(Integer integer) {
            hideLoading();
            if (integer == 0) {
                showToast(String.format(getResources().getString(R.string.xunlei_offline_popup_download_success)
                        , fileName));
            } else if (integer == 1001) {
                showError(R.string.xunlei_offline_popup_download_failed_for_invalid_url);
            } else {
                showError(R.string.xunlei_offline_popup_download_failed_for_others);
            }
        }

    }

    // Runs a request and counts down the shared latch when it completes
    private abstract class LatchCallable implements Callable {
        private CountDownLatch latch;

        @Override
        public Object call() throws Exception {
            return run();
        }

        public LatchCallable(CountDownLatch latch) {
            this.latch = latch;
        }

        /**
         * countDown sits in finally so the latch drops even when request throws; without it,
         * latch.await in AddTaskTask would wait forever for that request.
         */
        public CodedResult run() throws Exception {
            CodedResult result;
            try {
                result = request();
            } finally {
                latch.countDown();
            }
            Log.d("XunleiOfflineListActivity", "end count:" + latch.getCount());
            return result;
        }

        public abstract CodedResult request();

    }

    /**
     * Showing is skipped while the popup is already visible or the activity is finishing, so
     * nested flows that each call this don't show it twice.
     */
    private void showLoading() {
        FullLoadingPopup loadingDialog = getLoadingPopup();
        if (!isFinishing() && !loadingDialog.isShowing()) {
            loadingDialog.show(getWindow().getDecorView());
        }
    }

    private void hideLoading() {
        FullLoadingPopup loadingDialog = getLoadingPopup();
        if (!isFinishing() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * One popup is created on first use and shared by every flow, which is why show and hide check
     * isShowing.
     */
    private FullLoadingPopup getLoadingPopup() {
        if (loadingPopup == null) {
            loadingPopup = new FullLoadingPopup(this);
        }
        return loadingPopup;
    }

    /**
     * Any open detail bar, status dialog or loading popup is dismissed when the activity stops, so
     * none stays attached to a window that is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (detailDialog != null && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        if (statusDialog != null && statusDialog.isShowing()) {
            statusDialog.dismiss();
        }
        if (loadingPopup != null && loadingPopup.isShowing()) {
            loadingPopup.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // In deviceTask mode the bottom floating bar is hidden again every time the window regains
        // focus.
        if (deviceTask && hasFocus) {
            hideBottomFloatingBar();
        }
    }

    /**
     * One Toast is reused; a visible one is cancelled before its text changes, so the new message
     * starts a fresh long duration instead of queueing.
     */
    private void showToast(String text) {
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        } else {
            if (toast.getView().isShown()) {
                toast.cancel();
            }
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setText(text);
            toast.show();
        }
    }

    private void showError(final int msgResId) {
        showToast(getString(msgResId));
    }

    /**
     * Confirming binds the device with the code from the bind-info reply, then calls
     * startToDownload again so the bind state is checked anew; on failure it reports FAIL and
     * hides loading.
     */
    private void showNeedBindDialog(final String deviceName, final String deviceCode, final TaskInfo taskInfo) {
        if (!isFinishing()) {
            final StatusDialog statusDialog = getStatusDialog();
            statusDialog.showNeedBind(deviceName);
            statusDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusDialog.dismiss();
                    showLoading();
                    XunleiApi.bindDevice(XunleiOfflineSpaceActivity.this, XunleiAccountUtil.getToken(), deviceName, deviceCode, new DataCallback<CodedResult<Boolean>>() {
                        @Override
                        public void onData(CodedResult<Boolean> result) {
                            if (result.getCode() == 0) {
                                startToDownload(taskInfo);
                            } else {
                                showError(R.string.xunlei_device_bind_failed);
                                AssistantStatistics.getInstance(XunleiOfflineSpaceActivity.this).reportDeviceBind(AssistantStatistics.Result.FAIL);
                                hideLoading();
                            }

                        }
                    });
                }
            });
        }
    }

    /**
     * Only informs; confirming just closes the dialog and no download is started.
     */
    private void showNeedDiskDialog(String deviceName) {
        if (!isFinishing()) {
            final StatusDialog statusDialog = getStatusDialog();
            statusDialog.showNeedDisk(deviceName);
            statusDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusDialog.dismiss();
                }
            });
        }
    }

    /**
     * Only informs; confirming just closes the dialog.
     */
    private void showCheckServerDialog(String deviceName) {
        if (!isFinishing()) {
            final StatusDialog statusDialog = getStatusDialog();
            statusDialog.showCheckServer(deviceName);
            statusDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    statusDialog.dismiss();
                }
            });
        }
    }

    /**
     * One StatusDialog serves all three states; each show call replaces its texts and confirm
     * listener.
     */
    private StatusDialog getStatusDialog() {
        if (statusDialog == null) {
            statusDialog = new StatusDialog(XunleiOfflineSpaceActivity.this);
        }
        return statusDialog;
    }


    /**
     * The cancel button always just dismisses; the caller sets the confirm listener after each
     * show.
     */
    private class StatusDialog extends CommonHitPopup {
        private String deviceName;

        public StatusDialog(Context context) {
            super(context);
            setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Each state sets title, subtitle with the device name, cancel visibility and confirm
         * button style, then shows the popup over the decor view. Only NEED_BIND offers cancel and
         * includes the signed-in account name, which is empty when there is no account.
         */
        private void applyState(DialogState state) {
            switch (state) {
                case NEED_BIND:
                    Account account = AccountHelper.getAccount(getContext());
                    String accountName = account != null ? account.name : "";
                    setTitleRes(R.string.xunlei_device_manu_bind_btn_machine_code);
                    setSubtitle(String.format(getContext().getString(R.string.xunlei_offline_popup_need_bind_subtitle), deviceName, accountName));
                    getCancelButton().setVisibility(View.VISIBLE);
                    getConfirmButton().setBackgroundResource(R.drawable.btn_button_2);
                    getConfirmButton().setTextColor(Color.WHITE);
                    break;
                case NEED_DISK:
                    setTitleRes(R.string.xunlei_offline_popup_need_disk_title);
                    setSubtitle(String.format(getContext().getString(R.string.xunlei_offline_popup_need_disk_subtitle), deviceName));
                    getCancelButton().setVisibility(View.GONE);
                    getConfirmButton().setBackgroundResource(R.drawable.btn_button_1);
                    getConfirmButton().setTextColor(XunleiOfflineSpaceActivity.this.getResources().getColor(R.color.light_black_textcolor));
                    break;
                case CHECK_SERVER:
                    setTitleRes(R.string.xunlei_get_device_info_failed_for_yuancheng_title);
                    setSubtitle(String.format(getContext().getString(R.string.xunlei_get_device_info_failed_for_yuancheng_subtitle), deviceName));
                    getCancelButton().setVisibility(View.GONE);
                    getConfirmButton().setBackgroundResource(R.drawable.btn_button_1);
                    getConfirmButton().setTextColor(XunleiOfflineSpaceActivity.this.getResources().getColor(R.color.light_black_textcolor));
                    break;
            }
            showAt(XunleiOfflineSpaceActivity.this.getWindow().getDecorView());
        }

        /**
         * The device name is stored before applyState because the subtitle is formatted from it.
         */
        void showNeedBind(String deviceName) {
            this.deviceName = deviceName;
            applyState(DialogState.NEED_BIND);
        }

        void showNeedDisk(String deviceName) {
            this.deviceName = deviceName;
            applyState(DialogState.NEED_DISK);
        }

        void showCheckServer(String deviceName) {
            this.deviceName = deviceName;
            applyState(DialogState.CHECK_SERVER);
        }
    }

    private enum DialogState {
        NEED_BIND, NEED_DISK, CHECK_SERVER
    }

    /**
     * The detail bar is created once and reused. Commit time is in seconds and is multiplied by
     * 1000 for the millisecond-based date format, the size is shown in readable units by
     * Formatter.formatFileSize, and the download link is URL-decoded as UTF-8; if decoding throws,
     * the path text is left unchanged.
     */
    public void showDetailDialog(TaskInfo taskInfo) {
        if (detailDialog == null) {
            detailDialog = new DownloadTaskDetailBar(this);
            detailDialog.setConfirmBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailDialog.dismiss();
                }
            });
        }
        if (taskInfo != null && !isFinishing()) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            detailDialog.updateResourceUpdateTimeTextView(formatter.format(taskInfo.getCommitTime() * 1000L));
            detailDialog.updateFileNameTextView(taskInfo.getTaskName());
            detailDialog.updateFileSizeTextView(Formatter.formatFileSize(this, taskInfo.getFileSize()));
            try {
                detailDialog.updateDownloadPathTextView(URLDecoder.decode(taskInfo.getDownUrl(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            detailDialog.showAtBottom(getWindow().getDecorView());
        }
    }
}
