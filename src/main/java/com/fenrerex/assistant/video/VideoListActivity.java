/*
 * Shows one VideoFilterFragment, either the newest list (argument type 1) or one topic (argument
 * type 2, with the topic id as its category), under a title bar with back and search icons.
 * onCreate picks the branch from the "type" extra and adds the fragment under a tag. The message
 * callback finds the fragment again by that tag and re-attaches it when the ott type changes.
 * onAirkanReady connects using the ip, mac and alias extras.
 */
package com.fenrerex.assistant.video;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.fenrerex.assistant.video.data.FloatingBarListener;
import com.fenrerex.assistant.video.data.VideoUIUtils;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

public class VideoListActivity extends VideoMilinkActivity2 implements FloatingBarListener {
    private String type = "";
    private String title = "";
    /**
     * onCreate overwrites this before use, and milinkListener uses it to find the fragment again.
     */
    private String fragmentTag = "newest";
    private RCTitleBarV3 titleBar;

    /**
     * Runs on every message; the fragment is refreshed only when the current ott type differs from
     * the one the fragment reports.
     */
    private MilinkActivity.MessageCallback milinkListener = new MessageCallback() {

        public void onMessage(String msg) {
            // The cast holds because both branches of onCreate add a VideoFilterFragment under
            // fragmentTag.
            VideoFilterFragment fragment = (VideoFilterFragment) VideoListActivity.this.getSupportFragmentManager().findFragmentByTag(
                    fragmentTag);
            if (fragment != null) {
                int ottType = VideoUIUtils.getOttType(VideoListActivity.this);
                if (ottType != fragment.getOttType()) {

                    // re-attach the fragment so it reloads for the new ott type
                    FragmentTransaction transaction = VideoListActivity.this.getSupportFragmentManager().beginTransaction();

                    // Detaching and then attaching in one transaction tears down and rebuilds the
                    // fragment's view while keeping the same instance and arguments, so it reloads
                    // for the new ott type.
                    transaction.detach(fragment);
                    transaction.attach(fragment);

                    transaction.commit();
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        setContentView(R.layout.video_list_activity);

        Intent intent = getIntent();
        // A missing extra gives null, which falls through to the topic branch below.
        type = intent.getStringExtra("type");
        Fragment fragmentNew = null;
        // "newest" matches in any letter case; every other value, including null, is treated as a
        // topic.
        if (type != null && type.equalsIgnoreCase("newest")) {
            Log.i("VideoListActivity", "Show 7Day Fragment");
            fragmentTag = "newest";
            fragmentNew = new VideoFilterFragment();
            Bundle b = new Bundle();
            b.putInt("type", 1);
            fragmentNew.setArguments(b);

            title = getResources().getString(R.string.video_newest_title);

        } else {
            Log.i("VideoListActivity", "Show Topic Fragment");
            fragmentTag = "Topic";
            String topic = intent.getStringExtra("topicid");
            // A missing "topicname" extra leaves title null, and it is then passed to the title
            // bar as is.
            title = intent.getStringExtra("topicname");
            Log.i("VideoListActivity", "Topic " + topic);
            Log.i("VideoListActivity", "Title " + title);
            fragmentNew = new VideoFilterFragment();
            Bundle b = new Bundle();
            b.putInt("type", 2);
            b.putString("category", topic);
            fragmentNew.setArguments(b);

            // Falls back to an empty string so reportStart never receives a null source.
            String src = intent.getStringExtra("src") == null ? "" : intent.getStringExtra("src");

            AssistantStatistics.getAppVersion().reportStart(src, "Topic", null);

        }

        // After recreation the fragment manager restores the fragment under the same tag, so
        // adding again would stack a second copy; in that case fragmentNew is just dropped.
        if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.video_list_container, fragmentNew, fragmentTag).commit();
        }

        setMessageCallback(milinkListener);

        // Must run after setContentView and after title is set, because it looks up the title bar
        // and copies title into it.
        sendSoftApInfo();

    }

    @Override
    protected void onAirkanReady() {
        super.onAirkanReady();
        if (getIntent() != null) {
            // explicit intent, get tv info from this intent
            connectByMac(getIntent().getStringExtra("ip"), getIntent().getStringExtra("mac"),
                    getIntent().getStringExtra("alias"));
        }
    }

    @Override
    protected String getActivityName() {
        return "VideoListActivity";
    }

    /**
     * The back icon calls onBackPressed, and the search icon starts the search action with
     * FLAG_ACTIVITY_SINGLE_TOP, so an instance already at the top of the stack is reused.
     */
    private void sendSoftApInfo() {
        titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftImageViewResId(R.drawable.nav_back_v3);
        titleBar.setRightImageViewResId(R.drawable.nav_search_v3);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(title);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleBar.setRightImageViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.xiaomi.tvassistant.action.START_SEARCH_ACTIVITY");
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });

        // Raises the title bar above its siblings in the layout, such as the fragment container.
        titleBar.bringToFront();

    }

    @Override
    public void hide() {
        // Called through FloatingBarListener and forwards directly to hideBottomFloatingBar.
        hideBottomFloatingBar();
    }

    @Override
    public void show2() {

    }

}
