package com.fenrerex.assistant.tools;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenrerex.assistant.tools.item.TitledItem;
import com.fenrerex.assistant.tools.ui.ToolGridView;
import com.xiaomi.mitv.assistantcommon.login.JsonStorage;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.StrictScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * 百宝箱：工具格子放在可滚动的页面里。每个工具的 id 是它的图标资源；宿主用
 * setOnItemClickListener 接管点击，没接管的由工具自己打开（电视帐号、迅雷离线下载）。
 */
public class ToolBox {
    private final Activity activity;
    private final StrictScrollView view;
    private final ToolGridView grid;

    public ToolBox(final Activity activity) {
        this.activity = activity;
        grid = new ToolGridView(activity, 3);
        grid.setItems(createItems());
        view = new StrictScrollView(activity);
        view.addView(grid);
        view.setContentView(grid);
    }

    private List<TitledItem> createItems() {
        List<TitledItem> items = new ArrayList<TitledItem>();
        items.add(item(R.drawable.icon_localpicture, R.string.tool_local_picture, null));
        items.add(item(R.drawable.icon_localvideo, R.string.tool_local_video, null));
        items.add(item(R.drawable.icon_localapp, R.string.tool_local_app, null));
        items.add(item(R.drawable.icon_screenshot, R.string.tool_screenshot, null));
        items.add(item(R.drawable.icon_wifihot, R.string.tool_wifi_hotspot, null));
        items.add(item(R.drawable.icon_remote_login, R.string.tool_remote_login,
                "com.fenrerex.assistant.tools.RemoteLoginActivity"));
        TitledItem xunlei = item(R.drawable.icon_xunlei, R.string.tool_xunlei_offline,
                "com.fenrerex.assistant.tools.xunlei.XunleiOfflineSpaceActivity");
        xunlei.setChecked(JsonStorage.getPrefs(activity).getBoolean("xunLei_offline", true));
        items.add(xunlei);
        TitledItem store = item(R.drawable.icon_store, R.string.tool_store, null);
        store.setChecked(JsonStorage.getPrefs(activity).getBoolean("mi_store", true));
        items.add(store);
        items.add(item(R.drawable.icon_share_app, R.string.tool_share_app, null));
        return items;
    }

    private TitledItem item(int icon, int title, final String activityClass) {
        View.OnClickListener open = activityClass == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("com.fenrerex.assistant.tools.xunlei.XunleiOfflineSpaceActivity".equals(activityClass)) {
                    JsonStorage.getPrefs(activity).edit().putBoolean("xunLei_offline", false).apply();
                    v.findViewById(R.id.tool_new_point).setVisibility(View.GONE);
                }
                activity.startActivity(new Intent().setClassName(activity, activityClass));
            }
        };
        return new TitledItem(icon, activity.getString(title), null, null, null, icon, 0, open);
    }

    public View getView() {
        return view;
    }

    public void setOnItemClickListener(ToolGridView.OnItemClickListener listener) {
        grid.setOnItemClickListener(listener);
    }
}
