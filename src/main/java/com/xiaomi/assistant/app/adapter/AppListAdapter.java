package com.xiaomi.assistant.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.xiaomi.assistant.app.R;
import com.xiaomi.assistant.app.brief.AppInfoDelegate;
import com.xiaomi.assistant.app.brief.AppInstallInfo.InstallState;
import com.xiaomi.assistant.app.brief.DbAppBriefInfo;
import com.xiaomi.assistant.app.brief.SfAppBriefInfo;
import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.rpc.Callback2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 第三方商店搜索到的app列表：安装或打开
 */
public class AppListAdapter extends BaseAdapter {
    private final Context context;
    private final boolean showDescription;
    private final List<AppInfoDelegate> apps = new ArrayList<AppInfoDelegate>();

    public AppListAdapter(Context context, boolean showDescription) {
        this.context = context;
        this.showDescription = showDescription;
    }

    /**
     * @param storeApp 是否来自沙发管家（安装类型3），否则来自当贝市场（安装类型1）
     */
    public void add(AppInfoDelegate app, boolean storeApp) {
        if (app != null && app.getPackageName() != null) {
            apps.add(app);
        }
    }

    public void setStoreApps(List<SfAppBriefInfo> list, Set<String> installedPackages) {
        for (SfAppBriefInfo app : list) {
            add(withState(new AppInfoDelegate(app), installedPackages), true);
        }
    }

    public void setSearchApps(List<DbAppBriefInfo> list, Set<String> installedPackages) {
        for (DbAppBriefInfo app : list) {
            add(withState(new AppInfoDelegate(app), installedPackages), false);
        }
    }

    private static AppInfoDelegate withState(AppInfoDelegate app, Set<String> installedPackages) {
        if (installedPackages != null && installedPackages.contains(app.getPackageName())) {
            app.setInstallState(InstallState.OPEN);
        }
        return app;
    }

    private InstallState computeState(AppInfoDelegate app) {
        AppOperationManager manager = AppOperationManager.getInstance();
        if (manager.containsLocalApp(app.getPackageName())) {
            return manager.isLocalAppOutdated(app.getPackageName(), app.getVersionCode())
                    ? InstallState.UPDATE : InstallState.OPEN;
        }
        if (manager.isInstalling(app.getPackageName())) {
            return InstallState.INSTALLING;
        }
        return app.getInstallState() == InstallState.OPEN ? InstallState.OPEN : InstallState.INSTALL;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppInfoDelegate getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.app_listview_item, parent, false);
        }
        final AppInfoDelegate app = getItem(position);
        app.setInstallState(computeState(app));
        ((TextView) convertView.findViewById(R.id.app_name_text)).setText(app.getName());
        ((TextView) convertView.findViewById(R.id.app_version_text)).setText(
                String.format(context.getString(R.string.app_version), app.getVersionName()));
        TextView describe = (TextView) convertView.findViewById(R.id.app_describe_text);
        describe.setText(app.getCategory() + "|" + app.getDescription());
        describe.setVisibility(showDescription ? View.VISIBLE : View.GONE);
        ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon_image);
        icon.setImageResource(R.drawable.app_default_square_icon);
        ImageLoader.getInstance().displayImage(app.getIconUrl(), icon);

        ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.app_install_progressbar);
        TextView progressText = (TextView) convertView.findViewById(R.id.app_progress_hittext);
        TextView action = (TextView) convertView.findViewById(R.id.app_status_text);
        boolean installing = app.getInstallState() == InstallState.INSTALLING
                || app.getInstallState() == InstallState.WAITING;
        progress.setVisibility(installing ? View.VISIBLE : View.GONE);
        progressText.setVisibility(installing ? View.VISIBLE : View.GONE);
        progressText.setText(R.string.app_listitem_installing);
        action.setVisibility(installing ? View.GONE : View.VISIBLE);
        action.setText(app.getInstallState() == InstallState.OPEN ? R.string.app_open
                : app.getInstallState() == InstallState.UPDATE ? R.string.app_update : R.string.app_install);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (app.getInstallState() == InstallState.OPEN) {
                    AppOperationManager.getInstance().openApp2(app.getPackageName(), new Callback2() {
                        @Override
                        public void onSuccess(String result, byte[] data) {
                        }

                        @Override
                        public void onFailure(int code, String msg) {
                        }
                    });
                } else {
                    app.setInstallState(InstallState.WAITING);
                    AppOperationManager.getInstance().installApp(app.getPackageName(), app.getAppId(),
                            app.isStoreApp() ? 3 : 1);
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }
}
