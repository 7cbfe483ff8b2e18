/*
 * Extends the remote-control banner with banners fetched from a home-data request. loadBanners
 * starts a worker thread that fetches the JSON. When the status is 0, the worker parses it, saves
 * the raw reply to private storage and preloads each banner poster into the image cache. The
 * parsed list is then posted through a Handler to the thread that built the view, where
 * setBannerItems builds the pages and the DataReadyListener is told. Until banners arrive, a tap
 * on the whole view reports position -1 with a null app; setting the items removes that click
 * handler.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.settings.AssistantRequest;
import com.xiaomi.mitv.phone.remotecontroller.ui.devicedata.DeviceInfo;
import com.xiaomi.mitv.phone.remotecontroller.ui.devicedata.DeviceList;
import com.xiaomi.mitv.phone.remotecontroller.ui.devicedata.DeviceStatus;
import com.xiaomi.mitv.socialtv.common.net.AppRequestParams;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppBase;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerPagerViewVideo
extends BannerPagerViewRemoteControl {

    private final String mainPageFileName = "mainPage.json";
    private final String homeFileName = "home.json";

    /**
     * Created in the constructor, so it is bound to the looper of the thread that built the view;
     * the worker thread uses it to hand results back to that thread.
     */
    private Handler handler;
    private List<DeviceStatus> banners = new ArrayList<DeviceStatus>();
    private Context context;
    /**
     * Active only before banners are set, so listeners must accept a -1 position and a null app
     * from it.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (bannerSelectListener != null) {
                bannerSelectListener.onBannerSelected(-1, null);
            }
        }
    };

    public BannerPagerViewVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Runs after the parent constructor has already inflated the layout. This private initView
        // is separate from the parent's private one, so both run.
        initView();
        handler = new Handler();
    }

    private void initView() {
        setBackgroundResource(R.color.light_bg_v3);
        setOnClickListener(clickListener);
    }

    /**
     * Fetching and parsing run off the calling thread; the listener stored here is read later, in
     * showBanners on the handler's thread.
     */
    public void loadBanners(AppRequestParams params, DataReadyListener listener) {
        loadAsync(true, params);
        loadListener = listener;
    }

    private DataReadyListener loadListener;

    protected void loadAsync(boolean animate, final AppRequestParams params) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                DeviceList deviceList = loadCategoryData(context);
                // A null list means the fetch returned nothing, the status was not 0, or loading
                // threw. In that case nothing is shown and the ready listener is never called.
                if (deviceList != null) {
                    final List<DeviceStatus> list = toBannerList(context, deviceList);
                    // Posters are requested here so that displayImage in createBannerViews can
                    // find them in the memory or disk cache.
                    for (DeviceStatus banner : list) {
                        AppInfo.AppTag tag = banner.getTag(0);
                        if (tag != null) {
                            preload(tag.getLabel());
                        }
                    }
                    // Page views are built on the handler's thread, not on this worker; the 1 ms
                    // delay only queues the call.
                    handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showBanners(list);
                                            }
                                        }, 1);
                }
            }
        };
        thread.start();
    }

    protected void showBanners(List<? extends AppBase> list) {
        setBannerItems(list);
        // setBannerItems ignores null, and the ready callback fires only for a non-null list,
        // including an empty one.
        if (list != null) {
            if (loadListener != null)
                loadListener.onDataReady();
        }
    }

    @Override
    public void setBannerItems(List<? extends AppBase> items) {
        // 禁用点击
        setOnClickListener(null);
        super.setBannerItems(items);
    }

    private void preload(String imageUrl) {
        Log.i("VideoCategoryPage", "Preload " + imageUrl);
        com.nostra13.universalimageloader.core.DisplayImageOptions options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // loadImage with no target view and a null listener only fills the caches named in the
        // options; the next log marks that the request was made, not that the download finished.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImage(imageUrl, options, null);
        Log.i("VideoCategoryPage", "Preload done ");
    }

    public interface DataReadyListener {
        void onDataReady();
    }

    /**
     * Copies the parsed statuses into a list in array order. A null array yields an empty list, so
     * no pages are shown but the ready callback still fires.
     */
    private List<DeviceStatus> toBannerList(Context context, DeviceList deviceList) {
        List<DeviceStatus> banner = new ArrayList<DeviceStatus>();
        DeviceStatus[] bannerArray = deviceList.getStatuses();
        for (int i = 0; bannerArray != null && i < bannerArray.length; i++) {
            banner.add(bannerArray[i]);
        }
        return banner;
    }

    /**
     * Returns null when the request gives nothing or its status is not 0. The raw reply is written
     * to mainPage.json only after parseCategoryInfo returns.
     */
    private DeviceList loadCategoryData(Context context) {
        DeviceList deviceList = null;
        JSONObject jObj = AssistantRequest.fetchHomeData(context);
        if (jObj == null) {
            return null;
        }
        try {
            if (jObj.optInt("status", -1) == 0) {//得到数据
                Log.i("VideoCategoryPage", "Parse Remote Data");
                deviceList = parseCategoryInfo(jObj);
                saveToStorage(context, jObj, mainPageFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceList;
    }

    private DeviceList parseCategoryInfo(JSONObject jObj) {
        DeviceList categoryList = new DeviceList();

        if (jObj == null) return categoryList;
        try {
            int status = jObj.optInt("status", -1);
            if (status == 0)//0代表所有数据都得到了
            {
                Log.i("VideoCategoryPage", "Get All CategoryInfo");
                JSONObject root = jObj.getJSONObject("data");
                {
                    // Banner errors are caught here. An error in any entry skips setStatuses for
                    // the whole banner array, while channel parsing still runs.
                    try {
                        JSONArray banner = root.getJSONArray("banner");
                        // Each banner entry needs an integer id and a poster string, or
                        // getInt/getString throws; type defaults to 0. For two entries this makes
                        // two statuses, each with one tag whose label is the poster URL later read
                        // as tag 0.
                        DeviceStatus[] values = new DeviceStatus[banner.length()];
                        for (int i = 0; i < values.length; ++i) {
                            values[i] = new DeviceStatus();
                            JSONObject value = banner.getJSONObject(i);
                            values[i].setId((long) value.getInt("id"));
                            values[i].setType(value.optInt("type"));
                            AppInfo.AppTag tag = new AppInfo.AppTag();
                            tag.setLabel(value.getString("poster"));
                            values[i].addTag(tag);
                            Log.i("VideoCategoryPage", String.format("  Get Banner %d :  %d ", i, values[i].getId()));
                        }
                        categoryList.setStatuses(values);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // A missing channel array, or a channel without id or fg, throws to the outer
                // catch and leaves devices unset; statuses set above are kept.
                JSONArray categorys = root.getJSONArray("channel");
                DeviceInfo[] categorysArray = new DeviceInfo[categorys.length()];

                for (int i = 0; i < categorys.length(); i++) {
                    JSONObject category = categorys.getJSONObject(i);
                    String name = category.optString("name");
                    String poster = category.optString("poster");
                    String channelId = category.getString("id");
                    int count = category.optInt("count", 0);
                    Log.i("VideoCategoryPage", String.format("  Get Category%d : %s, %s ", i, name, channelId));
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.setName(name);
                    deviceInfo.setPoster(poster);
                    deviceInfo.setDeviceId(channelId);
                    deviceInfo.setCount(count);

                    JSONArray fgArray = category.getJSONArray("fg");
                    deviceInfo.setFg(fgArray.toString());
                    // fgc is stored as JSON text only when the key is present and not JSON null.
                    if (!category.isNull("fgc")) {
                        JSONObject fgc = category.optJSONObject("fgc");
                        deviceInfo.setFgc(fgc.toString());
                    }

                    categorysArray[i] = deviceInfo;
                }
                categoryList.setDevices(categorysArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return categoryList;
    }

    private void saveToStorage(Context context, JSONObject jObj, String fileName) {
        Log.i("VideoCategoryPage", "==>saveToStorage");
        try {
            if (jObj != null) {
                // MODE_PRIVATE replaces any earlier file of the same name in the app's private
                // files directory.
                FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                fos.write(jObj.toString().getBytes());
                fos.close();
            } else {
                Log.e("VideoCategoryPage", "Error, jObj is null, fail to saveToStorage");
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
