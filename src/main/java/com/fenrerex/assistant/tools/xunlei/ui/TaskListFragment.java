package com.fenrerex.assistant.tools.xunlei.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.xunlei.XunleiOfflineSpaceActivity;
import com.fenrerex.assistant.tools.xunlei.account.DataCallback;
import com.fenrerex.assistant.tools.xunlei.account.XunleiAccountUtil;
import com.fenrerex.assistant.tools.xunlei.account.XunleiApi;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskListResult;
import com.fenrerex.assistant.tools.xunlei.data.model.UserInfo;
import com.xiaomi.mitv.phone.tvassistant.request.CodedResult;

/**
 * 离线空间的任务列表：先确认小米帐号已授权迅雷（没有则打开授权页），取迅雷用户，再列出离线任务。
 */
public class TaskListFragment extends Fragment {
    private TaskAdapter adapter;
    private TextView status;
    private TextView user;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xunlei_task_list_fragment, container, false);
        status = (TextView) view.findViewById(R.id.xunlei_task_status);
        user = (TextView) view.findViewById(R.id.xunlei_user_name);
        adapter = new TaskAdapter((XunleiOfflineSpaceActivity) getActivity());
        ((ListView) view.findViewById(R.id.xunlei_task_list)).setAdapter(adapter);
        authorize();
        return view;
    }

    private void authorize() {
        status.setText(R.string.xunlei_task_loading);
        XunleiAccountUtil.checkAndAuthorize(getActivity(), new XunleiAccountUtil.AuthCallback() {
            @Override
            public void onAuthResult(boolean result, int code) {
                if (result && getActivity() != null) {
                    loadUser();
                } else {
                    status.setText(R.string.xunlei_task_auth_failed);
                }
            }
        });
    }

    private void loadUser() {
        XunleiApi.getUserInfo(getActivity(), XunleiAccountUtil.getToken(), new DataCallback<CodedResult<UserInfo>>() {
            @Override
            public void onData(CodedResult<UserInfo> result) {
                if (result.getCode() == 0) {
                    XunleiAccountUtil.setUserId(result.getData().getUserId());
                    user.setText(result.getData().getNickName());
                }
                loadTasks();
            }
        });
    }

    private void loadTasks() {
        XunleiApi.getTaskList(getActivity(), XunleiAccountUtil.getToken(), 1, 100, 2,
                new DataCallback<CodedResult<TaskListResult>>() {
                    @Override
                    public void onData(CodedResult<TaskListResult> result) {
                        if (getActivity() == null) {
                            return;
                        }
                        if (result.getCode() == 0) {
                            ((XunleiOfflineSpaceActivity) getActivity()).setTotal(result.getData().getTotal());
                            adapter.setTasks(result.getData().getTaskList());
                            status.setText(adapter.getCount() == 0 ? getString(R.string.xunlei_task_empty) : "");
                        } else {
                            status.setText(R.string.xunlei_task_load_failed);
                        }
                    }
                });
    }
}
