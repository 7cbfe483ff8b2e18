package com.fenrerex.assistant.tools.xunlei.account;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.evlerio.util.CloudCrypto;
import com.fenrerex.assistant.tools.xunlei.data.model.BindInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.DeviceItem;
import com.fenrerex.assistant.tools.xunlei.data.model.DeviceSpaceInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.SpaceList;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskListResult;
import com.fenrerex.assistant.tools.xunlei.data.model.UrlInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.UserInfo;
import com.xiaomi.mitv.phone.tvassistant.request.CodedResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 迅雷远程下载服务：帐号绑定、用户信息、离线任务列表、设备绑定、设备空间、URL 解析和创建下载任务。
 * 云端的答复为 {"rtn":0,"data":...}，rtn 即结果码；电视上的下载程序在 9000 端口回答绑定状态。
 * 带 DataCallback 的在后台执行、在主线程回调，其余为同步调用（在后台线程里用）。
 */
public class XunleiApi {
    private static final String HOST = "http://homecloud.yuancheng.xunlei.com/";
    private static final int DEVICE_PORT = 9000;

    private interface Request<T> {
        CodedResult<T> run();
    }

    private static <T> void async(final Request<T> request, final DataCallback<CodedResult<T>> callback) {
        new AsyncTask<Void, Void, CodedResult<T>>() {
            @Override
            protected CodedResult<T> doInBackground(Void... params) {
                return request.run();
            }

            @Override
            protected void onPostExecute(CodedResult<T> result) {
                if (callback != null) {
                    callback.onData(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static JSONObject get(String base, String path, String... params) {
        Uri.Builder builder = Uri.parse(base + path).buildUpon();
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        return CloudCrypto.fetchJson(builder.build().toString());
    }

    private static int code(JSONObject response) {
        return response == null ? -1 : response.optInt("rtn", -1);
    }

    /** 小米帐号是否已绑定迅雷帐号；已绑定时记下迅雷的 token。 */
    public static void checkBind(Context context, final String account, DataCallback<CodedResult<Boolean>> callback) {
        async(new Request<Boolean>() {
            @Override
            public CodedResult<Boolean> run() {
                JSONObject response = get(HOST, "checkbind", "account", account);
                if (code(response) != 0) {
                    return new CodedResult<Boolean>(code(response));
                }
                JSONObject data = response.optJSONObject("data");
                boolean bound = data != null && data.optBoolean("bound");
                if (bound) {
                    XunleiAccountUtil.setToken(data.optString("token", null));
                }
                XunleiAccountUtil.setBound(bound);
                return new CodedResult<Boolean>(0, bound);
            }
        }, callback);
    }

    public static void getUserInfo(Context context, final String token, DataCallback<CodedResult<UserInfo>> callback) {
        async(new Request<UserInfo>() {
            @Override
            public CodedResult<UserInfo> run() {
                JSONObject response = get(HOST, "userinfo", "token", token);
                JSONObject d = response == null ? null : response.optJSONObject("data");
                if (code(response) != 0 || d == null) {
                    return new CodedResult<UserInfo>(code(response) == 0 ? -1 : code(response));
                }
                return new CodedResult<UserInfo>(0, new UserInfo(d.optString("userid"), d.optString("nickname"),
                        d.optString("gender"), d.optBoolean("fake"), d.optBoolean("vip"), d.optInt("level"),
                        d.optString("expire"), d.optString("figure50"), d.optString("figure100"),
                        d.optString("figure300"), d.optString("xltype"), d.optString("xlaccount")));
            }
        }, callback);
    }

    public static void getTaskList(Context context, final String token, final int page, final int pageSize,
                                   final int type, DataCallback<CodedResult<TaskListResult>> callback) {
        async(new Request<TaskListResult>() {
            @Override
            public CodedResult<TaskListResult> run() {
                return taskList(get(HOST, "tasklist", "token", token, "page", String.valueOf(page),
                        "pagesize", String.valueOf(pageSize), "type", String.valueOf(type)));
            }
        }, callback);
    }

    /** 一个 BT 任务里的文件。 */
    public static void getBtTaskList(Context context, final String token, final int page, final int pageSize,
                                     final int type, final String taskId, DataCallback<CodedResult<TaskListResult>> callback) {
        async(new Request<TaskListResult>() {
            @Override
            public CodedResult<TaskListResult> run() {
                return taskList(get(HOST, "bttasklist", "token", token, "taskid", taskId, "page", String.valueOf(page),
                        "pagesize", String.valueOf(pageSize), "type", String.valueOf(type)));
            }
        }, callback);
    }

    private static CodedResult<TaskListResult> taskList(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (code(response) != 0 || data == null) {
            return new CodedResult<TaskListResult>(code(response) == 0 ? -1 : code(response));
        }
        List<TaskInfo> tasks = new ArrayList<TaskInfo>();
        JSONArray list = data.optJSONArray("tasks");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.optJSONObject(i);
            tasks.add(new TaskInfo(t.optString("name"), t.optString("taskid"), t.optLong("size"),
                    t.optString("dcdn_url"), t.optString("lixian_url"), t.optString("short_lixian_url"),
                    t.optString("cookie"), t.optLong("done_time"), t.optLong("download_time"),
                    t.optLong("start_time"), t.optLong("commit_time"), t.optLong("progress"),
                    t.optInt("status"), t.optLong("speed"), t.optInt("attribute"), t.optInt("type")));
        }
        return new CodedResult<TaskListResult>(0, new TaskListResult(data.optInt("total", tasks.size()), tasks));
    }

    /** 电视上的下载程序：是否已绑定、绑定的用户、有没有磁盘、激活码。 */
    public static void getBindInfo(Context context, final String deviceIp, DataCallback<CodedResult<BindInfo>> callback) {
        async(new Request<BindInfo>() {
            @Override
            public CodedResult<BindInfo> run() {
                JSONObject response = get("http://" + deviceIp + ":" + DEVICE_PORT + "/", "getsysinfo");
                JSONObject d = response == null ? null : response.optJSONObject("data");
                if (code(response) != 0 || d == null) {
                    return new CodedResult<BindInfo>(code(response) == 0 ? -1 : code(response));
                }
                return new CodedResult<BindInfo>(0, new BindInfo(d.optBoolean("bound"), d.optString("userid", null),
                        d.optBoolean("disk"), d.optString("code")));
            }
        }, callback);
    }

    public static void bindDevice(Context context, final String token, final String deviceName, final String deviceCode,
                                  DataCallback<CodedResult<Boolean>> callback) {
        async(new Request<Boolean>() {
            @Override
            public CodedResult<Boolean> run() {
                JSONObject response = get(HOST, "bind", "token", token, "boxname", deviceName, "key", deviceCode);
                return code(response) == 0 ? new CodedResult<Boolean>(0, true) : new CodedResult<Boolean>(code(response));
            }
        }, callback);
    }

    public static CodedResult<List<DeviceItem>> getBindDevices(Context context, String token) {
        JSONObject response = get(HOST, "listPeer", "token", token);
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (code(response) != 0 || data == null) {
            return new CodedResult<List<DeviceItem>>(code(response) == 0 ? -1 : code(response));
        }
        List<DeviceItem> devices = new ArrayList<DeviceItem>();
        JSONArray list = data.optJSONArray("peers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.optJSONObject(i);
            devices.add(new DeviceItem(p.optString("pid"), p.optString("name"), p.optString("path")));
        }
        return new CodedResult<List<DeviceItem>>(0, devices);
    }

    public static CodedResult<DeviceSpaceInfo> getDeviceSpaceInfo(Context context, String token, String pid) {
        JSONObject response = get(HOST, "boxSpace", "token", token, "pid", pid);
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (code(response) != 0 || data == null) {
            return new CodedResult<DeviceSpaceInfo>(code(response) == 0 ? -1 : code(response));
        }
        return new CodedResult<DeviceSpaceInfo>(0, new DeviceSpaceInfo(data.optString("default_path")));
    }

    /** paths: the device's download paths, "," between them. */
    public static CodedResult<SpaceList> getSpaceList(Context context, String token, String pid, String paths) {
        JSONObject response = get(HOST, "spacelist", "token", token, "pid", pid, "paths", paths);
        JSONObject data = response == null ? null : response.optJSONObject("data");
        if (code(response) != 0 || data == null) {
            return new CodedResult<SpaceList>(code(response) == 0 ? -1 : code(response));
        }
        SpaceList spaceList = new SpaceList();
        JSONArray list = data.optJSONArray("spaces");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            spaceList.spaces.add(new SpaceList.SpaceItem(s.optString("path"), s.optLong("remain")));
        }
        return new CodedResult<SpaceList>(0, spaceList);
    }

    public static CodedResult<UrlInfo> getUrlInfo(Context context, String token, String pid, String url) {
        JSONObject response = get(HOST, "urlResolve", "token", token, "pid", pid, "url", url);
        JSONObject d = response == null ? null : response.optJSONObject("data");
        if (code(response) != 0 || d == null) {
            return new CodedResult<UrlInfo>(code(response) == 0 ? -1 : code(response));
        }
        return new CodedResult<UrlInfo>(0, new UrlInfo(d.optString("cid"), d.optString("mc"), d.optString("name"),
                d.optLong("size")));
    }

    public static CodedResult<Boolean> createTask(Context context, String token, String pid, String path, String url,
                                                  String name, String cid, String mc, long fileSize) {
        JSONObject response = get(HOST, "createTask", "token", token, "pid", pid, "path", path, "url", url,
                "name", name, "cid", cid, "mc", mc, "size", String.valueOf(fileSize));
        return code(response) == 0 ? new CodedResult<Boolean>(0, true) : new CodedResult<Boolean>(code(response), false);
    }
}
