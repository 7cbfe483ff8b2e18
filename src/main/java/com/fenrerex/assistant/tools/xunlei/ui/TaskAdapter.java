package com.fenrerex.assistant.tools.xunlei.ui;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrerex.assistant.tools.R;
import com.fenrerex.assistant.tools.xunlei.XunleiOfflineSpaceActivity;
import com.fenrerex.assistant.tools.xunlei.data.model.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/** 离线任务的行：名称和大小；点行在电视上播放，点“下载到电视”下载，长按看详情。 */
class TaskAdapter extends BaseAdapter {
    private final XunleiOfflineSpaceActivity activity;
    private final List<TaskInfo> tasks = new ArrayList<TaskInfo>();

    TaskAdapter(XunleiOfflineSpaceActivity activity) {
        this.activity = activity;
    }

    void setTasks(List<TaskInfo> list) {
        tasks.clear();
        if (list != null) {
            tasks.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public TaskInfo getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : View.inflate(activity, R.layout.xunlei_task_item, null);
        final TaskInfo task = getItem(position);
        ((TextView) view.findViewById(R.id.xunlei_task_name)).setText(task.getTaskName());
        ((TextView) view.findViewById(R.id.xunlei_task_size)).setText(Formatter.formatFileSize(activity, task.getFileSize()));
        view.findViewById(R.id.xunlei_task_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity.isDeviceTask()) {
                    activity.downloadDirectly(task);
                } else {
                    activity.startToDownload(task);
                }
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onTaskClicked(task);
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.showDetailDialog(task);
                return true;
            }
        });
        return view;
    }
}
