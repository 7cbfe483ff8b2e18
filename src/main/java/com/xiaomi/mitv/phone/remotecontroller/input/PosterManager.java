/*
 * Finds the media playing on a connected TV and turns its poster into two display bitmaps for a
 * registered callback. requestPoster cancels earlier work and starts a chain: query the top
 * running activity, and if it is a player, read the share info to get a media id. The media detail
 * then comes from a three-entry cache or a network loader, and PosterLoadTask downloads the
 * poster, scales it to the screen, masks it and builds a blurred third-size copy. Pushed
 * OnPosterChanged events enter the same chain at the media id step. Every in-flight invoker id and
 * loader task is recorded so cancelPending can abort them, and any failure goes through
 * reportError, which delivers null posters and clears the current media state.
 */
package com.xiaomi.mitv.phone.remotecontroller.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evlerio.airkan.common.Logger;
import com.xiaomi.mitv.assistantcommon.R;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientListener;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManager;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl;
import com.xiaomi.mitv.socialtv.common.net.NetResponse;
import com.xiaomi.mitv.socialtv.common.net.videoinfo.VideoInfoLoader;
import com.xiaomi.mitv.socialtv.common.net.history.MediaDetailInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.OnlineMediaInfo;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.RunningActivityInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import miui.util.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PosterManager implements
		UDTClientListener.OnBulletStatusChangeListener,
		UDTClientListener.OnPosterChangeListener {

    /**
     * Bounded cache of media details keyed by media id. It evicts the oldest inserted id, not the
     * least recently read, because get leaves insertionOrder untouched; with the capacity of 3 set
     * in the constructor, a fourth distinct id pushes out the first one stored.
     */
    private static class MediaInfoCache {
        private LinkedList<Long> insertionOrder;
        private Map<Long, MediaDetailInfo> cache;
        private int capacity;

        @SuppressLint("UseSparseArrays")
        public MediaInfoCache(int capacity) {
            this.capacity = capacity;
            cache  = new HashMap<>();
            insertionOrder = new LinkedList<>();
        }

        /**
         * A null detail or a capacity of zero or less makes put a no-op, so nothing is ever cached
         * in those cases.
         */
        void put(Long mediaId, MediaDetailInfo mediaInfo) {
            if (capacity <= 0 || mediaInfo == null) return;
            // Eviction runs before insertion once the map is full, so the map size never exceeds
            // capacity.
            if (cache.size() == capacity) {
                Long remvedKey = insertionOrder.remove();
                cache.remove(remvedKey);
                Logger.info("RCPosterManager", "cache media has full,now cache capacity is : " +cache.size());
            }
            cache.put(mediaId, mediaInfo);
            insertionOrder.add(mediaId);
        }

        MediaDetailInfo get(Long key) {
            return cache.get(key);
        }
    }

    /**
     * One Canvas shared by both static drawing helpers; each helper attaches its target bitmap,
     * draws and detaches it again with setBitmap(null), and both are called from onPostExecute on
     * the main thread.
     */
    private static final Canvas drawCanvas = new Canvas();
	/**
	 * Static, so the latest non-null TV status outlives this instance and can be replayed to a new
	 * callback by registerListeners.
	 */
	private static JSONObject lastTvStatus = null;
    private PosterCallback callback;
    private MilinkActivity activity;
    /**
     * Used as a one-slot record of the previous media id: OnPosterChanged pops before it pushes,
     * so the stack holds at most one entry.
     */
    private Stack<Long> mediaIdHistory;
    private int maskColor;

    private PosterLoadTask loadTask;
    private MediaDetailInfo mediaDetail;
    /**
     * Id of the media whose detail is current; reportError sets it to the negative marker -10000,
     * so the next valid pushed id is always treated as new.
     */
    private long mediaId;
    private boolean bulletEnabled = false;
    /**
     * Stays true until onPostExecute produces both bitmaps; OnPosterChanged reads it to decide
     * whether a stop event must be reported.
     */
    private boolean posterMissing = true;
	private Handler handler = null;
    private MediaInfoCache mediaCache;

    private boolean posterEnabled = true;
    private boolean listenersRegistered = false;
    private final int screenWidth, screenHeight;
    private PendingRequests requests;

    /**
     * Tracks outstanding UDT invokers and loader tasks so that one cancelAll call can abort every
     * request started since the last cancel.
     */
    private class PendingRequests {
        private List<String> invokerIds = new ArrayList<>();
        private List<VideoInfoLoader.BaseTask> tasks = new ArrayList<>();

        public void addInvokerId(String uuid) {
            synchronized (invokerIds) {
                invokerIds.add(uuid);
            }
        }

        public void addTask(VideoInfoLoader.BaseTask asyncTask) {
            synchronized (invokerIds) {
                tasks.add(asyncTask);
            }
        }

        /**
         * Cancels each recorded invoker through the activity's UDT manager, then cancels each
         * loader task with interruption, clearing both lists so a later call does not cancel them
         * again.
         */
        public void cancelAll() {
            synchronized (invokerIds) {
                UDTClientManager manager = activity.getUdtManager();
                for(int i = 0; i < invokerIds.size(); ++i) {
                    manager.cancelInvoker(invokerIds.get(i));
                }
                invokerIds.clear();
            }
            synchronized (tasks) {
                for(int i = 0; i < tasks.size(); ++i) {
                    tasks.get(i).cancel(true);
                }
                tasks.clear();
            }
        }
    }

    /**
     * Names the step at which the chain stopped: top activity, media id, media detail, poster URL,
     * or an exception while handling a pushed event.
     */
    private enum PosterError {
        TOP_FAILED,
        TOP_INVALID,
        MEDIAID_INVALID,
        MEDIAID_FAILED,
        MEDIAINFO_FAILED,
        MEDIAINFO_INVALID,
        POSTERURL_INVALID,
        UNKNOWN
    }

    public PosterManager(MilinkActivity activity) {
        this.activity = activity;
        this.mediaCache = new MediaInfoCache(3);
        this.mediaIdHistory = new Stack<>();
        this.requests = new PendingRequests();
        // Screen size is read once here; the final width and height set the size of every poster
        // bitmap built later.
        DisplayMetrics metrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        Logger.info("RCPosterManager", "height: "+screenHeight +", width: "+screenWidth);

        // Default mask colour from resources; onPostExecute reads the field when each load
        // finishes, so setMaskColor affects only later results.
        maskColor = this.activity.getResources().getColor(R.color.black_60_percent);
		// new Handler() binds to the looper of the constructing thread, which must have one;
		// registerListeners posts its replay through it.
		handler = new Handler();
	}

	public void setMaskColor(int maskColor) {
		this.maskColor = maskColor;
	}

	public void requestPoster(PosterCallback callback) {
        // Entry point: the new callback replaces the old one, and earlier requests are cancelled
        // before the chain restarts with one retry allowed. Bullet status is queried only while
        // posters are enabled.
        Logger.info("RCPosterManager", "requestBitmap called");
        this.callback = callback;
        cancelPending();
        checkTopActivity(true);
		if (posterEnabled)
			requestBulletStatus(true);
	}

    /**
     *
     * 1.get top activity info
     * top activity is video,get media id
     */
    private void checkTopActivity(final boolean isFirstTime) {
        // Step 1. isFirstTime allows exactly one retry: the first failure calls this again with
        // false, and the second failure reports TOP_FAILED.
        Logger.info("RCPosterManager", "getTopActivity callled");
        if (activity == null) {
            Logger.info("RCPosterManager", "activity is null");
            return;
        }
        UDTClientManager manager = activity.getUdtManager();
        if (manager != null) {
            // The call is asynchronous; its invoker id is recorded so cancelPending can stop it
            // before a result arrives.
            String invokerId = manager.getMethodInvoker().getTopExecutingPackageName(new UDTClientManagerImpl.UDTCallBack() {

                @Override
                public void onProgressUpdate(int p1, int p2) {

                }

                @Override
                public void onSuccess(JSONObject result, byte[] pImg) {
                    Logger.info("RCPosterManager", "onSuccess,top activity: " + (result));

                    RunningActivityInfo activityInfo = RunningActivityInfo.parse(result);
					// Only the two known player activities continue to step 2; any other top
					// activity ends the chain with TOP_INVALID.
					if (isVideoActivity(activityInfo))
                        requestPlayingVideoInfo(true);
                    else {
                        Logger.info("RCPosterManager", "top activity is not video ");
                        reportError(PosterError.TOP_INVALID);
                    }
                }

                @Override
                public void onFailed(JSONObject p1, String msg) {
                    Logger.info("RCPosterManager", "getTopActivity onFailed,msg :" + msg);
                    if (isFirstTime) {
                        Logger.info("RCPosterManager", "getTopActivity onFailed,retry one time");
                        checkTopActivity(false);
                    } else {
                        Logger.info("RCPosterManager", "onFailed,get top activity info failed");
						reportError(PosterError.TOP_FAILED);
					}
				}
			});
            requests.addInvokerId(invokerId);
		} else
			Logger.info("RCPosterManager", "udt connect is null");
	}

	private boolean isVideoActivity(RunningActivityInfo tv) {
		// True only when the class name equals one of the two player class names exactly; a null
		// info or a null class name gives false.
		boolean isVideoActivity = tv != null && tv.getClassName() != null
				&& ("com.evlerio.duokantv.PlayerActivity".equals(tv
						.getClassName()) || "com.xiaomi.mitv.player.PlayerActivity"
						.equals(tv.getClassName()));
		return isVideoActivity;
	}

    /**
     *
     * 2.get mediaid
     * get media detail
     */
	private void requestPlayingVideoInfo(final boolean isFirstTime) {
        // Step 2. This uses the same single-retry pattern as checkTopActivity and ends with
        // MEDIAID_FAILED after the second failure.
        Logger.info("RCPosterManager", "getPlayingVideoInfo callled");
		if (activity == null) {
            Logger.info("RCPosterManager", "activity is null");
            return;
		}

		UDTClientManager manager = activity.getUdtManager();
		if (manager != null) {

			String invokerId = manager.getMethodInvoker().getShareInfo(
					new UDTClientManagerImpl.UDTCallBack() {

						@Override
						public void onProgressUpdate(int first, int second) {

						}

						@Override
						public void onSuccess(JSONObject result, byte[] pImg) {
                            Logger.info("RCPosterManager", "onSuccess,mediaid info data: " + result);
                            JSONObject data = null;
                            if (result != null) {
                                try {
                                    // The media info sits under a key equal to the simple class
                                    // name of OnlineMediaInfo; a null result leaves data null for
                                    // the parse below.
                                    data = result
                                            .getJSONObject(OnlineMediaInfo.class.getSimpleName());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Logger.error("RCPosterManager", "parse mediaid failed");
                                    reportError(PosterError.MEDIAID_FAILED);
                                }
                            }

                            OnlineMediaInfo mediaInfo = OnlineMediaInfo.parse(data);
                            if (mediaInfo != null) {
                                // Zero counts as a valid id. A cache hit skips the network, and a
                                // negative id is reported together with a minimal detail holding
                                // only that id and the name, so the callback still gets the name.
                                if (mediaInfo.getMediaId() >= 0) {
                                    MediaDetailInfo tmp = mediaCache.get(mediaInfo.getMediaId());
                                    if (tmp != null)
                                        applyMediaDetail(tmp, mediaInfo.getMediaId());
                                    else
                                        requestVideoInfo(mediaInfo.getMediaId(), mediaInfo.getMediaName());
                                } else {
                                    Logger.info("RCPosterManager", "mediaId < 0");
                                    reportError(PosterError.MEDIAID_INVALID, buildMediaDetail(mediaInfo.getMediaId(), mediaInfo.getMediaName()));
                                }
                            } else {
                                Logger.info("RCPosterManager", "mediaInfo is null");
                                reportError(PosterError.MEDIAID_FAILED);
                            }
						}

						@Override
						public void onFailed(JSONObject arg0, String msg) {
                            Logger.info("RCPosterManager", "getPlayingVideoInfo onFailed,msg :" + msg);
                            if (isFirstTime) {
								Logger.warn("RCPosterManager", "get mediainfo onFailed, retry for one time");
                                requestPlayingVideoInfo(false);
                            } else {
                                Logger.warn("RCPosterManager", "onFailed,get mediaid failed");
								reportError(PosterError.MEDIAID_FAILED);
							}
                        }
					});
            requests.addInvokerId(invokerId);
		} else
			Logger.info("RCPosterManager", "no udt connect");
	}

    /**
     *
     * 3.get complete detail for media
     *
     */
    private void requestVideoInfo(final long mediaId, final String mediaName) {
        // Step 3 loads the full detail over the network; the task is recorded so cancelPending can
        // cancel it.
        Logger.info("RCPosterManager", "getVideoInfo callled");
		if (activity == null) {
            Logger.info("RCPosterManager", "activity is null");
            return;
		}

		VideoInfoLoader loader = VideoInfoLoader.create(activity,
				activity.getIdentity());
		VideoInfoLoader.BaseTask asyncTask = loader.getMediaDetail(
				String.valueOf(mediaId), 1,
                new VideoInfoLoader.ResultCallback() {

                    @Override
                    public void onResult(NetResponse.ResultCode type, JSONObject response) {
                        Logger.info("RCPosterManager", "onComplete,status type :" + type.name()
                                + ",response :" + response);
                        // Success needs an OK code and a parsed detail with non-null media info,
                        // because applyMediaDetail reads getMediaInfo().getPosterUrl() without a
                        // check; anything else falls back to the minimal detail.
                        if (NetResponse.ResultCode.OK.equals(type)) {
                            MediaDetailInfo mediaDetail = MediaDetailInfo.parse(response);
                            if (mediaDetail != null
                                    && mediaDetail.getMediaInfo() != null) {
                                applyMediaDetail(mediaDetail, mediaId);
                            } else {
                                reportError(PosterError.MEDIAINFO_FAILED, buildMediaDetail(mediaId, mediaName));
							}

						} else {
                            Logger.error("RCPosterManager", "getMediaDetail failed");
                            reportError(PosterError.MEDIAINFO_FAILED, buildMediaDetail(mediaId, mediaName));
                        }
						
					}

                    @Override
                    public void onCancelled2(JSONObject response) {
                        Logger.error("RCPosterManager", "onCancel:getMediaDetail failed");
						// This reports MEDIAINFO_INVALID instead of MEDIAINFO_FAILED, with the
						// same fallback detail built from id and name.
						reportError(PosterError.MEDIAINFO_INVALID, buildMediaDetail(mediaId, mediaName));
					}
				});
        requests.addTask(asyncTask);
    }

    /**
     * Makes the detail current and caches it, refreshing the cache on hits as well. With posters
     * enabled it starts the download; otherwise it hands the detail straight to the callback with
     * no bitmaps and hasBullet true. A null detail returns without any callback.
     */
    private void applyMediaDetail(MediaDetailInfo info, long mediaId) {
        if (info == null) {
            Logger.info("RCPosterManager", "MediaDetailInfo == null : " + (info == null));
            return;
        }
        this.mediaDetail = info;
        this.mediaId = mediaId;
        mediaCache.put(mediaId, info);
        if (posterEnabled) {
            String url = info.getMediaInfo().getPosterUrl();
            // reportError clears mediaDetail and sets mediaId to -10000, undoing the two
            // assignments above, while the cache entry stays in place.
            if (url == null || url.isEmpty()) {
                Logger.info("RCPosterManager",
                        "poster for mediaid : " + this.mediaId + " is null");
                reportError(PosterError.POSTERURL_INVALID);
            } else {
                Logger.info("RCPosterManager", "getBitmap for : " + url);
                // The task is kept so cancelPending can cancel it. THREAD_POOL_EXECUTOR lets it
                // run in parallel instead of queuing behind other AsyncTasks on the default serial
                // executor.
                loadTask = new PosterLoadTask();
                loadTask.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            }
        } else if (callback != null)
            callback.onPosterReady(null, info, true);
        else
            Logger.info("RCPosterManager", "callback is null");
    }

	public void setPosterEnabled(boolean enabled) {
		this.posterEnabled = enabled;
    }

    /**
     * cancel all ongoing requests
     */
	public void cancelPending() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a download cancelled
        // here never reaches the callback.
        requests.cancelAll();
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
	}

    /**
     * Builds {"data":{"mediainfo":{"mediaid":id,"medianame":name}}} and parses it. For example, id
     * -10000 with a null name leaves no medianame key, because JSONObject.put with a null value
     * removes the key. The result is null if a put throws.
     */
    private MediaDetailInfo buildMediaDetail(long mediaId, String mediaName) {
        MediaDetailInfo ret = null;
        try {
            JSONObject mediaInfo = new JSONObject();
            mediaInfo.put("mediaid", mediaId);
            mediaInfo.put("medianame", mediaName);
            JSONObject pJson = new JSONObject();
            pJson.put("mediainfo", mediaInfo);
            JSONObject data = new JSONObject();
            data.put("data", pJson);
            ret = MediaDetailInfo.parse(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

	/**
	 * Draws input at the origin onto a temporary bitmap of output's size, blurs that into output
	 * with the given radius, then paints backgroundColor over the result. Output is erased to
	 * opaque black first, and the canvas state is saved and restored around the work.
	 */
	private static boolean applyBlurBackground(final Context context,
			Bitmap input, Bitmap output, final int blurRadius, final int backgroundColor) {
        Logger.info("RCPosterManager", " makeFolderBackground with four param called");
        drawCanvas
				.setDrawFilter(new PaintFlagsDrawFilter(
						Paint.DITHER_FLAG,
						Paint.FILTER_BITMAP_FLAG));
        int count = drawCanvas.save(Canvas.MATRIX_SAVE_FLAG);
		Bitmap tmp = Bitmap.createBitmap(output.getWidth(), output.getHeight(),
				output.getConfig());
        output.eraseColor(0xff000000);//make black

        drawCanvas.setBitmap(tmp);
        drawCanvas.drawBitmap(input, 0, 0, null);
        ImageUtils.fastBlur(context, tmp, output, blurRadius);

        drawCanvas.setBitmap(output);
        // drawColor blends with source-over by default, so a translucent colour tints the blur
        // instead of hiding it.
        drawCanvas.drawColor(backgroundColor);
        drawCanvas.setBitmap(null);
        drawCanvas.restoreToCount(count);
		return true;
	}

	/**
	 * Paints backgroundColor over the whole bitmap in place; because the canvas draws into output,
	 * the bitmap passed in must be mutable.
	 */
	private static boolean applyColorMask(Bitmap output, final int backgroundColor) {
        Logger.info("RCPosterManager", "makeMask");
        drawCanvas.setDrawFilter(new PaintFlagsDrawFilter(
				Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
        int count = drawCanvas.save(Canvas.MATRIX_SAVE_FLAG);
        drawCanvas.setBitmap(output);
        drawCanvas.drawColor(backgroundColor);
        drawCanvas.setBitmap(null);
        drawCanvas.restoreToCount(count);
        return true;
    }
	

	/**
	 * Sends null bitmaps with the given detail, which may be null, and the current bullet flag. It
	 * then drops the current media so that a later event for the same id reloads, and marks the
	 * poster missing.
	 */
	private void reportError(PosterError code, MediaDetailInfo mediaInfo) {
        if (callback != null) {
            Logger.info("RCPosterManager", "info :" + mediaInfo);
            callback.onPosterReady(null, mediaInfo, bulletEnabled);
        }
        mediaDetail = null;
        mediaId = -10000;
        posterMissing = true;
	}

    private void reportError(PosterError code) {
        reportError(code, null);
    }

    /**
     * Bullet is on only when the "data" string, trimmed, equals "1". For example, " 1 " gives
     * true, while "0" or a missing key, which makes getString throw, leaves it false. The result
     * only updates the flag and calls no callback.
     */
    private void requestBulletStatus(final boolean retry) {
        Logger.info("RCPosterManager", "requestBulletStatus called");
        if (activity.getUdtManager() == null) {
            Logger.info("RCPosterManager", "requestBulletStatus udt in null");
            return;
        }
        String invokerId = activity.getUdtManager().getMethodInvoker().getBulletStatus(new UDTClientManagerImpl.UDTCallBack() {
			@Override
			public void onProgressUpdate(int p1, int p2) {
			}

			@Override
			public void onSuccess(JSONObject result, byte[] binaryData) {
                Logger.info("RCPosterManager", "requestBulletStatus onSuccess :" + result);
                boolean isBulletOn = false;
                if (result != null) {
                    final String DATA = "data";
                    try {
                        String status_str = result.getString(DATA);
                        isBulletOn = status_str != null && !status_str.isEmpty() && status_str.trim().equals("1");

					} catch (JSONException e) {
						e.printStackTrace();
                        Logger.error("RCPosterManager",
                                "get bullet status error" + e.getMessage());
                    }
                }
                bulletEnabled = isBulletOn;

			}

			@Override
			public void onFailed(JSONObject result, String msg) {
                Logger.error("RCPosterManager",
                        "requestBulletStatus on failed :" + msg + ",object:" + result);
                // With retry true, the first failure tries once more; the second failure forces
                // the flag to false.
                if (retry)
                    requestBulletStatus(false);
                else
                    bulletEnabled = false;
			}
		}, 10 * 1000);
        requests.addInvokerId(invokerId);
	}

	public void resetBulletStatus() {
		this.bulletEnabled = false;

	}

	@Override
	public void OnPosterChanged(int type, JSONObject data) {
        // Handles pushed poster events of type 0 only. A missing isstart or a non-numeric mediaId
        // throws, and the catch turns that into UNKNOWN.
        Logger.info("RCPosterManager", "OnPosterChanged,object :" + data);
		if (data == null || type != 0)
			return;

		try {
			boolean isStart = data.getBoolean("isstart");
			long mediaId;
			if (data.has("mediaId"))
				mediaId = Long.valueOf(data.getString("mediaId"));
			else
				mediaId = -10000;
			String mediaName = null;
			if (data.has("mediaName"))
				mediaName = data.getString("mediaName");
			// Pending work is cancelled for every event, including a start for the media already
			// shown, which then does nothing else.
			cancelPending();
			if (isStart) {
				// The default -10000 for an absent mediaId also lands here, so the callback
				// receives a detail carrying just the name.
				if (mediaId < 0) {
					reportError(PosterError.MEDIAID_INVALID, buildMediaDetail(mediaId, mediaName));
                } else if (mediaId != this.mediaId){
                    // Keeps only the id being replaced, which is -10000 if the last request ended
                    // in an error.
                    if (mediaIdHistory.size() > 0)	mediaIdHistory.pop();
                    mediaIdHistory.push(this.mediaId);
                    MediaDetailInfo tmp = mediaCache.get(mediaId);
                    if (tmp != null)
                        applyMediaDetail(tmp, mediaId);
                    else
                        requestVideoInfo(mediaId, mediaName);
				}
			} else {
				// On stop, TOP_INVALID is reported when a poster was showing or posters are
				// disabled; stopping while no poster is shown and posters are enabled is silent.
				if (!posterMissing)
					reportError(PosterError.TOP_INVALID);
				else if (!posterEnabled)
					reportError(PosterError.TOP_INVALID);
			}
		} catch (Exception e) {
			e.printStackTrace();
            reportError(PosterError.UNKNOWN);
        }
    }

    /**
     * Downloads the poster in the background and prepares three bitmaps; masking and blurring then
     * run in onPostExecute on the main thread.
     */
    private class PosterLoadTask extends AsyncTask<String, Void, Bitmap[]> {

        @Override
        protected Bitmap[] doInBackground(String... params) {
            Logger.info("RCPosterManager", "doInBackground");

            Bitmap bitmap = null;
            Bitmap ret[] = null;
            // A missing or empty URL skips the download and returns null.
            if (params != null && params.length > 0
                    && !TextUtils.isEmpty(params[0])) {
                String url = params[0];
                InputStream is = null;
                try {
                    is = new URL(url).openStream();
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (Exception e) {
                    Logger.error("RCPosterManager", "get bitmap error");
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }

            Logger.info("RCPosterManager", "bitmap :" + bitmap);
            if (bitmap != null) {
                // The poster is stretched to the screen without keeping its aspect ratio. For
                // example, a 1080x1920 screen gives a 1080x1920 poster and a 360x640 blur source
                // and target, because the division by 3 is truncated to int.
                bitmap = Bitmap.createScaledBitmap(bitmap, screenWidth,
                        screenHeight, false);
                int bluredWidth = (int) (screenWidth * 1.0f / 3);
                int blurredHeight = (int) (screenHeight * 1.0f / 3);
                // Index 0 is the full poster, index 1 the third-size blur source, and index 2 an
                // empty ARGB_8888 target that applyBlurBackground fills.
                ret = new Bitmap[3];
                ret[0] = bitmap;
                ret[1] = Bitmap.createScaledBitmap(bitmap, bluredWidth,
                        blurredHeight, false);
                ret[2] = Bitmap.createBitmap(bluredWidth, blurredHeight,
                        Bitmap.Config.ARGB_8888);
            }
            return ret;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Bitmap[] result) {
            Logger.info("RCPosterManager", "result :" + result);
            // The callback gets exactly two bitmaps: the masked full poster and the blurred
            // background.
            Bitmap[] ret = new Bitmap[2];
            if (result != null) {
                if (result.length > 0 && result[0] != null) {
                    applyColorMask(result[0], maskColor);
                    ret[0] = result[0];
                }
                if (result.length > 2 && result[1] != null && result[2] != null) {
                    Bitmap blurBg = result[2];
                    applyBlurBackground(activity.getBaseContext(), result[1], blurBg, 35, maskColor);
                    ret[1] = blurBg;
                }
            }

            // Both bitmaps are required; if either is missing, the callback gets null and the
            // poster counts as missing.
            if (ret[0] != null && ret[1] != null) {
                posterMissing = false;
            } else {
                ret = null;
                posterMissing = true;
            }
            if (callback != null)
                callback.onPosterReady(ret, mediaDetail, true);
            else
                Logger.info("RCPosterManager", "callback is null");
		}
	}

	/**
	 * Listeners are registered only when a UDT manager exists, and only then may
	 * unregisterListeners remove them. Pending requests are cancelled, and the last TV status is
	 * replayed through the handler, so it reaches the callback after this call returns.
	 */
	public void registerListeners() {
        if (this.activity.getUdtManager() != null) {
            this.activity.getUdtManager().getMethodInvoker().registerPosterChangeListener(this);
            this.activity.getUdtManager().getMethodInvoker().registerBulletChangeListener(this);
            listenersRegistered = true;
        }
        requests.cancelAll();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (lastTvStatus != null) {
					OnTVStatusChanged(lastTvStatus, 3);
				}
			}
		});
	}

	/**
	 * The callback is cleared before cancelling, so any result that still arrives finds it null
	 * and is only logged.
	 */
	public void unregisterListeners() {
        if (listenersRegistered) {
        	this.activity.getUdtManager().getMethodInvoker().unRegisterPosterChangeListener(this);
        	this.activity.getUdtManager().getMethodInvoker().unRegisterBulletChangeListener(this);
        	listenersRegistered = false;
        }
        callback = null;
        cancelPending();
	}

	@Override
	public void onBulletStatusChanged(boolean isOn) {
        Logger.info("RCPosterManager", "onBulletStatusChanged :" + isOn);
        bulletEnabled = isOn;
	}

	@Override
	public void OnTVStatusChanged(JSONObject tvSatusJson, int pAppStatus) {
        if (callback != null)
            callback.onTvStatusChanged(tvSatusJson);
        else
            Logger.info("RCPosterManager", "callback is null");
        if (tvSatusJson != null) {
            lastTvStatus = tvSatusJson;
        }
    }

    /**
     * Receives every outcome of the chain: reportError and onPostExecute call onPosterReady, and
     * applyMediaDetail calls it directly with null posters when posters are disabled.
     */
    public interface PosterCallback {
        /**
         * poster is ready to display
         * @param posters two posters, or null:
         *                <p>scaled to same size of screen and masked,</p>
         *                <p>one third of the screen size, blurred as background</p>
         * @param detailInfo media detail info for the poster
         * @param hasBullet true when a poster was loaded, otherwise the current bullet status
         */
        public void onPosterReady(Bitmap posters[], MediaDetailInfo detailInfo, boolean hasBullet);
        /**
         * Gets each status forwarded by OnTVStatusChanged, including the replay that
         * registerListeners posts.
         */
        public void onTvStatusChanged(JSONObject tvStatus);
    }

}
