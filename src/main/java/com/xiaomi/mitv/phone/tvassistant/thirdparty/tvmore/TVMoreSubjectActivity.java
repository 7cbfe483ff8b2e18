/*
 * Lists the videos of one subject. onCreate reads the "subjectId" and "subjectName" extras, titles
 * the page, and runs LoadSubjectTask in the background when the id is non-empty; otherwise it
 * shows the empty view at once. Tapping an item on a connected device plays it through the source
 * app. For a nested subject it instead starts another instance of this activity with that item's
 * name and id, so subjects are browsed level by level.
 */
package com.xiaomi.mitv.phone.tvassistant.thirdparty.tvmore;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fenrerex.assistant.video.adapter.VideoListAdapter;
import com.fenrerex.assistant.video.data.VideoUtils;
import com.fenrerex.assistant.video.model.VideoInfo;
import com.fenrerex.assistant.video.model.VideoShortcut;
import com.xiaomi.mitv.phone.tvassistant.thirdparty.BaseThirdAppActivity;
import com.xiaomi.mitv.phone.tvassistant.ui.AppInstallDialog;
import com.xiaomi.mitv.phone.tvassistant.util.ThirdPartyAppUtils;

import java.util.ArrayList;

public class TVMoreSubjectActivity extends BaseThirdAppActivity {
    private VideoListAdapter adapter = null;
    private String subjectId;
    private String subjectName;

    @Override
    protected void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        this.subjectId = getIntent().getStringExtra("subjectId");
        this.subjectName = getIntent().getStringExtra("subjectName");
        setPageTitle(this.subjectName);
        this.adapter = new VideoListAdapter(getBaseContext());
        this.adapter.setItemClickListener(new SubjectItemClickListener());
        listView.setAdapter(this.adapter);
        // A null or empty id skips the request entirely and goes straight to the empty view.
        if ((this.subjectId != null) && (this.subjectId.length() != 0)) {
            showLoadingView();
            new LoadSubjectTask().execute(new Void[0]);
            return;
        }
        showEmptyView();
    }

    private class LoadSubjectTask extends AsyncTask<Void, Void, ArrayList<VideoInfo>> {
        LoadSubjectTask() {
        }

        @Override
        protected ArrayList<VideoInfo> doInBackground(Void[] paramArrayOfVoid) {
            // The result of getSubjectVideos is cast to ArrayList; a null return passes the cast
            // and falls through to the empty or error view in onPostExecute.
            return (ArrayList) TvMoreRequest.getSubjectVideos(TVMoreSubjectActivity.this.getApplicationContext(), TVMoreSubjectActivity.this.subjectId);
        }

        @Override
        protected void onPostExecute(ArrayList<VideoInfo> paramArrayList) {
            super.onPostExecute(paramArrayList);
            Log.d("TVMoreSubjectActivity", "onPostExecute");
            if ((paramArrayList != null) && (paramArrayList.size() != 0)) {
                // Both calls run within the same UI-thread callback, so no frame is drawn between
                // showing the content view and filling the adapter.
                TVMoreSubjectActivity.this.showContentView();
                TVMoreSubjectActivity.this.adapter.setData(paramArrayList);
                return;
            }
            // Nothing loaded: empty view when the network is up, error view otherwise
            if (TVMoreSubjectActivity.this.isNetworkAvailable()) {
                TVMoreSubjectActivity.this.showEmptyView();
                return;
            }
            TVMoreSubjectActivity.this.showErrorView();
        }
    }

    class SubjectItemClickListener implements View.OnClickListener {
        SubjectItemClickListener() {
        }

        @Override
        public void onClick(View paramView) {
            if (!isDeviceConnected()) {
                showConnectPrompt();
            } else {
                // The cast relies on each row view carrying its VideoShortcut as the tag. The type
                // string chooses the action, and types other than "1" and "4" do nothing.
                VideoShortcut shortcut = (VideoShortcut)paramView.getTag();
                if (shortcut.getType().equals("1")) {
                    // Playback needs the source app installed; otherwise a toast and an install
                    // dialog for that source are shown instead.
                    if (ThirdPartyAppUtils.INSTANCE.isInstalled(VideoUtils.getSourcePackage(shortcut.getSrc()))) {
                        VideoUtils.launchThirdPartyApp(TVMoreSubjectActivity.this, shortcut.getStrId(), shortcut.getSrc(), shortcut.getName(), shortcut.getCategory());
                    } else {
                        Toast.makeText(getBaseContext(), "您需要先安装电视猫才能播放此片", 0).show();
                        new AppInstallDialog(TVMoreSubjectActivity.this, shortcut.getSrc()).show();
                    }
                } else if (shortcut.getType().equals("4")) {
                    // The new page is started from this activity, so each nested subject adds one
                    // more level to the back stack, and Back returns to the previous subject.
                    Intent localIntent = new Intent(TVMoreSubjectActivity.this, TVMoreSubjectActivity.class);
                    localIntent.putExtra("subjectName", shortcut.getName());
                    localIntent.putExtra("subjectId", shortcut.getStrId());
                    TVMoreSubjectActivity.this.startActivity(localIntent);
                }
            }
        }
    }
}
