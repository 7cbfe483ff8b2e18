/*
 * Shows activity_toolbox and, in onItemClick, opens the Gallery activity for the item at position
 * 0; other positions do nothing. onCreate also prepares image display options: sampled scaling, a
 * default square icon while loading and on failure, and caching both in memory and on disk.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.fenrerex.assistant.gallery.app.Gallery;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;

public class ToolBoxActivity extends MilinkActivity implements AdapterView.OnItemClickListener {

    private DisplayImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("ToolBoxActivity", "onCreate called");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbox);

        imageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .showImageOnLoading(R.drawable.app_default_square_icon)
                .showImageOnFail(R.drawable.app_default_square_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    @Override
    protected void onAirkanReady() {

    }

    @Override
    protected String getActivityName() {
        return null;
    }

    public boolean isVolumeKeyEnabled() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is checked; the view and id arguments are not read.
        switch (position){
            case 0:
                Intent intent = new Intent();
                intent.setClass(this, Gallery.class);
                startActivity(intent);
                break;
        }
    }
}
