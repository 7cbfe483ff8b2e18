/*
 * Floating bottom bar that shows device connection, Wi-Fi, power-on and playback state. The
 * setters only store the status code and the device name, IP, playing title, remote flag and hint.
 * Nothing is drawn until updateStatus runs. updateStatus starts from a not-connected default built
 * from the current Wi-Fi SSID, then overrides the title, colours, icon and subtitle for each
 * status code. Play controls are toggled separately through setPlayControlsVisible.
 */
package com.xiaomi.mitv.phone.tvassistant.ui.popup;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xiaomi.mitv.assistantcommon.R;

public class FloatingBottomBarPopup extends PopupWindow {

    private ImageView connectIcon,loadingIcon, playButton;
    private TextView titleView, subtitleView;
    private Context context;
    private ProgressBar playProgress;
    private ViewGroup titleGroup;

    /**
     * Starts at 0, which updateStatus renders as the default; codes it does not handle also fall
     * back to that default.
     */
    private int status = 0;//bottom bar 状态
    private String deviceName = "";//如果已连接设备，该字段存储设备名称
    private String deviceIp = "";//如果正在连接设备，该字段存储设备ip
    private String playingTitle = "";//如果正在播放，该字段存储视频名称
    private boolean remoteConnected = false;//标记是否是远程连接，只针对“已连接”状态
    private String connectedHint = "";//在已连接状态下显示的说明文字

    /**
     * Resolved once in the constructor and reused by every updateStatus call.
     */
    private int textColor3,textColor6,textColor9;
    private int subtitleColor;

    public FloatingBottomBarPopup(Context context) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_floating_bottom_bar, null));
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(context.getResources().getDimensionPixelSize(R.dimen.common_floatingbar_height));
        this.setAnimationStyle(R.style.pop_bottombar_style);
        this.context = context;

        textColor3 = context.getResources().getColor(R.color.global_text_3);
        textColor6 = context.getResources().getColor(R.color.global_text_6);
        textColor9 = context.getResources().getColor(R.color.global_text_9);
        subtitleColor = context.getResources().getColor(R.color.bottom_bar_subtitle_color);

        findViews();
        // Play controls start hidden until a caller turns them on.
        setPlayControlsVisible(false);
    }

    public void setStatus(int status) {
        this.status = status;
    }


    //播放设备时显示播放按钮、设备播放状态进度条
    public void setPlayControlsVisible(boolean visible){
        // INVISIBLE rather than GONE keeps the views' layout space.
        playProgress.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
        playButton.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPlayingTitle(String playingTitle) {
        this.playingTitle = playingTitle;
    }

    public ViewGroup getTitleGroup(){
        return titleGroup;
    }

    private WifiManager wifiManager;
    private void findViews(){
        // Obtained here, so getWifiSsid relies on findViews having run, which the constructor
        // ensures.
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        View contentView = this.getContentView();

        titleGroup = (ViewGroup)contentView.findViewById(R.id.popup_floating_title_group);
        connectIcon = (ImageView) contentView.findViewById(R.id.popup_floating_device_connect_imageview);
        loadingIcon = (ImageView) contentView.findViewById(R.id.popup_floating_loading_imageview);
        playButton = (ImageView) contentView.findViewById(R.id.popup_floating_device_media_play_button);
        titleView = (TextView) contentView.findViewById(R.id.popup_floating_title_textview);
        subtitleView = (TextView) contentView.findViewById(R.id.popup_floating_subtitle_textview);
        playProgress = (ProgressBar) contentView.findViewById(R.id.popup_floating_video_playing_progressbar);
    }

    public ProgressBar getPlayProgress() {
        return playProgress;
    }

    public ImageView getPlayButton() {
        return playButton;
    }

    public ImageView getConnectIcon() {
        return connectIcon;
    }

    public int getStatus() {
        return status;
    }

    public void updateStatus(){
        Log.e("DeviceConnectTipsV4: ", "updateStatus: "+status);
        String title = "请先连接设备";
        String ssid = getWifiSsid();
        // For an SSID of HomeNet the subtitle ends in HomeNet; an empty SSID switches to the
        // no-Wi-Fi text.
        String subtitle = "当前WiFi:" + ssid;
        if(ssid == null || ssid.trim().equals("")){
            subtitle = "未连接WiFi";
        }
        int titleColor = textColor9, subtitleColor = textColor9;
        int drawableId = R.drawable.bottom_bar_device_not_connected;

        // Every update first resets both icons, so the spinner started for status 50 stops on any
        // later update.
        connectIcon.setVisibility(View.VISIBLE);
        loadingIcon.setVisibility(View.INVISIBLE);
        loadingIcon.clearAnimation();

        // Codes 0, 1 and 2 keep the default title, subtitle, grey colours and not-connected icon.
        if (status == 0 || status == 1 || status == 2){
            //默认显示

        } else if (status == 50){//正在连接设备
            // While connecting, the title shows deviceIp and a rotating loading icon replaces the
            // connect icon.
            title = "正在连接: " + deviceIp;
            connectIcon.setVisibility(View.INVISIBLE);
            titleColor = textColor6;
            //启动旋转动画
            loadingIcon.setVisibility(View.VISIBLE);
            loadingIcon.startAnimation(AnimationUtils.loadAnimation( context, R.anim.rotate));
        } else if (status == 51){//设备连接失败
            title = "设备连接失败";
        } else if (status == 52){//设备连接成功
            title = "设备连接成功";
        } else if (status == 3) {//已连接设备,未播放
            // For code 3 the title prefix depends on remoteConnected, and the subtitle switches to
            // the remote-control text in the subtitle colour.
            title = remoteConnected? "已远程连接：" + deviceName: "已连接："+deviceName;
            titleColor = textColor3;
            drawableId = R.drawable.bottom_bar_device_connected;
            subtitleColor = this.subtitleColor;
            subtitle = "进入遥控器";
        } else if (status == 4) {//已连接设备。不限制未播放
            title = "已远程连接："+deviceName;
            titleColor = textColor3;
            drawableId = R.drawable.bottom_bar_device_connected;
            subtitleColor = this.subtitleColor;
            // Code 4 always uses the remote prefix; connectedHint must not be null here, and its
            // default empty value falls back to the remote-control text.
            subtitle = connectedHint.isEmpty()? "进入遥控器": connectedHint;
        } else if (status == 104) {
            title  ="尝试切换Wi-Fi并连接新设备";
        } else if (status == 105) {
            title  ="Wi-Fi连接成功";
        } else if (status == 106) {
            title  ="Wi-Fi连接失败，请尝试手动切换网络";
        } else if (status == 60) {//正在播放设备
            title = deviceName;
            titleColor = textColor3;
            drawableId = R.drawable.bottom_bar_device_connected;
            subtitle = "正在播放： " + playingTitle;
        } else if (status == 80){//正在尝试开机
            title = "正在尝试开机...";
        } else if (status == 82){//开机成功
            title = "开机成功";
        } else if (status == 106){//开机失败
            title = "开机失败，请打开设备电源";
        }

        if(status != 3){

        }

        // All branches only pick values; the views are written once here.
        titleView.setText(title);
        titleView.setTextColor(titleColor);
        subtitleView.setText(subtitle);
        subtitleView.setTextColor(subtitleColor);
        connectIcon.setImageResource(drawableId);

    }

    public void setDeviceIp(String deviceIp) {
        this.deviceIp = deviceIp;
    }

    public void setRemoteConnected(boolean remoteConnected) {
        this.remoteConnected = remoteConnected;
    }

    public void setConnectedHint(String connectedHint) {
        this.connectedHint = connectedHint;
    }

    private String getWifiSsid(){
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if(wifiInfo != null) {
            String ssid = wifiInfo.getSSID();
            // A quoted SSID such as "HomeNet" returns HomeNet; an unquoted value, or one with
            // nothing between the quotes, returns an empty string.
            if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 2) {
                return ssid.substring(1, ssid.length() - 1);
            }
        }
        return "";
    }
}
