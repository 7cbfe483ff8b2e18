/*
 * Builds the settings screen entirely in code. A title bar with a back button sits above a scroll
 * view holding a gamepad row, a device-management row, a group of switch items and a version line.
 * Rows inside one RelativeLayout are stacked by fixed view ids (102, 103, 101) that later rows
 * name in BELOW rules. Building the switch group fills settingMap through loadSettings, mapping
 * each shown title to its setting key. Toggling a switch looks the title up in that map and saves
 * the new state to the private "settings" preferences, which loadSettings also reads for each
 * item's initial state.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;
import com.xiaomi.mitv.phone.remotecontroller.ui.RCSetView;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends Activity {

    /**
     * Created in addSettingsSet; loadSettings adds its group to this view, so loadSettings can
     * only run after addSettingsSet has created it.
     */
    private RCSetView setView;
    /**
     * Maps each item title shown by setView to the setting key stored under it. It is filled by
     * loadSettings and read by the status-change listener; a repeated title keeps only the last
     * key put for it.
     */
    private Map<String, RcSettings.SettingKey> settingMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableDarkStatusBar();

        super.onCreate(savedInstanceState);
        // Must exist before createContentView runs, because addSettingsSet leads through
        // bindTriggerListener to loadSettings, which puts entries into this map.
        settingMap = new HashMap<String, RcSettings.SettingKey>();

        View contentView = createContentView();
        setContentView(contentView);
    }
    
    /**
     * Declares the seven settings shown and loads them as one group titled by setting_airkan.
     * Titles and subtitles come from resource arrays at the same indexes as the keys. The click
     * listener is attached through the field this.setView, which is the same view addSettingsSet
     * passes in.
     */
    protected void bindTriggerListener(RCSetView setView) {
        RcSettings.SettingKey[] settingKeys = new RcSettings.SettingKey[] {
        		RcSettings.SettingKey.VIBRATOR,
                RcSettings.SettingKey.PROJECT,
                RcSettings.SettingKey.IME,
                RcSettings.SettingKey.VOLUME,
                RcSettings.SettingKey.CONTINUOUSESCREENSHOT,
                RcSettings.SettingKey.TVSCREENSHOT,
                RcSettings.SettingKey.KEYGUARDRC
        };
        // Passed to loadSettings as checks, so it marks items switchable rather than giving their
        // initial on/off state. Only its first seven entries are read, because the loop runs over
        // the seven keys.
        boolean[] defaultTurns = new boolean[] {
                true, true,true,true,true,true,true,true,
        };
        final String[] titles = getResources().getStringArray(R.array.assistant_setting_titles);
        final String[] contents = getResources().getStringArray(R.array.assistant_setting_contents);

        loadSettings(getResources().getString(R.string.setting_airkan),
                        settingKeys,
                        titles,
                        contents,
                        defaultTurns);

        // Only a tap on the item whose title equals titles[0] does anything beyond logging: it
        // opens DeviceManagementActivityV4. The match is by text, so it follows whatever string
        // the resource array holds at index 0.
        this.setView.setTriggerClickListener(new RCSetView.TriggerClickListener() {
            @Override
            public void onTriggerClick(String title) {
                Log.v("SettingsActivity", "onTriggerClick:" + title);
                if (titles[0].equals(title)) {
                    Intent intent = new Intent(SettingsActivity.this,
                            DeviceManagementActivityV4.class);
                    SettingsActivity.this.startActivity(intent);
                }
            }
        });

    }

    /**
     * Protected hook for the root background resource; a subclass can override it, and
     * createContentView reads it once while building the layout.
     */
    protected int getBackgroundColor() {
        return R.color.default_bg_v2;
    }

    /**
     * Protected hook for the version line's text appearance, read by addVersionText.
     */
    protected int getContentTextStyle() {
        return R.style.assistant_setting_content_textstyle;
    }

    /**
     * Builds the title bar with a back arrow that calls onBackPressed and a height taken from
     * rc_titlebar_height. If an override returns null, createContentView adds no bar and does not
     * anchor the scroll view below one.
     */
    public View createTitleBar() {
        RCTitleBarV3 titleBar = new RCTitleBarV3(this);
        titleBar.setBackgroundResource(R.drawable.title_bar);

        titleBar.setLeftTitle("设置");
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftImageViewResId(R.drawable.btn_nav_back_v3);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                onBackPressed();
            }
        });
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.rc_titlebar_height));
        titleBar.setLayoutParams(layoutParams);
        return titleBar;
    }

    /**
     * Looks up a vendor window-flag class and its dark-status-bar constant by reflection, then
     * calls setExtraFlags on the window with that flag as both value and mask. Where the class,
     * field or method is absent, the exception is printed, the status bar keeps its default look,
     * and onCreate carries on.
     */
    private void enableDarkStatusBar() {
        Class<? extends Window> clazz = getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            int darkModeFlag = field.getInt(layoutParams);
            Method method = clazz.getMethod("setExtraFlags", int.class, int.class);
            method.invoke(getWindow(), darkModeFlag, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The root layout holds the title bar and, below it, a ScrollView whose only child is the
     * content layout. The title bar gets id 100 when it has none, because the BELOW rule needs a
     * real id to anchor the scroll view.
     */
    @SuppressLint("ResourceAsColor")
    private View createContentView() {
        RelativeLayout rootLayout = new RelativeLayout(this);
        rootLayout.setBackgroundResource(getBackgroundColor());

        View titleBar = createTitleBar();
        if(titleBar != null){
            if (titleBar.getId() == View.NO_ID || titleBar.getId() == 0) {
                titleBar.setId(100);
            }
            rootLayout.addView(titleBar);
        }

        RelativeLayout relativeContentLayout = new RelativeLayout(this);
        // Each add method places its row by id. The gamepad row (102) has no vertical rule, so it
        // sits at the top; device management (103) goes below 102; the settings view (101) goes
        // below 103; the version text goes below 101.
        addGamePadEntry(relativeContentLayout);
        addDeviceManagementEntry(relativeContentLayout);
        addSettingsSet(relativeContentLayout);
        addVersionText(relativeContentLayout);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(relativeContentLayout);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (titleBar != null) {
            layoutParams.addRule(RelativeLayout.BELOW, titleBar.getId());
        }

        rootLayout.addView(scrollView, layoutParams);
        return rootLayout;
    }

    /**
     * Creates setView with id 101, styles it and wires the preference-saving listener. It calls
     * bindTriggerListener last, which loads the items into the now-created view.
     */
    private void addSettingsSet(RelativeLayout relativeLayout){
        setView = new RCSetView(this);
        setView.setId(101);
        int margin_left_right = (int)getResources().getDimension(R.dimen.margin_70);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = margin_left_right;
        layoutParams.rightMargin = margin_left_right;
        // 103 is the device-management row's id; changing that id means changing this rule too.
        layoutParams.addRule(RelativeLayout.BELOW, 103);
        relativeLayout.addView(setView, layoutParams);

        //定制化样式
        setView.setItemHeight(R.dimen.assistant_setting_item_height);
        setView.setTitleStyle(R.style.assistant_setting_title_textstyle);
        setView.setContentStyle(R.style.assistant_setting_content_textstyle);
        setView.setDividerColor(R.color.black_6_percent);
        setView.loadSwitchBitmaps(R.drawable.setting_switch_bg_on, R.drawable.setting_switch_bg_off, R.drawable.setting_switch_on,R.drawable.setting_switch_off);
        //去掉标题
        setView.setShowGroupTitle(false);
        setView.setItemBackgrounds(R.drawable.card_break_1,
                R.drawable.card_break_2, R.drawable.card_break_3);
        int dp35 = getResources().getDimensionPixelSize(R.dimen.margin_35);
        setView.setItemMargins(dp35, dp35, 0, 0);

        // This is the same preferences file that loadSettings reads, so a toggle saved here
        // becomes the item's initial state the next time the screen is built.
        final SharedPreferences sp = getSharedPreferences("settings",Context.MODE_PRIVATE);
        setView.setSetStatusChangeListener(new RCSetView.StatusChangeListener() {
            @Override
            public void onStatusChanged(String title, boolean isOpen) {
                // Expects title to be one that loadSettings registered in settingMap, because key
                // is used below without a null check.
                RcSettings.SettingKey key = settingMap.get(title);
                Log.d("SettingsActivity", "before title :" + title + ",isOpen :" + isOpen + ",key:"+ key.getKey());

                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(key.getKey(), isOpen);
                // commit writes synchronously, so the read-back logged below sees the value just
                // stored.
                editor.commit();

                Log.d("SettingsActivity", "after value :" + sp.getBoolean(key.getKey(), false));
            }
        });

        // Replaces the margin_70 side margins set above with margin_15 on both the left and the
        // right.
        int margin_top = getResources().getDimensionPixelSize(R.dimen.margin_15);
        getResources().getDimensionPixelSize(R.dimen.margin_30);
        RelativeLayout.LayoutParams rcView_layoutParams = (RelativeLayout.LayoutParams)setView.getLayoutParams();
        rcView_layoutParams.rightMargin = margin_top;
        rcView_layoutParams.leftMargin = margin_top;
        setView.setLayoutParams(rcView_layoutParams);

        // Loads the setting items last, once setView is in the layout and styled.
        bindTriggerListener(setView);
    }

    /**
     * Adds a centered line below the settings view (id 101), padded 30 px above and below, showing
     * getVersionText. The line is empty when the version lookup failed.
     */
    private void addVersionText(RelativeLayout relativeLayout) {
        TextView versionView = new TextView(this);
        versionView.setTextAppearance(this,getContentTextStyle());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.BELOW, 101);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        versionView.setPadding(0, 30, 0, 30);
        versionView.setText(getVersionText());
        relativeLayout.addView(versionView, layoutParams);
    }

    /**
     * Builds the top row of the content: title text on the left, an arrow on the right, a
     * card_break_2 background and the height from assistant_setting_item_height. A tap first
     * reports a click statistic, then opens GamePadActivity.
     */
    private void addGamePadEntry(RelativeLayout relativeLayout) {

        RelativeLayout gamePadEntry = new RelativeLayout(this);
        gamePadEntry.setId(102);

        TextView textView = new TextView(this);
        textView.setText("游戏手柄");
        textView.setTextAppearance(this,R.style.assistant_setting_title_textstyle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_35);
        gamePadEntry.addView(textView, layoutParams);

        ImageView arrowView = new ImageView(this);
        arrowView.setBackgroundResource(R.drawable.right_arrow_picture);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_35);
        gamePadEntry.addView(arrowView, layoutParams);

        gamePadEntry.setBackgroundResource(R.drawable.card_break_2);

        int height = getResources().getDimensionPixelSize(R.dimen.assistant_setting_item_height);

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        int margin_left_right = getResources().getDimensionPixelSize(R.dimen.margin_15);
        layoutParams.leftMargin = margin_left_right;
        layoutParams.rightMargin = margin_left_right;
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_20);
        relativeLayout.addView(gamePadEntry,
                layoutParams);

        gamePadEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //统计
                AssistantStatistics.getInstance(getBaseContext()).reportClickExtra("GamePad", "Setting");
                Intent intent = new Intent(SettingsActivity.this, GamePadActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Builds the second row, id 103, placed below the gamepad row (102) with a 2 px divider along
     * its bottom edge. A tap opens DeviceManagementActivityV4, the same screen the first settings
     * item opens.
     */
    private void addDeviceManagementEntry(RelativeLayout relativeLayout){
        RelativeLayout managementEntry = new RelativeLayout(this);
        managementEntry.setId(103);

        TextView textView = new TextView(this);
        textView.setText("设备管理");
        textView.setTextAppearance(this,R.style.assistant_setting_title_textstyle);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin_35);
        managementEntry.addView(textView, layoutParams);

        ImageView arrowView = new ImageView(this);
        arrowView.setBackgroundResource(R.drawable.right_arrow_picture);
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_35);
        managementEntry.addView(arrowView, layoutParams);

        View splitView = new View(this);
        splitView.setBackgroundColor(getResources().getColor(R.color.black_6_percent));
        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, 2);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        managementEntry.addView(splitView, layoutParams);

        managementEntry.setBackgroundResource(R.drawable.card_break_1);

        int height = getResources().getDimensionPixelSize(R.dimen.assistant_setting_item_height);

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        int margin_left_right = getResources().getDimensionPixelSize(R.dimen.margin_15);
        layoutParams.leftMargin = margin_left_right;
        layoutParams.rightMargin = margin_left_right;
        layoutParams.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_25);
        layoutParams.addRule(RelativeLayout.BELOW, 102);
        relativeLayout.addView(managementEntry,
                layoutParams);


        managementEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsActivity.this, DeviceManagementActivityV4.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * Formats the package's versionName into the mitv_assistant_setting_version string. Any
     * exception, for example from the package lookup or the format call, is printed and leaves the
     * result empty.
     */
    private String getVersionText() {
        String versionName = "";
        String versionText = "";
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packInfo.versionName;
            versionText = String.format(
                    getResources().getString(R.string.mitv_assistant_setting_version), versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionText;
    }

    /**
     * Turns parallel arrays into one setView group: index i pairs keys[i] with titles[i],
     * contents[i] as subtitle and checks[i] as switchability. title, keys and titles must be
     * non-null, or an IllegalArgumentException is thrown. contents and checks may be null or
     * shorter, and an index beyond them just leaves that property unset. Example: seven keys with
     * five titles give five items, since indexes 5 and 6 have no title.
     */
    public void loadSettings(String title, RcSettings.SettingKey[] keys, String[] titles, String[] contents, boolean[] checks) {
        if (title == null || keys == null || titles == null) {
            throw new IllegalArgumentException("param should be not null!");
        }

        int count = keys.length;
        int tl = titles.length;
        int cl = contents != null ? contents.length : 0;
        int chl = checks != null ? checks.length : 0;
        List<RCSetView.Item> items = new ArrayList<RCSetView.Item>();
        SharedPreferences sp = getSharedPreferences("settings",Context.MODE_PRIVATE);

        for (int i = 0; i < count; i++) {
            RcSettings.SettingKey key = keys[i];
            // A null key, a missing title or a null title skips that index without shifting later
            // ones, so all arrays stay aligned by position.
            if (key != null && i < tl && titles[i] != null) {
                RCSetView.Item item = new RCSetView.Item();
                // A saved preference wins; when none is stored, the key's own default decides the
                // initial state.
                item.setChecked(sp.getBoolean(key.getKey(), key.isEnabledByDefault()));
                item.setTitle(titles[i]);

                // Registers the title for the status-change listener, which looks keys up by this
                // exact text.
                settingMap.put(titles[i], key);

                if (i < cl) {
                    item.setSubtitle(contents[i]);
                }
                if (i < chl) {
                    item.setSwitchable(checks[i]);
                }
                items.add(item);
            }
        }

        // All collected items go in as a single group; setView must already exist here.
        setView.addGroup(title, items);
    }

}
