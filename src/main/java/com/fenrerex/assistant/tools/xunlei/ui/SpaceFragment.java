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
import com.fenrerex.assistant.tools.xunlei.data.model.TaskInfo;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskListResult;
import com.xiaomi.mitv.phone.tvassistant.request.CodedResult;

import java.util.List;

/** 一个 BT 任务里的文件（任务名为标题），行的动作同任务列表。 */
public class SpaceFragment extends Fragment {
    private List<TaskInfo> tasks;
    private int selectTaskNo;
    private TaskAdapter adapter;
    private ListView list;

    /** The framework's, when it brings the fragment back; the task comes from the arguments. */
    public SpaceFragment() {
    }

    public SpaceFragment(String pid, String taskName) {
        Bundle args = new Bundle();
        args.putString("pid", pid);
        args.putString("taskName", taskName);
        setArguments(args);
    }

    /** selectTaskNo: the file (from 1) to show first. */
    public void setData(CodedResult<TaskListResult> result, int selectTaskNo) {
        this.tasks = result != null && result.getData() != null ? result.getData().getTaskList() : null;
        this.selectTaskNo = selectTaskNo;
        show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xunlei_task_list_fragment, container, false);
        ((TextView) view.findViewById(R.id.xunlei_user_name)).setText(getArguments().getString("taskName"));
        adapter = new TaskAdapter((XunleiOfflineSpaceActivity) getActivity());
        list = (ListView) view.findViewById(R.id.xunlei_task_list);
        list.setAdapter(adapter);
        show();
        return view;
    }

    private void show() {
        if (adapter != null) {
            adapter.setTasks(tasks);
            list.setSelection(Math.max(0, selectTaskNo - 1));
        }
    }
}
