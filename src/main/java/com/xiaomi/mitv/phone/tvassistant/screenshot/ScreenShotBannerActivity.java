/*
 * Shows the screenshot files from the public DCIM/Screenshots folder in a full-screen pager,
 * newest first, and lets the user pick up to nine of them for sharing or deleting. The caller
 * passes per-picture selection flags and a start page in the intent. onCreate loads the files
 * first and then copies the flags onto them, so flag i belongs to the i-th newest file. The shared
 * fileInfos list and selectedIndex drive the pager, the title-bar checkbox and a bottom operation
 * bar that is shown while any picture is selected. That bar opens share and delete popups. On
 * back, the flags are written into the same intent and returned with result code 2.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScreenShotBannerActivity extends CheckConnectingMilinkActivity {
    private static final String TAG = "ScreenShotBannerActivity";

    private ImageView checkBoxView;
    private ViewPager bannerPager;

    // 全局Handler
    Handler handler = new Handler();

    /**
     * Absolute path of DCIM/Screenshots, set by loadPictures before the folder is listed.
     */
    private String cachePath;

    // 当前索引
    private int selectedIndex = 0;

    private IWXAPI wxApi;
    /**
     * Each popup field is null whenever its popup is not on screen. Dismiss and button handlers
     * reset it, so the next request builds a fresh popup.
     */
    private ScreenShotDeleteBar deletePopup;
    private ScreenShotShareBar sharePopupPlaceholder;

    /**
     * The bar is created by showOperationBottomBar and nulled whenever it is dismissed.
     * bottomBarDismissed starts false and becomes true after the first dismissal.
     */
    ScreenShotOperationBar bottomBar;
    boolean bottomBarDismissed;
    /**
     * Set in onCreate so the anonymous listeners can reach the activity without qualifying this.
     */
    private ScreenShotBannerActivity activity;

    @Override
    protected String getPageName() {
        // Returns null, so this screen supplies no page name to the base class.
        return null;
    }

    /**
     * Screenshot entries sorted newest first. A pager position, selectedIndex and an entry of the
     * selectFlagList extra all index into this list.
     */
    private ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();

    private boolean weChatInstalled = false;

    /**
     * One screenshot on disk. selectFlag is 1 when the picture is selected and 0 otherwise; it
     * starts at 0 because it is an int field.
     */
    private final class FileInfo {
        String fileName;
        String filePath;
        long lastModified;
        int selectFlag;
    }

    /**
     * Orders entries by descending modification time. A file modified at 2000 compared with one at
     * 1000 gives -1, so the newer file sorts first.
     */
    private final class FileTimeComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            FileInfo fileI = (FileInfo) lhs;
            FileInfo fileJ = (FileInfo) rhs;
            return compareFileInfo(fileI, fileJ);
        }

        public int compareFileInfo(final FileInfo fileI, final FileInfo fileJ) {
            if (fileI.lastModified < fileJ.lastModified) {
                return 1;
            }
            return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called");
        activity = this;
        Intent intent = getIntent();
        // The caller must supply selectFlagList, because the copy constructor needs a non-null
        // list. The copy keeps the caller's list untouched.
        ArrayList<Integer> selectFlagList = new ArrayList<Integer>(intent.getIntegerArrayListExtra("selectFlagList"));
        // Index of the page to open first. The value is read before setupViews, which passes it to
        // setCurrentItem.
        selectedIndex = intent.getIntExtra("selectedItem", 0);
        Log.i(TAG, "onCreate mSelectedDisItm:" + selectedIndex);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_shot_banner);
        // Files must be loaded before the flags are applied, because flag positions refer to the
        // sorted list.
        loadPictures();
        // Stops at the shorter of the two lists. With 3 flags and 5 files, files 3 and 4 keep flag
        // 0; extra flags beyond the file count are dropped.
        for (int i = 0; i < selectFlagList.size() && i < fileInfos.size(); i++) {
            fileInfos.get(i).selectFlag = selectFlagList.get(i);
        }
        setupViews();
        checkWeChatInstalled();
        registerWeChat();
    }

    /**
     * Fills fileInfos from DCIM/Screenshots. If the folder is missing, listFiles returns null and
     * the list stays empty. Any exception is logged, and entries added before it are kept.
     */
    private void loadPictures() {
        Log.i(TAG, "loadPictures");
        try {
            File scimd = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File file = new File(scimd, "Screenshots");
            if (file != null) {
                cachePath = file.getAbsolutePath();
                Log.i(TAG, "onCreate mCachePath:" + cachePath);
                File path = new File(cachePath);
                File[] fileArray = path.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        // The match ignores case: a name must start with mitvscreenshot and end in
                        // .png or .jpg, so MiTVScreenshot_1.PNG is accepted.
                        String filename = pathname.getName().toLowerCase();
                        if ((filename.endsWith(".png") || filename.endsWith(".jpg")) && filename.startsWith("mitvscreenshot")) {
                            return true;
                        }
                        return false;
                    }
                });
                if (fileArray != null) {
                    Log.i(TAG, "loadScreenShotFiles fileArray.length:" + fileArray.length);
                    for (File fileLoop : fileArray) {
                        // Directories whose names pass the filter are skipped; only regular files
                        // become entries.
                        if (fileLoop.isFile()) {
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.fileName = fileLoop.getName();
                            fileInfo.filePath = fileLoop.getPath();
                            fileInfo.lastModified = fileLoop.lastModified();
                            fileInfos.add(fileInfo);
                        }
                    }
                    // Sorting happens once per load. Later deletions remove entries in place and
                    // do not re-sort.
                    Collections.sort(fileInfos, new FileTimeComparator());
                    for (FileInfo fileIndex : fileInfos) {
                        Log.i(TAG, "loadScreenShotFiles file name:" + fileIndex.fileName);
                        Log.i(TAG, "loadScreenShotFiles file path:" + fileIndex.filePath);
                        Log.i(TAG, "loadScreenShotFiles file lastModified:" + fileIndex.lastModified);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "loadPictures meet exception:" + e);
        }
    }

    /**
     * Sets weChatInstalled when the WeChat package is found. A missing package throws
     * NameNotFoundException, which is logged and leaves the flag false.
     */
    private void checkWeChatInstalled() {
        Context context = getApplicationContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
            if (info == null) {
                Log.i(TAG, "onCreate not find com.tencent.mm");
            }
            else {
                Log.i(TAG, "onCreate find com.tencent.mm info:" + info);
                weChatInstalled = true;
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "onCreate e:" + e);
        }
    }

    /**
     * Creates the WeChat SDK handle that shareSinglePicture sends through and registers the app id
     * with it. If creation fails, the error is logged and wxApi stays null.
     */
    private void registerWeChat() {
        try {
            wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        catch (Exception e) {
            Log.i(TAG, "onCreate meet exception:" + e);
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();
        // After a 50 ms delay on the handler's thread, this redraws the checkbox for the current
        // page and shows or hides the bottom bar. Flags received in the intent therefore bring the
        // bar up on entry.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    updateSelectState();
                    refreshBottomBar();
                } catch (Exception e) {
                    Log.i(TAG, "loadPictures Exception e:" + e);
                    e.printStackTrace();
                }
            }
        }, 50);
    }

    public void setupViews() {
        bannerPager = (ViewPager) findViewById(R.id.ss_banner_viewpagerex);
        // IN_SAMPLE_INT lets the loader decode large screenshots at a reduced power-of-two size.
        // Images are cached both in memory and on disk.
        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true).build();

        bannerPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return fileInfos.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                Log.i(TAG, "mBannerViewPagerEx instantiateItem index:" + position);
                final ImageView imageView = new ImageView(ScreenShotBannerActivity.this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                imageView.setTag(position);
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(imageView);
                ImageLoader.getInstance().displayImage("file://" + fileInfos.get(position).filePath, imageView, options);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                Log.i(TAG, "mBannerViewPagerEx destroyItem index:" + position);
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @Override
            public int getItemPosition(Object object) {
                // Returning POSITION_NONE while entries remain makes notifyDataSetChanged destroy
                // and rebuild every page, so pages match fileInfos after deletions.
                return fileInfos.size() > 0 ? POSITION_NONE : super.getItemPosition(object);
            }

        });
        bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps selectedIndex in step with the visible page so the checkbox and its toggle act
            // on that picture.
            public void onPageSelected(int position) {
                selectedIndex = position;
                updateSelectState();
            }

            public void onPageScrollStateChanged(int state) {

            }
        });
        bannerPager.setCurrentItem(selectedIndex);
        ((ImageView) findViewById(R.id.ss_title_bar_left_imageview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.ss_title_bar_left_textview)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        this.checkBoxView = ((ImageView) findViewById(R.id.ss_title_bar_right_checkbox_imageview));
        // Toggles the flag of the visible picture. The count of already selected pictures is taken
        // before the toggle. With 9 selected, tapping an unselected picture shows a nine-picture
        // limit toast and returns without changing anything; tapping a selected one drops the
        // count to 8.
        this.checkBoxView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int num = getSelectedPictures(null);
                            Log.i(TAG, "你点击了Item check num:" + num);
                            FileInfo fileInfo = fileInfos.get(selectedIndex);
                            if (1 == fileInfo.selectFlag) {
                                fileInfo.selectFlag = 0;
                            } else {
                                if (num >= 9) {
                                    ScreenShotBannerActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getBaseContext(), "一次最多只能选择9张图片进行操作", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    return;
                                } else {
                                    fileInfo.selectFlag = 1 ;
                                }
                            }
                            // After a successful toggle, the checkbox, the bar's visibility and
                            // the bar's count title are refreshed in that order. The title update
                            // needs the bar that refreshBottomBar may have just created.
                            updateSelectState();
                            refreshBottomBar();
                            updateBottomBarTitle();
                        } catch (Exception e) {
                            Log.i(TAG, "mSelectionBtn onClick meet exception:" + e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the flags back under the same key in the intent that started this screen, in
     * fileInfos order. After deletions this list can be shorter than the one received. Result code
     * 2 identifies this return to the caller.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        hideOperationBottomBar();
        Intent intent = getIntent();
        ArrayList<Integer> selectFlagList = new ArrayList<Integer>();
        for (FileInfo info : fileInfos) {
            selectFlagList.add(info.selectFlag);
        }
        intent.putIntegerArrayListExtra("selectFlagList", selectFlagList);
        setResult(2, intent);
        finish();
    }

    /**
     * With an empty list or an out-of-range index, get throws. The exception is logged and the
     * checkbox keeps its current background.
     */
    private void updateSelectState() {
        try {
            if (1 == fileInfos.get(selectedIndex).selectFlag) {
                checkBoxView.setBackgroundResource(R.drawable.check_box_focus);
            } else {
                checkBoxView.setBackgroundResource(R.drawable.checkbox01);
            }
        } catch (Exception e) {
            Log.i(TAG, "updateSelectState e:" + e);
        }
    }

    /**
     * The adapter is notified before the page is set, so setCurrentItem sees the current item
     * count.
     */
    private void resetToFirstPage() {
        selectedIndex = 0;
        bannerPager.getAdapter().notifyDataSetChanged();
        bannerPager.setCurrentItem(selectedIndex);
    }

    /**
     * Builds a WeChat transaction id from the type prefix and the current time in milliseconds,
     * e.g. "img" followed by the millisecond count; a null type gives the bare number.
     */
    private String makeTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return  type + System.currentTimeMillis();
        }
    }

    /**
     * Acts only on an existing regular file. After deleting it, this also removes the MediaStore
     * image row whose DATA column equals the path, so gallery queries stop listing it.
     */
    private void deleteScreenShotFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            file.delete();
            ContentResolver resolver = activity.getContentResolver();
            String[] whereArgs = {path};
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", whereArgs);
        }
    }

    /**
     * Returns how many entries have flag 1. When a list is passed in, the selected entries are
     * also appended to it in fileInfos order; passing null just counts them.
     */
    private int getSelectedPictures(ArrayList<FileInfo> fileInfoList) {
        int num = 0;
        for (int i = 0; i < fileInfos.size(); ++i) {
            FileInfo info = fileInfos.get(i);
            if (info.selectFlag == 1) {
                if (fileInfoList != null) {
                    fileInfoList.add(info);
                    Log.i(TAG, "getSelectedPictures i:" + i + " path:" + info.filePath);
                }
                ++num;
            }
        }
        return num;
    }

    /**
     * Resets every flag to 0 without refreshing any view; callers refresh afterwards.
     */
    private void clearSelection() {
        for (int i = 0; i < fileInfos.size(); ++i) {
            FileInfo info = fileInfos.get(i);
            info.selectFlag = 0;
        }
    }

    /**
     * Share targets passed to the share methods. Any value other than SHARE_TIMELINE sends to a
     * chat session.
     */
    private static int SHARE_FRIEND = 1;
    private static int SHARE_TIMELINE = 2;

    /**
     * Sends one image through the WeChat SDK with a thumbnail. Nothing happens if the file is
     * gone. The full bitmap is decoded only to build the thumbnail and is recycled in finally. If
     * no thumbnail bytes were produced, a failure toast is shown and nothing is sent.
     */
    private void shareSinglePicture(String path, int shareTo) {
        Log.i(TAG, "shareSinglePictureToTimeLine path:" + path);
        File filePath = new File(path);
        if (filePath.exists()) {
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(path);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            Bitmap bmp = null;
            try {
                bmp = BitmapFactory.decodeFile(path);
                // The thumbnail is scaled to exactly 240 by 135 pixels, whatever the source
                // proportions are.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 240, 135, true);
                // toPngBytes recycles thumbBmp, so it must not be used after this call.
                msg.thumbData = toPngBytes(thumbBmp, true);
                Log.i(TAG, "shareSinglePictureToTimeLine thumbData.length:" + msg.thumbData.length);
                // Recompress as JPEG until the thumbnail is at most 32 KB
                while (msg.thumbData.length > 32 * 1024) {
                    // Each pass decodes the previous bytes and re-encodes them at JPEG quality 50,
                    // so quality loss builds up over passes until the size is 32768 bytes or less.
                    Bitmap compressBmp = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    compressBmp.compress(Bitmap.CompressFormat.JPEG, 50, output);
                    msg.thumbData = output.toByteArray();
                    Log.i(TAG, "shareSinglePictureToTimeLine after compress thumbData.length:" + msg.thumbData.length);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if (bmp != null) {
                    bmp.recycle();
                }
                if (msg.thumbData == null || msg.thumbData.length == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "分享失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = makeTransactionId("img");
            req.message = msg;
            if (shareTo == SHARE_TIMELINE) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }
            wxApi.sendReq(req);
            // A share of one picture is reported as a success once the request has been handed to
            // the SDK.
            AssistantStatistics.getInstance(activity).reportSharePic(1, AssistantStatistics.Result.SUCC, null);
        }
    }

    /**
     * Encodes the bitmap as PNG; PNG is lossless, so the quality value of 100 has no effect. When
     * forThumb is true the input bitmap is recycled, and the caller must not touch it afterwards.
     */
    private byte[] toPngBytes(Bitmap bitmap, boolean forThumb) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (forThumb) {
            bitmap.recycle();
        }
        byte[] bytes = output.toByteArray();
        try {
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Starts WeChat's own share screen directly by component: the timeline screen or the
     * image-to-chat screen. The images are sent as a SEND_MULTIPLE intent of file URIs plus a
     * fixed text.
     */
    private void shareMultiplePictures(ArrayList<FileInfo> fileInfoList, int shareTo) {
        Log.i(TAG, "shareMultiplePictureToTimeLine fileInfoList:" + fileInfoList);
        Intent intent = new Intent();
        ComponentName comp;
        if (shareTo == SHARE_TIMELINE) {
            comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
        } else {
            comp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        }
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        int total = 0;
        ArrayList<Uri> imageUris = new ArrayList<Uri>();
        for (FileInfo info : fileInfoList) {
            imageUris.add(Uri.fromFile(new File(info.filePath)));
            ++total;
            // The cap stops at 9 URIs. With 12 entries passed, only the first 9 in list order are
            // sent, and 9 is the count reported.
            if (total >= 9) {
                break;
            }
        }
        Log.i(TAG, "shareMultiplePictureToTimeLine imageUris:" + imageUris);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        intent.putExtra(Intent.EXTRA_TEXT, "示例投屏神器");
        startActivity(intent);
        AssistantStatistics.getInstance(activity).reportSharePic(imageUris.size(), AssistantStatistics.Result.SUCC, null);
    }
    /**
     * Builds and shows the delete confirmation only when no such popup exists. The confirm handler
     * removes every selected file from disk, MediaStore and fileInfos.
     */
    private void showDeleteConfirm() {
        if(deletePopup == null || !deletePopup.isShowing()){
            if(deletePopup == null){
                deletePopup = new ScreenShotDeleteBar(activity);
                deletePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        deletePopup = null;
                    }
                });

                deletePopup.setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "delCancelBtnClick");
                        deletePopup.dismiss();
                        deletePopup = null;
                    }
                });

                deletePopup.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "delConfirmBtnClick");
                        // del files
                        for (int i = fileInfos.size() - 1; i >= 0; --i) {
                            if (fileInfos.get(i).selectFlag == 1) {
                                deleteScreenShotFile(fileInfos.get(i).filePath);
                                fileInfos.remove(i);
                            }
                        }
                        deletePopup.dismiss();
                        deletePopup = null;
                        // When every picture was deleted, the screen returns to the caller through
                        // onBackPressed. Otherwise the pager is rebuilt at page 0 and the bar is
                        // hidden on the next handler turn.
                        if (fileInfos.size() == 0) {
                            onBackPressed();
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetToFirstPage();
                                    updateSelectState();
                                    hideOperationBottomBar();
                                    updateBottomBarTitle();
                                }
                            });
                        }
                    }
                });
                // A popup is not shown on a finishing activity. The field still holds the popup in
                // that case.
                if(!activity.isFinishing()){
                    deletePopup.showAt(activity.getWindow().getDecorView());
                }
            }
        }
    }
    /**
     * Builds and shows the share popup when none exists. Its buttons open the submit screen for
     * the first selected picture, share to a WeChat chat or the timeline, or cancel.
     */
    private void showSharePopup() {
        if(sharePopupPlaceholder == null || !sharePopupPlaceholder.isShowing()){
            if(sharePopupPlaceholder == null){
                sharePopupPlaceholder = new ScreenShotShareBar(activity);
                sharePopupPlaceholder.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        sharePopupPlaceholder = null;
                    }
                });

                sharePopupPlaceholder.setScreenshotShowClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only the first selected picture, in list order, is handed to
                        // ScreenShotSubmitActivity under the extra "file"; nothing is started when
                        // none is selected.
                        ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                        int selectedNum = getSelectedPictures(fileInfoList);
                        if (selectedNum > 0) {
                            Intent intent = new Intent(activity, ScreenShotSubmitActivity.class);
                            intent.putExtra("file", fileInfoList.get(0).filePath);
                            activity.startActivity(intent);
                        }
                        if(sharePopupPlaceholder != null){
                            sharePopupPlaceholder.dismiss();
                            sharePopupPlaceholder = null;
                        }
                    }
                });

                sharePopupPlaceholder.setShareFriendClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "ShareFriendBtnClick");
                        if(sharePopupPlaceholder != null){
                            sharePopupPlaceholder.dismiss();
                            sharePopupPlaceholder = null;
                            ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                            int num = getSelectedPictures(fileInfoList);
                            if (num > 9) {
                                Toast.makeText(activity, "一次最多只能分享9张图片", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.i(TAG, "getSelectedPictures num:" + num);
                                // Exactly one selected picture goes through the SDK with a
                                // thumbnail; any other count goes through the multi-image intent.
                                if (num == 1) {
                                    shareSinglePicture(fileInfoList.get(0).filePath, SHARE_FRIEND);
                                } else {
                                    shareMultiplePictures(fileInfoList, SHARE_FRIEND);
                                }
                                // After sending, selections are cleared and the checkbox, bar and
                                // title are refreshed on the next handler turn.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearSelection();
                                        updateSelectState();
                                        hideOperationBottomBar();
                                        updateBottomBarTitle();
                                    }
                                });
                            }
                        }
                    }
                });

                sharePopupPlaceholder.setShareFriendCircleClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "ShareFriendCircleBtnClick");
                        if(sharePopupPlaceholder != null){
                            sharePopupPlaceholder.dismiss();
                            sharePopupPlaceholder = null;
                            ArrayList<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                            int num = getSelectedPictures(fileInfoList);
                            if (num > 9) {
                                Toast.makeText(activity, "一次最多只能分享9张图片", Toast.LENGTH_SHORT).show();
                            } else {
                                Log.i(TAG, "getSelectedPictures num:" + num);
                                if (num == 1) {
                                    shareSinglePicture(fileInfoList.get(0).filePath, SHARE_TIMELINE);
                                } else {
                                    shareMultiplePictures(fileInfoList, SHARE_TIMELINE);
                                }
                                // This refresh clears the selection and hides the bar but does not
                                // update the bar title.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        clearSelection();
                                        updateSelectState();
                                        hideOperationBottomBar();
                                    }
                                });
                            }
                        }
                    }
                });

                sharePopupPlaceholder.setShareCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(TAG, "ShareCancelBtnClick");
                        if(sharePopupPlaceholder != null){
                            sharePopupPlaceholder.dismiss();
                            sharePopupPlaceholder = null;
                        }
                    }
                });
                if(!activity.isFinishing()) {
                    sharePopupPlaceholder.showAtBottom(activity.getWindow().getDecorView());
                }
            }
        }
    }

    /**
     * Returns true as soon as one entry has flag 1, and false for an empty list.
     */
    private boolean hasSelection() {
        for (FileInfo info : fileInfos) {
            if (info.selectFlag == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the bottom bar on screen exactly when at least one picture is selected.
     */
    private void refreshBottomBar() {
        if (hasSelection()) {
            showOperationBottomBar();
        } else {
            hideOperationBottomBar();
        }
    }

    /**
     * The field is cleared even when the bar was not showing. A dismissal here also runs the bar's
     * dismiss listener, which marks it dismissed.
     */
    private void hideOperationBottomBar() {
        Log.i(TAG, "undisplayOperationBottomBar");
        if (bottomBar != null && bottomBar.isShowing()) {
            bottomBar.dismiss();
        }
        bottomBar = null;
    }

    /**
     * The title is the base string plus a count of selected over total. With 3 of 12 selected it
     * ends in 3/12; with none selected it is the base string alone. Nothing happens while no bar
     * exists.
     */
    private void updateBottomBarTitle() {
        if (bottomBar != null) {
            int num = getSelectedPictures(null);
            String title = activity.getString(R.string.screen_shot_share2);
            if (num != 0) {
                title += num + "/" + fileInfos.size();
            }
            bottomBar.setTitle(title);
        }
    }

    /**
     * A new bar is built only when none is showing, so repeated calls while it is up do nothing.
     * Its share and delete buttons post the matching popup to the handler instead of opening it
     * inside the click.
     */
    private void showOperationBottomBar() {
        Log.i(TAG, "displayOperationBottomBar");
        if (bottomBar == null || !bottomBar.isShowing()) {
            bottomBar = new ScreenShotOperationBar(activity);
            bottomBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bottomBar = null;
                    onBottomBarDismissed();
                }
            });

            bottomBar.setShareListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "ShareBtnClick");
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showSharePopup();
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });

            bottomBar.setDeleteListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "DelBtnClick");
                    try {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showDeleteConfirm();
                                }
                            });
                    }
                    catch (Exception e) {
                    }
                }
            });

            // The flag is cleared before the bar appears, and the title is set after showAt, once
            // the bar is up. A finishing activity keeps the new bar in the field without showing
            // it.
            if (!activity.isFinishing()) {
                onBottomBarShown();
                bottomBar.showAt(activity.getWindow().getDecorView());
                updateBottomBarTitle();
            }
        }
    }

    /**
     * Marks the bar as shown and hides the base class's bottom floating bar while the operation
     * bar is on screen.
     */
    void onBottomBarShown() {
        bottomBarDismissed = false;

        hideBottomFloatingBar();
    }

    void onBottomBarDismissed() {
        bottomBarDismissed = true;
    }

    /**
     * Gives the base class bottomBarDismissed. It is false before any bar has been dismissed and
     * while a bar is showing, and true after a dismissal.
     */
    @Override
    public boolean applyDarkStatusBar() {
        return bottomBarDismissed;
    }
}
