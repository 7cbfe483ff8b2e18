/*
 * Adds an app-overview adapter to AppBaseView's list and wraps its data operations. setAdapter
 * must come first: until then appends, clears and refreshes do nothing, getData returns null and
 * getDataCount returns 0.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.xiaomi.mitv.phone.remotecontroller.common.ui.ListDataAdapter;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.util.List;

public class AppListView extends AppBaseView {
    private ListDataAdapter<AppInfo.AppOverview> adapter;

    public AppListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AppListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppListView(Context context) {
        super(context);
    }

    public void appendData(List<AppInfo.AppOverview> datalist) {
        // Null or empty input is ignored, so the adapter is not touched.
        if (adapter == null || datalist == null || datalist.size() <= 0) {
            return;
        }

        adapter.addItems(datalist);
    }

    public void appendData(AppInfo.AppOverview[] datalist) {
        if (adapter == null || datalist == null || datalist.length <= 0) {
            return;
        }

        adapter.addItems(datalist);
    }

    public void clearData() {
        if (adapter != null) {
            adapter.clear();
        }
    }

    public void refreshData() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public List<AppInfo.AppOverview> getData() {
        if (adapter != null) {
            return adapter.getItems();
        } else {
            return null;
        }
    }

    public void setAdapter(ListDataAdapter<AppInfo.AppOverview> adapter) {
        this.adapter = adapter;
        // The same adapter backs the list, so the rows reflect what appendData and clearData
        // change.
        this.getListView().setAdapter(adapter);
    }

    public int getDataCount() {
        return adapter != null ? adapter.getItems().size() : 0;
    }
}
