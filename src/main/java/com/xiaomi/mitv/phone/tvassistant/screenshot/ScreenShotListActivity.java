/*
 * Lists the TV screenshots stored on the phone in a two-column list, captures new ones from the
 * connected TV, and lets the user select pictures to share through the WeChat SDK or share
 * intents, delete them, or open them in other activities. The shared state is fileInfoList, kept
 * newest first, whose entries carry a selectFlag. The adapter, the check-box listeners, the bottom
 * operation bar, the share and delete popups and onActivityResult all read or rewrite those flags.
 * onCreate must load the pictures before hide() builds the views, because the empty placeholder,
 * the select button and the adapter read the list size. Most UI updates are posted through
 * handler, so they run after the current event on the UI thread.
 */
package com.xiaomi.mitv.phone.tvassistant.screenshot;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evlerio.remotecontroller.phone.util.AccountHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.util.ScreenshotHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Built on CheckConnectingMilinkActivity, whose inherited methods (isDeviceConnected,
 * getSelectedDevice, getDeviceKey, getFloatingBar and the floating-bar show/hide calls) supply the
 * device state that the capture and share paths check.
 */
public class ScreenShotListActivity extends CheckConnectingMilinkActivity {
    /**
     * Created once in hide(). The refresh, capture and result paths call notifyDataSetChanged on
     * it, so none of them may run before hide().
     */
    private PictureAdapter adapter;
    /**
     * Alias of this activity, assigned at the start of onCreate. Inner listener classes and popups
     * use it as their Context and as the source of device state.
     */
    private CheckConnectingMilinkActivity self;
    /**
     * True while check boxes and overlays are shown on the pictures. The title-bar button toggles
     * it, resetSelection clears it, and onActivityResult recomputes it from the returned flags.
     */
    private boolean selectMode = false;
    private final static String TAG = "ScreenShotListActivity";


    /**
     * Absolute path of the DCIM/Screenshots folder. It is set each time loadPictures runs and is
     * the directory that gets listed.
     */
    private String cachePath;
    /**
     * Set only by checkWeChatInstalled, and only when the package lookup succeeds. Both WeChat
     * share buttons refuse to share while it is false.
     */
    private boolean wxInstalled = false;
    /**
     * Bound to the looper of the thread that constructs the activity, so runnables posted here run
     * on the UI thread after the current event finishes.
     */
    Handler handler = new Handler();
    /**
     * Created in registerWxApi and used by shareSinglePicture to send requests. It stays null if
     * creation throws.
     */
    private IWXAPI wxApi;
    /**
     * Scene codes passed to the share methods. SCENE_TIMELINE selects the timeline target; any
     * other value, including SCENE_SESSION, falls back to the chat-session target.
     */
    private static final int SCENE_SESSION = 1;
    private static final int SCENE_TIMELINE = 2;

    /**
     * Read from the isScreenShotShow intent extra. When true, the list works as a picker: the
     * select button is hidden, the title changes, and a tapped picture or a fresh capture opens
     * ScreenShotSubmitActivity instead of the banner viewer.
     */
    private boolean screenShotShow = false;
    /**
     * Every screenshot entry, sorted newest first. Row r of the adapter shows indices 2r and 2r+1,
     * and the view tags store those indices. Any insert or removal must therefore be followed by
     * notifyDataSetChanged before taps read the tags again.
     */
    private ArrayList<FileInfo> fileInfoList = new ArrayList<>();
    /**
     * Each popup reference is set back to null when its popup is dismissed or closed through its
     * own buttons.
     */
    ScreenShotOperationBar bottomBar;
    private ScreenShotShareBar sharePopup;
    private ScreenShotDeleteBar deletePopup;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i(TAG, "onCreate called");
        self = this;
        super.onCreate(savedInstanceState);

        // The extra must be read before hide(), which hides the select button and retitles the
        // screen when the extra is set.
        Intent intent = getIntent();
        screenShotShow = intent.getBooleanExtra("isScreenShotShow", false);

        setContentView(R.layout.activity_screen_shot_list);
        // Pictures load before hide() because updateEmptyView and updateSelectButton inside it
        // read the list size. That size decides the placeholder's visibility and whether the
        // select button is enabled.
        loadPictures();
        hide();

        // Both WeChat setup steps run on every creation. Their results are consulted only when a
        // share button is pressed.
        checkWeChatInstalled();

        registerWxApi();

    }

    /**
     * Used when the set of files on disk may have changed. Clearing first is needed because
     * loadPictures appends to fileInfoList. This also drops all selection flags, since new
     * FileInfo objects start at 0.
     */
    private void reloadPictures() {
        Log.i(TAG, "loadPictures");
        this.fileInfoList.clear();
        loadPictures();
    }

    /**
     * Scans the public DCIM/Screenshots folder, appends one FileInfo per matching regular file,
     * then sorts the whole list newest first. Any exception is logged, and whatever was already
     * appended stays in the list.
     */
    private void loadPictures() {
        Log.i(TAG, "loadPictures");
        try {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "Screenshots");
            if (file != null) {
                cachePath = file.getAbsolutePath();
                Log.i(TAG, "onCreate mCachePath:" + cachePath);
                // The filter lowercases the name first. MiTVScreenshot_01.PNG therefore passes,
                // while mitvscreenshot.gif and photo.png are rejected.
                File[] fileArray = new File(cachePath).listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        String name = f.getName().toLowerCase();
                        return (name.endsWith(".png") || name.endsWith(".jpg")) && name.startsWith("mitvscreenshot");
                    }
                });

                // listFiles returns null when the folder does not exist or cannot be read. In that
                // case nothing is added.
                if (fileArray != null) {
                    Log.i(TAG, "loadScreenShotFiles fileArray.length:" + fileArray.length);
                    for (File file2 : fileArray) {
                        // Directories whose names happen to match the filter are skipped here.
                        if (file2.isFile()) {
                            FileInfo info = new FileInfo();
                            info.name = file2.getName();
                            info.path = file2.getPath();
                            info.lastModified = file2.lastModified();
                            fileInfoList.add(info);
                        }
                    }
                    // Sorting after all appends keeps the newest-first order. takeScreenShot
                    // relies on that order when it inserts a new capture at index 0.
                    Collections.sort(fileInfoList, new FileInfoComparator());
                    for (FileInfo fInfo : fileInfoList) {
                        Log.i(TAG, "loadScreenShotFiles file name:" + fInfo.name);
                        Log.i(TAG, "loadScreenShotFiles file path:" + fInfo.path);
                        Log.i(TAG, "loadScreenShotFiles file lastModified:" + fInfo.lastModified);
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
     * getApplicationInfo throws NameNotFoundException when the package is not installed. The catch
     * leaves wxInstalled false, and the null branch only logs.
     */
    private void checkWeChatInstalled() {
        Context context = getApplicationContext();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
            if (appInfo == null) {
                Log.i(TAG, "onCreate not find com.tencent.mm");
            }
            else {
                Log.i(TAG, "onCreate find com.tencent.mm info:" + appInfo);
                wxInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.i(TAG, "onCreate e:" + e);
        }
    }

    /**
     * Any exception is logged and swallowed, leaving wxApi unchanged.
     */
    private void registerWxApi() {
        try {
            wxApi = WXAPIFactory.createWXAPI(this, "", true);
            wxApi.registerApp("");
        }
        catch (Exception e) {
            Log.i(TAG, "onCreate meet exception:" + e);
        }
    }


    /**
     * Only logs. The list is not reloaded on resume, so files added or removed elsewhere appear
     * only after onCreate or after the reload in onActivityResult.
     */
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume called");
        super.onResume();
    }

    /**
     * Builds the screen's interactive parts: the title-bar back and select buttons, the list
     * header holding the capture button, the footer and the adapter. Calling it again would add
     * another header and footer to the ListView.
     */
    public void hide() {
        updateEmptyView();

        ImageView leftImageView = (ImageView)this.findViewById(R.id.ss_title_bar_left_imageview);
        leftImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final TextView leftTextView = (TextView)this.findViewById(R.id.ss_title_bar_left_textview);
        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        final TextView selectBtn = (TextView)this.findViewById(R.id.ss_title_bar_selectbtn);
        // Toggling either way goes through refreshList, which clears every selectFlag. Entering or
        // leaving select mode therefore starts with nothing selected.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectMode) {
                    selectMode = false;
                    ((TextView)v).setText(R.string.screen_shot_select);
                } else {
                    selectMode = true;
                    ((TextView)v).setText(R.string.screen_shot_unselect);
                }
                refreshList();
            }
        });
        updateSelectButton();
        // In picker mode the select button is invisible, so a tapped picture can only open the
        // submit screen.
        if (screenShotShow) {
            selectBtn.setVisibility(View.INVISIBLE);
            leftTextView.setText("截屏/选择图片发布");
        }

        View view;

        ListView listView = (ListView)this.findViewById(R.id.listview);
        //没有滚动条
        listView.setVerticalScrollBarEnabled(false);
        // The top padding of 20 is in pixels, not dp.
        listView.setPadding(0, 20, 0, 0);

        // The header is added before setAdapter because on older platform versions addHeaderView
        // throws once an adapter is set.
        view = LayoutInflater.from(this).inflate(R.layout.list_item_screen_shot_header, null);
        view.setBackgroundResource(R.drawable.card_break_1);
        listView.addHeaderView(view);

        Button shareBtn = (Button)view.findViewById(R.id.screen_shot_button);
        // The header's button starts a TV capture; ShareButtonClickListener runs its checks first.
        shareBtn.setOnClickListener(new ShareButtonClickListener());

        view = LayoutInflater.from(this).inflate(R.layout.list_item_screen_shot_footer, null);
        listView.addFooterView(view);

        adapter = new PictureAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Keeps the button text in line with selectMode. It disables the button when there are no
     * pictures, so select mode cannot be entered on an empty list.
     */
    private void updateSelectButton() {
        TextView selectBtn = (TextView)this.findViewById(R.id.ss_title_bar_selectbtn);
        if (selectMode) {
            selectBtn.setText(R.string.screen_shot_unselect);
        } else {
            selectBtn.setText(R.string.screen_shot_select);
        }
        if (fileInfoList.size() != 0) {
            selectBtn.setEnabled(true);
        } else {
            selectBtn.setEnabled(false);
        }
    }

    /**
     * Leaves select mode. Through refreshList it also clears every flag and hides the bottom bar.
     */
    private void resetSelection() {
        selectMode = false;
        refreshList();
    }

    /**
     * All the work is posted, so it runs after the current event. Flags are cleared before
     * notifyDataSetChanged so the rebuilt rows show empty check boxes. updateBottomBar comes last,
     * so it sees no selection and hides the bar.
     */
    private void refreshList() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                updateSelectButton();
                clearSelectFlags();
                adapter.notifyDataSetChanged();

                updateBottomBar();
            }
        });
    }

    /**
     * Holds the six views of one list row: a picture, its check box and its overlay for each of
     * the two columns.
     */
    private final class ViewHolder {
        ImageView pic1;
        ImageView check1;
        ImageView overwrap1;
        ImageView pic2;
        ImageView check2;
        ImageView overwrap2;
    }

    /**
     * Toggles the selection of the picture whose fileInfoList index getView stored in the check
     * box's tag.
     */
    public final class CheckBoxClickListener implements OnClickListener {
        public void onClick(View v) {
            int index = ((Integer)v.getTag()).intValue();
            Log.i(TAG, ""+index);
            try {
                FileInfo info = fileInfoList.get(index);
                if (info != null) {
                    Log.i(TAG, ""+index+" selected:"+info.selectFlag);
                    // The count is taken before toggling. With 9 already selected, tapping an
                    // unselected box shows the limit toast and returns without change. Tapping a
                    // selected box still deselects it, since that branch ignores the count.
                    final int SelectedNum = getSelectedPictures(null);
                    Log.i(TAG, ""+SelectedNum);
                    ImageView checkImageView = (ImageView)v;
                    if (info.selectFlag == 1) {
                        info.selectFlag = 0;
                        checkImageView.setImageResource(R.drawable.check_box);
                    } else {
                        if (SelectedNum >= 9) {
                            Toast.makeText(self, "一次最多只能选择9张图片进行操作", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            info.selectFlag = 1;
                            checkImageView.setImageResource(R.drawable.check_box_focus);
                        }
                    }
                    // Posted so the bottom bar is shown or hidden after this click completes.
                    // updateBottomBar also refreshes the selected/total title.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateBottomBar();
                        }
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "ScrrenShotListItemCheckBoxClickListener onClick meet exception:" + e);
            }
        }
    }

    /**
     * Opens the picture whose fileInfoList index is in the view's tag. Which screen opens depends
     * on screenShotShow.
     */
    public final class PictureClickListener implements OnClickListener {
        public void onClick(View v) {
            final int index = ((Integer)v.getTag()).intValue();
            Log.i(TAG, ""+index);
            try {
                final FileInfo info = fileInfoList.get(index);
                if (!screenShotShow) {
                    // The banner viewer receives the tapped index and a copy of every item's
                    // selectFlag in list order. It is started with request code 1, and
                    // onActivityResult merges back whatever flag list it returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ScreenShotListActivity.this, ScreenShotBannerActivity.class);

                            ArrayList<Integer> valueList = new ArrayList<Integer>();
                            for (FileInfo info: fileInfoList) {
                                valueList.add(Integer.valueOf(info.selectFlag));
                            }
                            intent.putIntegerArrayListExtra("selectFlagList", valueList);
                            intent.putExtra("selectedItem", index);

                            startActivityForResult(intent, 1);
                        }
                    });
                } else {
                    // In picker mode the tapped file goes straight to the submit screen, and no
                    // selection changes.
                    Intent intent = new Intent(getBaseContext(), ScreenShotSubmitActivity.class);
                    intent.putExtra("file", info.path);
                    startActivity(intent);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "ScrrenShotListItemPictureClickListener meet Exception:" + e);
            }
        }
    }

    // 每行显示两张截图
    public class PictureAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;

        /**
         * Options shared by every image load: a placeholder shows while decoding, images are
         * downsampled by a whole-number factor, and results are cached in memory and on disk, so
         * scrolling back does not decode again.
         */
        public PictureAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            displayOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(false)
                    .showImageOnLoading(R.drawable.loading_normal)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .cacheInMemory(true)
                    .cacheOnDisk(true).build();
        }

        /**
         * Each row shows two pictures, so the row count is the list size halved and rounded up.
         * For example, 5 files give (5+1)/2 = 3 rows, the last holding one picture, and 0 files
         * give 0 rows.
         */
        public int getCount() {
            int itemCnt = (fileInfoList.size()+1)/2;
            Log.i(TAG, "getCount mFileInfoList.size:"+fileInfoList.size()+" itemCnt:"+itemCnt);
            return itemCnt;
        }

        public Object getItem(int position) {
            if (position == 0) {
                return 0;
            } else {
                return fileInfoList.get(position);
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Fills row position with the entries at indices 2*position and 2*position+1; row 2 shows
         * entries 4 and 5. Listeners are attached only when a row view is first inflated. Later
         * binds change only the tags, images and visibility.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            /*
             * 如果convertView为空，则创建一个view用来显示对应position的数据
             * */
            View view = convertView;
            Log.i(TAG, "getView position:"+position+" "+view);
            try {
                /*
                 * 每一次view创建都需要findViewById, 效率不高
                 * 建议使用ViewHolder，方便多次调用
                 * */
                final ViewHolder holder;
                if (view != null) {
                    holder = (ViewHolder)view.getTag();
                } else {
                    view = inflater.inflate(R.layout.list_item_screen_shot, null);
                    holder = new ViewHolder();
                    holder.pic1 = (ImageView)view.findViewById(R.id.scree_shot_1);
                    holder.check1 = (ImageView)view.findViewById(R.id.scree_shot_1_checkbox);
                    holder.overwrap1 = (ImageView)view.findViewById(R.id.scree_shot_overwrap_1);
                    holder.pic2 = (ImageView)view.findViewById(R.id.scree_shot_2);
                    holder.check2 = (ImageView)view.findViewById(R.id.scree_shot_2_checkbox);
                    holder.overwrap2 = (ImageView)view.findViewById(R.id.scree_shot_overwrap_2);

                    holder.check1.setOnClickListener(new CheckBoxClickListener());
                    holder.check2.setOnClickListener(new CheckBoxClickListener());
                    holder.pic1.setOnClickListener(new PictureClickListener());
                    holder.pic2.setOnClickListener(new PictureClickListener());
                    //将设置好的布局保存到缓存中，并将其设置在Tag里，以便后续调用
                    view.setTag(holder);
                }

                // Every view is first reset to invisible and disabled because a recycled row keeps
                // the state of the row it showed before. An example is a second picture that the
                // last row of an odd-sized list must not show.
                holder.pic1.setVisibility(View.INVISIBLE);
                holder.pic2.setVisibility(View.INVISIBLE);
                holder.check1.setVisibility(View.INVISIBLE);
                holder.check2.setVisibility(View.INVISIBLE);
                holder.overwrap1.setVisibility(View.INVISIBLE);
                holder.overwrap2.setVisibility(View.INVISIBLE);
                holder.pic1.setEnabled(false);
                holder.pic2.setEnabled(false);
                holder.check1.setEnabled(false);
                holder.check2.setEnabled(false);
                if (position*2 < fileInfoList.size()) {
                    holder.pic1.setEnabled(true);
                    holder.check1.setEnabled(true);
                    Log.i(TAG, "getView set item:"+(position*2) + " tag:"+(position*2));
                    // The tags carry the list index that CheckBoxClickListener and
                    // PictureClickListener read. They are rewritten on every bind because the
                    // listeners stay with the view when it is reused for another row.
                    holder.check1.setTag(position * 2);
                    holder.pic1.setTag(position * 2);
                    if (fileInfoList.get(position * 2).selectFlag == 1) {
                        holder.check1.setImageResource(R.drawable.check_box_focus);
                    } else {
                        holder.check1.setImageResource(R.drawable.check_box);
                    }
                    // The check box and overlay are visible only in select mode. The check image
                    // still reflects selectFlag, so flags set in the banner viewer appear when
                    // select mode turns on.
                    if (selectMode) {
                        holder.overwrap1.setVisibility(View.VISIBLE);
                        holder.check1.setVisibility(View.VISIBLE);
                    } else {
                        holder.overwrap1.setVisibility(View.INVISIBLE);
                        holder.check1.setVisibility(View.INVISIBLE);
                    }
                    holder.pic1.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage("file://" + fileInfoList.get(position * 2).path, holder.pic1, displayOptions);
                }
                if (position*2+1 < fileInfoList.size()) {
                    holder.pic2.setEnabled(true);
                    holder.check2.setEnabled(true);
                    Log.i(TAG, "getView set item:" + (position * 2 + 1) + " tag:" + (position * 2+1));
                    holder.check2.setTag(position * 2 + 1);
                    holder.pic2.setTag(position * 2 + 1);
                    if (fileInfoList.get(position * 2 + 1).selectFlag == 1) {
                        holder.check2.setImageResource(R.drawable.check_box_focus);
                    } else {
                        holder.check2.setImageResource(R.drawable.check_box);
                    }
                    if (selectMode) {
                        holder.overwrap2.setVisibility(View.VISIBLE);
                        holder.check2.setVisibility(View.VISIBLE);
                    } else {
                        holder.overwrap2.setVisibility(View.INVISIBLE);
                        holder.check2.setVisibility(View.INVISIBLE);
                    }
                    holder.pic2.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage("file://" + fileInfoList.get(position * 2 + 1).path, holder.pic2, displayOptions);
                } else {
                    holder.pic2.setEnabled(false);
                    holder.check2.setEnabled(false);
                    holder.overwrap2.setEnabled(false);
                }

                View layout = (View)view.findViewById(R.id.scree_shot_list_item_layout);

                // The last row gets the closing card background and a bottom margin; earlier rows
                // get the middle background with no padding. For 5 files the last row index is
                // (5+1)/2-1 = 2.
                if (position == (fileInfoList.size()+1)/2-1) {
                    view.setBackgroundResource(R.drawable.card_break_3);
                    layout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.common_bottom_margin));
                } else if ( position < (fileInfoList.size()+1)/2-1){
                    layout.setPadding(0, 0, 0, 0);
                    view.setBackgroundResource(R.drawable.card_break_2);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "getView meet Exception:" + e);
            }
            return view;
        }
    }

    /**
     * One screenshot file. selectFlag is 1 when selected and 0 otherwise, and every check in this
     * class compares it against 1.
     */
    private final class FileInfo {
        String name;
        String path;
        long lastModified;
        int selectFlag;
    }

    /**
     * Orders entries so that newer files come first. comp returns 1 when the first file's
     * lastModified is older, which places that file after the second.
     */
    private final class FileInfoComparator implements Comparator {

        @Override
        public int compare(Object object1, Object object2) {

            return comp((FileInfo) object1, (FileInfo) object2);
        }
        public int comp(FileInfo fileInfo1, FileInfo fileInfo2) {
            if (fileInfo1.lastModified < fileInfo2.lastModified) {
                return 1;
            }
            return -1;
        }
    }

    @Override
    protected String getPageName() {
        return null;
    }

    /**
     * Builds a per-request transaction id by appending the current millisecond time to type, so
     * "img" becomes img followed by the clock value. A null type yields the time alone. By
     * operator precedence, the concatenation belongs only to the non-null branch.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }


    /**
     * Deletes a screenshot from disk, then deletes the media store row whose DATA column equals
     * the same path, so gallery apps stop listing it. Nothing happens when the path is not an
     * existing regular file.
     */
    private void deleteScreenshotFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            file.delete();
            ContentResolver cr = self.getContentResolver();
            cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.ImageColumns.DATA + "=?",
                    new String[] { path});
        }
    }

    /**
     * Counts the entries with selectFlag 1. When fileInfos is not null, it also appends them to
     * that list in list order, which is newest first. Callers pass null to get just the count.
     */
    private int getSelectedPictures(ArrayList<FileInfo> fileInfos) {

        int selected = 0;

        for (int i=0; i<fileInfoList.size(); i++) {
            FileInfo info = fileInfoList.get(i);
            if (info.selectFlag == 1) {
                selected++;
                if (fileInfos != null) {
                    fileInfos.add(info);
                    Log.i(TAG, "getSelectedPictures i:"+i+" path:"+info.path);
                }
            }
        }
        return selected;
    }

    /**
     * Sends one image through the WeChat SDK. The message references the file by path and carries
     * a thumbnail whose encoded size must end up at most 32 KB. Does nothing if the file does not
     * exist.
     */
    private void shareSinglePicture(final String path, int scene) {
        Log.i(TAG, "shareSinglePictureToTimeLine path:" + path);
        File file = new File(path);
        if (file.exists()) {
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(path);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;
            Bitmap bmp = null;

            try {
                bmp = BitmapFactory.decodeFile(path);
                // The thumbnail is forced to 240 by 135 pixels whatever the source's aspect ratio,
                // then encoded as PNG. compressToPng recycles thumbBmp afterwards.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 240, 135, true);
                msg.thumbData = compressToPng(thumbBmp, true);
                Log.i(TAG, "shareSinglePictureToTimeLine thumbData.length:" + msg.thumbData.length);
                // While the thumbnail is above 32768 bytes, it is decoded again and re-encoded as
                // JPEG at quality 50. Each pass starts from the previous pass's bytes.
                while (msg.thumbData.length > 32 * 1024) {
                    thumbBmp = BitmapFactory.decodeByteArray(msg.thumbData, 0, msg.thumbData.length);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    thumbBmp.compress(Bitmap.CompressFormat.JPEG, 50, baos);//质量压缩方法，把压缩后的数据存放到baos中
                    msg.thumbData = baos.toByteArray();//------这里是压缩后的图片字节数组
                    Log.i(TAG, "shareSinglePictureToTimeLine after compress thumbData.length:" + msg.thumbData.length);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.i(TAG, "shareSinglePictureToTimeLine meet Exception:" + e);
            }
            finally {
                //在finally语句块中释放掉bmp.
                if (bmp != null) {
                    bmp.recycle();
                }

                // Runs inside finally, so it also covers a failed decode that never set thumbData.
                // Returning here abandons both the share and the statistics report.
                if (msg.thumbData == null || msg.thumbData.length == 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getBaseContext(), "", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            // Any scene other than SCENE_TIMELINE goes to a chat session.
            if (scene == SCENE_TIMELINE) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }

            wxApi.sendReq(req);

            // Reports one shared picture once the request has been handed to the SDK. The SDK's
            // later response is not consulted here.
            AssistantStatistics.getInstance(self).reportSharePic(1, AssistantStatistics.Result.SUCC, self.getDeviceKey());
        }
    }

    /**
     * Encodes a bitmap as PNG bytes; the lossless PNG format ignores the quality argument. With
     * needRecycle the source is recycled after encoding, so callers must not use it again.
     */
    private byte[] compressToPng(Bitmap oldBitmap, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        oldBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            oldBitmap.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Shares by sending ACTION_SEND_MULTIPLE to an explicit WeChat activity rather than through
     * the SDK. Only the first nine entries are attached: given twelve selected files, the three
     * oldest are dropped, since the list is newest first. The statistics count matches the number
     * attached.
     */
    private void shareMultiplePictures(ArrayList<FileInfo> fileInfoList, int scene) {
        Log.i(TAG, "shareMultiplePictureToTimeLine fileInfoList:" + fileInfoList);
        Intent shareIntent = new Intent();

        ComponentName comp;
        if (scene == SCENE_TIMELINE) {
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        }
        else {
            comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        }
        shareIntent.setComponent(comp);

        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        ArrayList imageUris = new ArrayList();
        int itemNum = 0;
        // 最多分享9张图片
        for (FileInfo fInfo:fileInfoList) {
            Uri uri = Uri.fromFile(new File(fInfo.path));
            imageUris.add(uri);
            itemNum++;
            if (itemNum >= 9) {
                break;
            }
        }
        Log.i(TAG, "shareMultiplePictureToTimeLine imageUris:" + imageUris);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        shareIntent.putExtra(shareIntent.EXTRA_TEXT, "示例投屏神器");
        // startActivity throws ActivityNotFoundException when the target activity is absent. The
        // share-popup callers wrap this method in a try/catch.
        startActivity(shareIntent);

        AssistantStatistics.getInstance(self).reportSharePic(imageUris.size(), AssistantStatistics.Result.SUCC, self.getDeviceKey());
    }

    /**
     * Capture button handler. Its checks run in order: device connected; a selected device with an
     * address; not the refused floating-bar/device status pairing; a signed-in account; and, on
     * API 23+, storage write permission. The first failing check gives feedback and stops.
     */
    public final class ShareButtonClickListener implements OnClickListener {
        public void onClick(View v) {
            Log.i(TAG, "onClick screenShotBtn");

            // When no device is connected, the inherited floating bar is shown instead of
            // capturing.
            if (!self.isDeviceConnected()) {
                self.showBottomFloatingBar();
                return;
            }

            if (self.getSelectedDevice() != null && self.getSelectedDevice().address != null)  {

                //视频模式下不支持截取视频播放画面
                int uiState = getFloatingBar().getStatus();
                // Floating-bar status 60 together with device status 204 or 601 is refused with a
                // toast, before any account or permission check.
                if (60 == uiState &&
                        (self.getSelectedDevice().status == 204 || self.getSelectedDevice().status == 601)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getBaseContext(), "暂不支持截取视频播放画面", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }

                if (AccountHelper.getAccount(getBaseContext()) == null) {
                    Toast.makeText(getBaseContext(), "登录后才可以截屏", Toast.LENGTH_SHORT).show();
                    return;
                }

                // On API 23+ a missing storage permission is requested with code 6. Capture then
                // continues from onRequestPermissionsResult instead of here.
                if (Build.VERSION.SDK_INT >= 23) {
                    int permission = getApplication().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, 6);
                        return;
                    }
                    takeScreenShot();
                }
                else {
                    takeScreenShot();
                }
            } else {
                Toast.makeText(self, "", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays a shutter sound, then asks ScreenshotHelper to capture the selected TV's screen. The
     * callback inserts the new file at index 0, matching the newest-first order. Its UI work goes
     * through handler or runOnUiThread, so it runs on the UI thread whichever thread delivers the
     * callback.
     */
    private void takeScreenShot() {
        ScreenshotHelper.playScreenshotSound(self, R.raw.camera_click);
        Toast.makeText(self, "正在截取电视屏幕", Toast.LENGTH_SHORT).show();

        ScreenshotHelper.captureTvScreen(self, self.getSelectedDevice().address, getSelectedDevice(),
                new ScreenshotHelper.CaptureCallback() {
                    @Override
                    public void onCaptureResult(final int code, final String path) {
                        Log.i(TAG, "onTouch, code = " + code + " path = " + path);
                        // Code 0 means success; the list gets the new path before the UI refresh
                        // is posted.
                        if (code == 0) {
                            File file = new File(path);
                            final FileInfo info = new FileInfo();
                            info.name = file.getName();
                            info.path = file.getPath();
                            info.lastModified = file.lastModified();
                            fileInfoList.add(0, info);
                            handler.post(new Runnable(){
                                @Override
                                public void run() {
                                    updateEmptyView();
                                    // refreshList clears every selectFlag, so a new capture also
                                    // drops any current selection and hides the bottom bar.
                                    refreshList();

                                    if (screenShotShow) {
                                        Intent intent = new Intent(getBaseContext(), ScreenShotSubmitActivity.class);
                                        intent.putExtra("file", info.path);
                                        startActivity(intent);
                                    }
                                }
                            });

                            AssistantStatistics.getInstance(self).reportScreenCapture("Tool", AssistantStatistics.Result.SUCC, self.getDeviceKey());
                        } else if (code == 10001) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(self, "", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AssistantStatistics.getInstance(self).reportScreenCapture("Tool", AssistantStatistics.Result.FAIL, self.getDeviceKey());
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Toast.makeText(self, "", Toast.LENGTH_SHORT).show();
                                }
                            });
                            AssistantStatistics.getInstance(self).reportScreenCapture("Tool", AssistantStatistics.Result.FAIL, self.getDeviceKey());
                        }
                    }
                });

    }

    /**
     * Request code 6 matches the one used by ShareButtonClickListener. Only the first
     * permission/result pair is checked. Capture is retried only when that pair is a granted
     * write-storage permission; otherwise a toast says album data cannot be read.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult code = " + requestCode);
        if (requestCode == 6) {
            if (permissions.length > 0 && grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                takeScreenShot();
            } else {
                Toast.makeText(this, "无法获取相册数据", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Merges the selection flags returned by the banner viewer, which was started with request
     * code 1. It reads selectFlagList from data for any requestCode.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode+" intent"+data);

        ArrayList<Integer> valueList = new ArrayList<Integer>(data.getIntegerArrayListExtra("selectFlagList"));
        for (Integer value:valueList) {
            Log.i(TAG, "onActivityResult valueList value:" + value);
        }

        boolean forceRefresh = false;
        // Equal sizes mean the file set is treated as unchanged, so flags are compared by index
        // and copied back only if one differs. For example, four files all at 0 and a returned
        // [0,1,0,0] set entry 1 to selected and turn select mode on.
        if (valueList.size() == fileInfoList.size()) {
            boolean modified = false;
            for (int i=0; i<valueList.size(); i++) {
                FileInfo info = fileInfoList.get(i);
                if (info.selectFlag != valueList.get(i).intValue()) {
                    modified = true;
                    break;
                }
            }
            Log.i(TAG, "onActivityResult update:" + modified);
            if (modified) {
                forceRefresh = true;
                selectMode = false;
                for (int i=0; i<valueList.size(); i++) {
                    FileInfo info = fileInfoList.get(i);
                    info.selectFlag = valueList.get(i).intValue();
                    if (info.selectFlag == 1) {
                        selectMode = true;
                    }
                    Log.i(TAG, "onActivityResult update i:" + i+ " selected:" + info.selectFlag);
                }
            }
        } else {
            // A size difference means the files changed while the viewer was open. The list is
            // rebuilt from disk, and the returned flags are applied by index up to the shorter of
            // the two lengths.
            forceRefresh = true;
            selectMode = false;

            reloadPictures();

            for (int i=0; i<valueList.size() && i<fileInfoList.size(); i++) {
                FileInfo info = fileInfoList.get(i);
                info.selectFlag = valueList.get(i).intValue();
                if (info.selectFlag == 1) {
                    selectMode = true;
                }
            }
        }
        // The flags are applied directly rather than through refreshList, because refreshList
        // would clear them.
        if (forceRefresh) {
            handler.post(new Runnable(){
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // Always runs, so the select button and the bottom bar follow the merged flags even when
        // nothing changed.
        handler.post(new Runnable(){
            @Override
            public void run() {
                updateSelectButton();
                updateBottomBar();
            }
        });
    }

    /**
     * The share placeholder image is shown only while the list is empty.
     */
    private void updateEmptyView() {
        ImageView view = (ImageView)this.findViewById(R.id.scree_shot_share_pic);

        if (fileInfoList.size() > 0) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets every entry without touching selectMode or the views. Callers follow it with
     * notifyDataSetChanged.
     */
    private void clearSelectFlags() {
        for (FileInfo info: fileInfoList) {
            info.selectFlag = 0;
        }
    }

    /**
     * Shows the delete confirmation unless one is already on screen. The field is nulled on
     * dismiss, cancel and confirm, so a later call builds a fresh popup.
     */
    private void showDeleteConfirm() {
        if (deletePopup != null && deletePopup.isShowing()) {
            return;
        }
        if (deletePopup == null) {
            deletePopup = new ScreenShotDeleteBar(self);
            deletePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    deletePopup = null;
                }
            });
            deletePopup.setCancelListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "delCancelBtnClick");
                    deletePopup.dismiss();
                    deletePopup = null;
                }
            });
            deletePopup.setConfirmListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "delConfirmBtnClick");

                    // Walking from the end lets entries be removed without shifting the indices
                    // still to be visited. With entries 1 and 3 selected, removing 3 first leaves
                    // entry 1 where it was.
                    for (int i=fileInfoList.size()-1; i>=0; i--) {
                        if (fileInfoList.get(i).selectFlag == 1) {
                            deleteScreenshotFile(fileInfoList.get(i).path);
                            fileInfoList.remove(i);
                        }
                    }
                    // resetSelection refreshes the adapter for the shortened list and hides the
                    // bottom bar, since no flag remains set.
                    resetSelection();
                    deletePopup.dismiss();
                    deletePopup = null;
                }
            });

            if (!self.isFinishing()) {
                deletePopup.showAt(self.getWindow().getDecorView());
            }
        }
    }

    /**
     * Shows the share choices for the current selection unless the popup is already on screen.
     * Every button dismisses the popup and nulls the field, and the dismiss listener nulls it as
     * well.
     */
    private void showSharePopup() {
        if (sharePopup != null && sharePopup.isShowing()) {
            return;
        }
        if (sharePopup == null) {
            sharePopup = new ScreenShotShareBar(self);
            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    sharePopup = null;
                }
            });
            sharePopup.setScreenshotShowClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ArrayList<FileInfo> shareFileInfoList = new ArrayList<FileInfo>();
                    int selected = getSelectedPictures(shareFileInfoList);

                    // The submit screen takes exactly one picture. With zero or several selected,
                    // only a toast appears and the selection is kept.
                    if (selected == 1) {
                        Intent intent = new Intent(self, ScreenShotSubmitActivity.class);
                        FileInfo fileInfo = shareFileInfoList.get(0);
                        intent.putExtra("file", fileInfo.path);
                        self.startActivity(intent);
                    }
                    else {
                        Toast.makeText(self, "截屏秀每次只能分享一张图片", Toast.LENGTH_SHORT).show();
                    }

                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                    }
                }
            });

            sharePopup.setShareFriendClickListener(new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.i(TAG, "ShareFriendBtnClick");
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;

                        // The popup is dismissed before the WeChat check, so when WeChat is
                        // missing the user sees only the toast.
                        if (!wxInstalled) {
                            Toast.makeText(self, "你还未安装微信客户端", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else {
                            try {
                                ArrayList<FileInfo> shareFileInfoList = new ArrayList<FileInfo>();
                                final int SelectedPictures = getSelectedPictures(shareFileInfoList);
                                // One picture goes through the SDK with a thumbnail; any other
                                // count goes through the explicit share intent, which attaches at
                                // most nine files. The selection is cleared afterwards only on
                                // this path.
                                if (SelectedPictures > 9) {
                                    Toast.makeText(self, "一次最多只能分享9张图片", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Log.i(TAG, "getSelectedPictures num:" + SelectedPictures);
                                    if (SelectedPictures == 1) {
                                        shareSinglePicture(shareFileInfoList.get(0).path, SCENE_SESSION);
                                    }
                                    else {
                                        shareMultiplePictures(shareFileInfoList, SCENE_SESSION);
                                    }
                                    resetSelection();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(TAG, "setShareFriendBtnClickListener onClick meet exception:" + e);
                            }
                        }
                    }
                }
            });
            // Same flow as the chat share above, but aimed at the timeline scene and the timeline
            // activity.
            sharePopup.setShareFriendCircleClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "ShareFriendCircleBtnClick");

                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                        if (!wxInstalled) {
                            Toast.makeText(self, "你还未安装微信客户端", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else {
                            try {
                                ArrayList<FileInfo> shareFileInfoList = new ArrayList<FileInfo>();
                                final int SelectedPictures = getSelectedPictures(shareFileInfoList);
                                if (SelectedPictures > 9) {
                                    Toast.makeText(self, "一次最多只能分享9张图片", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    Log.i(TAG, "getSelectedPictures num:" + SelectedPictures);
                                    if (SelectedPictures == 1) {
                                        shareSinglePicture(shareFileInfoList.get(0).path, SCENE_TIMELINE);
                                    }
                                    else {
                                        shareMultiplePictures(shareFileInfoList, SCENE_TIMELINE);
                                    }
                                    resetSelection();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i(TAG, "setShareFriendCircleBtnClickListener onClick meet exception:" + e);
                            }
                        }
                    }
                }
            });
            sharePopup.setShareCancelClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "ShareCancelBtnClick");
                    if (sharePopup != null) {
                        sharePopup.dismiss();
                        sharePopup = null;
                    }
                }
            });

            if (!self.isFinishing()) {
                sharePopup.showAtBottom(self.getWindow().getDecorView());
            }
        }
    }

    /**
     * Shows the operation bar while at least one entry is selected and hides it otherwise. This
     * ignores selectMode, so flags restored from the banner viewer also bring the bar up.
     */
    private void updateBottomBar() {
        Log.i(TAG, "startOperationBottomBar mSelect:" + selectMode);
        boolean display = false;
        for (FileInfo info:fileInfoList) {
            if (info.selectFlag == 1) {
                display = true;
                break;
            }
        }

        Log.i(TAG, "startOperationBottomBar display:" + display);
        if (display) {
            showBottomBar();
            updateBottomBarText();
        } else {
            hideBottomBar();
        }
    }

    /**
     * The reference is nulled even when the bar was not showing, and onBottomBarHidden runs on
     * every call.
     */
    private void hideBottomBar() {
        Log.i(TAG, "undisplayOperationBottomBar");
        if (bottomBar != null && bottomBar.isShowing()) {
            bottomBar.dismiss();
        }
        bottomBar = null;
        onBottomBarHidden();
    }

    /**
     * The title is the share label, followed by selected/total when anything is selected: 3 of 10
     * files gives the label plus 3/10. With nothing selected, only the label is shown.
     */
    private void updateBottomBarText() {
        if (bottomBar == null) {
            return;
        }
        int selected = getSelectedPictures(null);
        String shareInfoText = self.getString(R.string.screen_shot_share2);
        if (selected != 0) {
            shareInfoText = shareInfoText + selected + "/" + fileInfoList.size();
        }
        Log.i(TAG, "setOperationBottomBarShareInfoText:" + shareInfoText);
        bottomBar.setTitle(shareInfoText);
    }

    /**
     * Creates a new bar only when none exists or the current one is not showing, so repeated calls
     * while it is visible keep the same bar. Its share and delete buttons post the matching popup,
     * and showing the bar is posted as well.
     */
    private void showBottomBar() {
        Log.i(TAG, "displayOperationBottomBar");
        if (bottomBar == null || !bottomBar.isShowing()) {
            bottomBar = new ScreenShotOperationBar(self);
            bottomBar.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    bottomBar = null;
                    onBottomBarHidden();
                }
            });

            OnClickListener listener;
            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i(TAG, "ShareBtnClick");
                    try {
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                showSharePopup();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "ShareBtnClick meet exception:" + e);
                    }
                }
            };
            bottomBar.setShareListener(listener);

            listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.i(TAG, "DelBtnClick");
                    try {
                        handler.post(new Runnable(){
                            @Override
                            public void run(){
                                showDeleteConfirm();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "DelBtnClick meet exception:" + e);
                    }
                }
            };
            bottomBar.setDeleteListener(listener);

            // The bar is shown only while the activity is not finishing. restoreBottomFloatingBar
            // runs first; it clears darkStatusBar and hides the inherited floating bar.
            if (!self.isFinishing()) {
                handler.post(new Runnable(){
                    @Override
                    public void run(){

                        restoreBottomFloatingBar();

                        Log.i(TAG, "startOperationBottomBar hideBottomFloatingBar mOperationBottomBar.show");
                        bottomBar.showAt(self.getWindow().getDecorView());
                    }
                });
            }
        }
    }

    /**
     * Answers the base class's query about a dark status bar with darkStatusBar, which this class
     * only ever sets to false.
     */
    @Override
    public boolean applyDarkStatusBar() {
        return darkStatusBar;
    }

    boolean darkStatusBar;

    void restoreBottomFloatingBar() {
        darkStatusBar = false;
        hideBottomFloatingBar();
    }

    /**
     * Empty hook, run after the bottom bar is hidden or dismissed.
     */
    void onBottomBarHidden() {

    }
}
