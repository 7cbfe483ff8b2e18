/*
 * Shows one screenshot, either from a remote URL or from a local file, and offers one action on
 * it. onResume chooses the mode from the "url" extra, loads the image into the shared ImageView
 * and then builds the title bar. The title bar's right button shares local files and saves remote
 * pictures. Save writes the displayed bitmap as a JPEG under DCIM/Screenshots and registers it
 * with MediaStore; share forwards the "path" extra to ScreenShotSubmitActivity. localMode is
 * written in onResume and read by setupTitleBar, so the title bar must be built after the mode is
 * chosen.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xiaomi.mitv.phone.remotecontroller.AbstractAnimatorActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.FlexImageView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class ScreenShotPictureActivity extends AbstractAnimatorActivity {
    /**
     * True when the Intent carries no "url"; it is set on each onResume before setupTitleBar reads
     * it.
     */
    private boolean localMode;

    private class SaveClickListener implements View.OnClickListener {
        private SaveClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Reads the bitmap back from the view instead of reloading the URL. A null bitmap
            // means the remote load has not finished, so a short toast is shown and nothing is
            // saved.
            Bitmap imageBitmap = ((FlexImageView) ScreenShotPictureActivity.this.findViewById(R.id.scree_shot_show_pic)).getImageBitmap();
            if (imageBitmap == null) {
                Toast.makeText(ScreenShotPictureActivity.this.getBaseContext(), "\u56fe\u7247\u52a0\u8f7d\u672a\u5b8c\u6210", 0).show();
                return;
            }
            String stringExtra = ScreenShotPictureActivity.this.getIntent().getStringExtra("url");
            Log.i("ScreenShotPicture", "mediaUrl: " + stringExtra);
            // The file name is the URL segment between the last '/' before ".jpg?" and that
            // marker. For example, ".../abc123.jpg?sig=1" gives the name
            // MITVScreenshot_abc123.jpg.
            int lastIndexOf = stringExtra.lastIndexOf(".jpg?");
            int lastIndexOf2 = stringExtra.lastIndexOf(47, lastIndexOf);
            Log.i("ScreenShotPicture", "posStart: " + lastIndexOf2);
            Log.i("ScreenShotPicture", "posEnd: " + lastIndexOf);
            AssistantStatistics.getInstance(ScreenShotPictureActivity.this).reportScreenShotShow("SavePicture", stringExtra);
            // Falls back to a name built from Date.toString when ".jpg?" is absent (index -1, so
            // the slash search also returns -1), or when the slash is at index 0 or missing.
            String str = lastIndexOf2 > 0 && lastIndexOf > lastIndexOf2 ? "MITVScreenshot_" + stringExtra.substring(lastIndexOf2 + 1, lastIndexOf) + ".jpg" : "MITVScreenshot_" + new Date().toString() + ".jpg";
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots");
            String absolutePath = file.getAbsolutePath();
            String str2 = absolutePath + "/" + str;
            // Created on demand; if mkdirs fails, FileOutputStream throws below and the save is
            // reported as failed.
            if (!file.exists()) {
                Log.i("ScreenShotPicture", "cacheDir.mkdirs()");
                file.mkdirs();
            }
            Log.i("ScreenShotPicture", "Saving the screenshot show picture as file " + str + " ...");
            boolean z;
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(str2);
                Log.i("ScreenShotPicture", "file path and name: " + str2);
                // z stays true only if compress reports the JPEG written and no later step in this
                // block throws, including the MediaStore insert.
                z = imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();
                ContentValues contentValues = new ContentValues();
                ContentResolver contentResolver = ScreenShotPictureActivity.this.getBaseContext().getContentResolver();
                // Registers the file with MediaStore by absolute path in "_data" with a JPEG MIME
                // type, so media queries can find it.
                contentValues.put("_data", str2);
                contentValues.put("title", str);
                contentValues.put("_display_name", str);
                contentValues.put("mime_type", "image/jpeg");
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {
                z = false;
            }
            if (z) {
                Log.i("ScreenShotPicture", "Save file " + str2 + " succeed.");
                Toast.makeText(ScreenShotPictureActivity.this.getBaseContext(), "\u5df2\u4fdd\u5b58\u81f3\u624b\u673a\u76f8\u518c", 1).show();
                return;
            }
            Log.i("ScreenShotPicture", "Save file " + str2 + " failed.");
            Toast.makeText(ScreenShotPictureActivity.this.getBaseContext(), "\u4fdd\u5b58\u5931\u8d25", 0).show();
        }
    }

    private class ShareClickListener implements View.OnClickListener {
        private ShareClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Forwards the local file path from the "path" extra, not a URL, plus a fixed
            // "backActivityName" value.
            AssistantStatistics.getInstance(ScreenShotPictureActivity.this.getBaseContext()).reportScreenShotShow("NewPost", "MiBoxRCActivity");
            Intent intent = new Intent(ScreenShotPictureActivity.this.getBaseContext(), ScreenShotSubmitActivity.class);
            intent.putExtra("file", ScreenShotPictureActivity.this.getIntent().getStringExtra("path"));
            intent.putExtra("backActivityName", "MiboxRCActivity");
            ScreenShotPictureActivity.this.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initView();
    }

    @Override
    protected void onResume() {
        AssistantStatistics.getInstance(this).startActivityStat(this, "ScreenShotPicture");
        super.onResume();
        String str;
        Intent intent = getIntent();
        String stringExtra = intent.getStringExtra("url");
        // Without a url the picture is a local screenshot file given by "path".
        if (stringExtra == null || stringExtra.length() == 0) {
            this.localMode = true;
            str = intent.getStringExtra("path");
        } else {
            this.localMode = false;
            str = stringExtra;
        }
        // Both modes fill the same view that SaveClickListener later reads the bitmap from.
        ImageView imageView = (ImageView) findViewById(R.id.scree_shot_show_pic);
        if (this.localMode) {
            try {
                // A missing or unreadable file is only logged and leaves the view without an
                // image.
                imageView.setImageBitmap(BitmapFactory.decodeStream(new FileInputStream(str)));
            } catch (Exception e) {
                Log.e("ScreenShotPicture", "local screenshot file not found: " + str);
            }
        } else {
            // Remote pictures load asynchronously through Universal Image Loader, which is why
            // SaveClickListener can find no bitmap yet.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(str, imageView);
        }
        // Runs after localMode is set because it picks the title texts and the right-button
        // listener from it; each resume installs fresh listeners.
        setupTitleBar();
    }

    @Override
    protected void onPause() {
        AssistantStatistics.getInstance(this).getAccountName();
        super.onPause();
    }

    private void initView() {
        setupContentView();
    }

    private void setupContentView() {
        setContentView(R.layout.activity_screen_shot_picture_viewer);
        ((RelativeLayout) findViewById(R.id.scree_shot_show_pic_layout)).setBackgroundColor(-12303292);
    }

    private void setupTitleBar() {
        RCTitleBarV3 rCTitleBarV3 = (RCTitleBarV3) findViewById(R.id.screenshot_picture_title);
        rCTitleBarV3.setLeftTitleTextViewVisible(true);
        rCTitleBarV3.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        rCTitleBarV3.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenShotPictureActivity.this.onBackPressed();
            }
        });
        rCTitleBarV3.setRightImageViewResId(R.drawable.button_1);
        if (this.localMode) {
            rCTitleBarV3.setLeftTitle("\u622a\u5c4f\u56fe\u7247");
            rCTitleBarV3.setRightViewText("\u53d1\u622a\u5c4f\u79c0");
            rCTitleBarV3.setRightImageViewOnClickListener(new ShareClickListener());
        } else {
            rCTitleBarV3.setLeftTitle("\u622a\u5c4f\u79c0\u56fe\u7247");
            rCTitleBarV3.setRightViewText("\u4fdd\u5b58");
            rCTitleBarV3.setRightImageViewOnClickListener(new SaveClickListener());
        }
        View rightImageView = rCTitleBarV3.getRightImageView();
        ViewGroup.LayoutParams layoutParams = rightImageView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelSize(R.dimen.common_margin_220);
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.common_margin_95);
        rightImageView.setLayoutParams(layoutParams);
    }
}
