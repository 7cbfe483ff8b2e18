/*
 * Looks up bundled drawable icons and short alias strings for known package names, and shows a
 * dialog through a pluggable factory. The icon map is filled once by the static block, and the
 * alias table is a fixed array of package/alias pairs. showIconDialog does nothing until
 * setDialogFactory has been called.
 */
package com.xiaomi.mitv.phone.tvassistant.util;

import android.app.Dialog;
import android.content.Context;

import com.xiaomi.mitv.assistantcommon.R;

import java.util.HashMap;
import java.util.Map;

public class AppIcons {

    /**
     * Static fields initialise in textual order, so this map exists before the static block below
     * adds its entries. It is public and mutable, so callers can add more entries.
     */
    public static Map<String, Integer> packageIcons = new HashMap<String, Integer>();

    public static boolean hasIcon(final String packageName) {
        return packageName != null && packageIcons.containsKey(packageName);
    }

    public static int getIcon(final String packageName) {
        // Returns 0 for a null or unknown package, so 0 means "no icon".
        return packageName != null && packageIcons.containsKey(packageName) ? packageIcons.get(packageName) : 0;
    }

    /**
     * Linear, case-insensitive scan of packageAliases. A null or unmatched name falls through
     * every pair and yields an empty string, never null.
     */
    public static String getPackageAlias(final String packageName) {
        for (String[] pairs : packageAliases) {
            if (pairs[0].equalsIgnoreCase(packageName)) {
                return pairs[1];
            }
        }
        return "";
    }

    public static DialogFactory dialogFactory;

    public interface DialogFactory {
        Dialog createDialog(Context context, String tag);
    }

    public static void setDialogFactory(DialogFactory factory) {
        dialogFactory = factory;
    }

    /**
     * The package name is passed to the factory as the dialog tag. If the factory returns null,
     * nothing is shown.
     */
    public static void showIconDialog(Context context, String packageName) {
        if (dialogFactory != null) {
            Dialog dialog = dialogFactory.createDialog(context, packageName);
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    static {
        packageIcons.put("com.evlerio.cloudalbum", R.drawable.app_system_clouda);
        packageIcons.put("com.xiaomi.mitv.settings", R.drawable.app_system_setting);
        packageIcons.put("com.xiaomi.mitv.handbook.zh.cn", R.drawable.app_system_dianshishouce);
        packageIcons.put("com.xiaomi.mimusic", R.drawable.app_system_wangluodiantai);
        packageIcons.put("com.xiaomi.tv.gallery", R.drawable.app_system_shishanghuabao);
        packageIcons.put("com.xiaomi.mitv.wfd", R.drawable.app_system_wuxianxianshi);
        packageIcons.put("com.xiaomi.mitv.systemui", R.drawable.app_system_messagecenter);
        packageIcons.put("com.xiaomi.mitv.mediaexplorer", R.drawable.app_system_mediaexplorer);
        packageIcons.put("com.cmcm.cleanmaster.tv", R.drawable.app_system_liebao);
    }

    /**
     * Each row is {package name, alias}: getPackageAlias matches index 0 and returns index 1.
     */
    public static final String packageAliases[][] = new String[][] {
            {"com.moretv.android", "tvmore"},
            {"net.myvst.v2", "vst"},
            {"com.luxtone.tuzi3", "tuzv"},
            {"com.molitv.android", "moli"},
            {"com.fanshi.tvbrowser", "tvapk"},
            {"com.youku.tv.ykew", "youku"},
    };

}
