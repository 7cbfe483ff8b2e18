/*
 * Runs app install, open, uninstall, cache-clear and app-list requests against a connected TV for
 * the app-store screens that extend this activity, and tracks paging. Each public request first
 * goes through setLoadListener, which answers at once with RESULT_OK and a null value, and then
 * through a do* method. That method polls the device and UDT channel state with UdtReadyWaiter and
 * only then calls the UDT method invoker. Installs share a global queue from getInstallQueue. When
 * one finishes, postCheckWaitInstall starts the next waiting entry. Subclasses must supply show2,
 * which picks the page kind, source statistics and log tag, and hide, which supplies the loading
 * view.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.xiaomi.assistant.app.manager.AppOperationManager;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.udt.UDTClientManagerImpl.UDTCallBack;
import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics;
import com.xiaomi.mitv.phone.tvassistant.statistics.AssistantStatistics.AppEntry;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppItemBaseView;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.AppListItemView;
import com.xiaomi.mitv.phone.tvassistant.util.AppInstallManager;
import com.xiaomi.mitv.phone.tvassistant.util.AppInstallManager.InstallInfo;
import com.xiaomi.mitv.phone.tvassistant.util.AppInstallManager.InstallParam;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo;
import com.xiaomi.mitv.socialtv.common.net.app.model.AppInfo.AppOverview;
import com.xiaomi.mitv.socialtv.common.udt.channel.datamodel.UDTPackageInfos;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AppBaseActivity extends VideoMilinkActivity2 {
	/**
	 * Static, so the value written in onCreate is shared by every instance; the last created page
	 * sets the tag all of them log with.
	 */
	private static String TAG = "AppBaseActivity";

	/**
	 * Result codes passed to the callbacks; RESULT_READY is the same value as RESULT_OK (0), so a
	 * ready check and a success check compare against the same number.
	 */
	public static int RESULT_OK = 0;
	public static int RESULT_UDT_INVALID = 1;
	public static int RESULT_CANCELLED = 2;
	public static int RESULT_FAILED_SECONDARY = 3;
	public static int RESULT_FAILED = 4;
	public static int RESULT_EMPTY = 5;
	public static int RESULT_INVALID_PACKAGE = 6;
	public static int RESULT_STATE_WAIT = 7;
	public static int RESULT_ERROR = 8;
	public static int RESULT_READY = RESULT_OK;

	private Toast toast = null;
	private boolean loadingShown = false;

	/**
	 * Polls the connection for a UdtReadyWaiter carried in msg.obj, with msg.arg1 as the attempt
	 * count. tryRunIfReady posts attempt 1 after 300 ms. Each failed check below 4 reposts attempt
	 * n+1 after another 300 ms, so the checks fall at about 300, 600, 900 and 1200 ms. The fourth
	 * failure reports RESULT_UDT_INVALID.
	 */
	private static Handler udtReadyHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "prepare handleMessage");
			final UdtReadyWaiter waiter = (UdtReadyWaiter) msg.obj;
			if (waiter == null) {
				return;
			}
			if (waiter.isUdtReady()) {
				Log.i(TAG, "udt has been ready");
				waiter.readyCallback.onReady(RESULT_READY);
			} else {
				// arg1 runs 1 to 4; when it is 4 the waiting ends, so no more than four delayed
				// checks follow the first direct check.
				if (msg.arg1 < 4) {
					Message newMsg = Message.obtain();
					newMsg.obj = waiter;
					newMsg.arg1 = msg.arg1 + 1;
					sendMessageDelayed(newMsg, 300);
					Log.i(TAG, "udt not ready. waiting...");
				} else {
					Log.i(TAG, "udt invalid");
					waiter.readyCallback.onReady(RESULT_UDT_INVALID);

					// The toast text depends on whether the device link or only the UDT link is
					// down; refresh runs either way.
					if (waiter.showErrorOnFail) {
						if (waiter.activity.isDeviceConnected()) {
							waiter.activity.showToastRes(R.string.udt_connect_failed);
						} else {
							waiter.activity.showToastRes(R.string.projection_failed_for_disconnect);
						}
					}
					waiter.activity.refresh();
				}
			}
		}
	};

	/**
	 * Holds one pending request: the callback to fire, whether a failure should toast, and the
	 * activity whose connection state is polled. A new waiter is made per request, so several may
	 * poll at once.
	 */
	private static class UdtReadyWaiter {

		private ReadyCallback readyCallback;
		private boolean showErrorOnFail = true;
		private AppBaseActivity activity;

		public UdtReadyWaiter(AppBaseActivity activity) {
			this.activity = activity;
		}

		/**
		 * If the link is already up the callback runs synchronously on the calling thread;
		 * otherwise the retry chain in udtReadyHandler takes over and the callback fires later
		 * from that handler.
		 */
		void tryRunIfReady() {
			if (isUdtReady()) {
				// run directly
				Log.i(TAG, "udt has been ready");
				if (readyCallback != null) {
					readyCallback.onReady(RESULT_READY);
				}
			} else {
				Message msg = Message.obtain();
				msg.obj = this;
				msg.arg1 = 1;
				udtReadyHandler.sendMessageDelayed(msg, 300);
			}
		}

		void start(ReadyCallback callback) {
			readyCallback = callback;
			tryRunIfReady();
		}

		/**
		 * Ready means all four hold at once: device connected, a UDT manager exists, and both the
		 * control and data channels are connected.
		 */
		boolean isUdtReady() {
			return activity.isDeviceConnected() && activity.getUdtManager() != null
					&& activity.isCtrlConnected() && activity.isDataConnected();
		}
	}

	private interface ReadyCallback {
		public void onReady(int result);
	}

	/**
	 * InstallParams this activity registered with the install queue; onDestroy destroys each one
	 * so the queue keeps no link back to this page once it is gone.
	 */
	private List<InstallParam> pendingTasks;

	public interface Callback2<T> {
		public void onResult(int code, T result);
	}

	public interface ProgressCallback extends ResultCallback {
		public void onProgress(int code, int progress, int total);
	}

	public interface ResultCallback extends Callback2<Integer> {
	}

	public interface StringCallback extends Callback2<String> {
	}

	public interface PackageInfosCallback extends Callback2<UDTPackageInfos> {

	}

	/**
	 * Page bookkeeping for list screens: totalPages is derived from totalCount and pageSize (fixed
	 * at 10), and currentPage is set by the caller after each load.
	 */
	public class Pagination {
		private int totalPages = 0;
		private int currentPage = 0;
		private boolean canLoad = false;
		private boolean totalKnown = false;
		private int totalCount = 0;
		private int pageSize = 10;

		public void setTotalCount(int totalCount) {
			// Rounds up so a partial last page counts, e.g. 25 items gives ceil(25 / 10.0) = 3
			// pages and 0 items gives 0 pages.
			totalPages = (int) Math.ceil(totalCount / (1.0 * pageSize));
			totalKnown = true;
			this.totalCount = totalCount;
			Log.i(TAG, "total page :" + totalPages + ",total:" + totalCount);
		}

		public boolean hasNextPage() {
			return currentPage < totalPages;
		}

		public boolean canLoad() {
			return canLoad;
		}

		public void setCanLoad(boolean canLoad) {
			this.canLoad = canLoad;
		}

		public void setCurrentPage(int page) {
			this.currentPage = page;
		}

		public int nextPage() {
			// Returns -1 once the current page has reached totalPages, e.g. with 3 pages, page 2
			// gives 3 and page 3 gives -1; before setTotalCount runs totalPages is 0, so this is
			// -1.
			return currentPage + 1 > totalPages ? -1 : currentPage + 1;
		}

		public int getTotalCount() {
			return totalCount;
		}

		public int getPageSize() {
			return this.pageSize;
		}

	}

	protected enum PageKind {
		CATEGORY, DEATIL, MANAGE, SEARCH, APKS
	}

	/**
	 * Called from onCreate and resolveSourceType; it must return a value before super's state is
	 * used, since onCreate reads it right after super.onCreate.
	 */
	protected abstract PageKind show2();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// pendingTasks is created here, so onDestroy and handleAppButtonActionWithSource rely on
		// onCreate having run first.
		TAG = "AppBaseActivity:" + show2().name();
		pendingTasks = new ArrayList<InstallParam>();

		// Only category pages report the column visit, using the entry mapped from the intent's
		// category_id.
		if (PageKind.CATEGORY == show2()) {
			AssistantStatistics.getInstance(this).reportAppColumn(
					resolveSourceType(), getConnectedMac());
		}

		AppOperationManager.getInstance().requestLocalAppUpdate();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null entries are skipped; the list is cleared after the loop so a second destroy finds
		// nothing.
		for (int i = 0; i < pendingTasks.size(); i++) {
			InstallParam param = pendingTasks.get(i);
			if (param != null) {
				param.destroy();
			}
		}
		pendingTasks.clear();
	}

	/**
	 * Reuses a single Toast per activity: the first call creates and shows it, and later calls
	 * change its text, showing it again only if its view is not on screen.
	 */
	public void showToast(String msg) {
		if (toast == null) {
			toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			toast.show();
		}

		if (toast.getView().isShown()) {
			toast.setText(msg);
		} else {
			toast.setText(msg);
			toast.show();
		}
	}

	public void showToastRes(int res) {
		showToast(getString(res));
	}

	/**
	 * When loading is not yet marked shown and a loading view exists, stops its loading animation
	 * and sets the flag; queryRemoteBinderInfo does the reverse, so each only acts after the other
	 * has run.
	 */
	public void sendSoftApInfo() {
		if (!loadingShown) {
			if (hide() != null) {
				loadingShown = true;
				hide().stopLoading();
			}
		}
	}

	public void queryRemoteBinderInfo() {
		if (loadingShown) {
			if (hide() != null) {
				loadingShown = false;
				hide().startLoading();
			}
		}
	}

	public abstract LoadingBaseView hide();

	/**
	 * Calls back straight away with RESULT_OK and a null value, so every do* method below receives
	 * null as its extra or secret data and the error branches in the wrappers are not reached from
	 * here.
	 */
	public void setLoadListener(StringCallback callback) {
		if (callback != null) {
			callback.onResult(RESULT_OK, null);
		}
	}

	@Override
	public boolean isVolumeKeyEnabled() {
		return true;
	}

	/**
	 * 安装apk
	 */
	public void installOrUpdateApp(final AppInfo.AppOverview overview,
			final ProgressCallback callback) {
		setLoadListener(new StringCallback() {

			@Override
			public void onResult(int code, String value) {
				if (code == RESULT_OK) {
					doInstallApp(overview, callback, false, value);
				} else {
					if (callback != null) {
						callback.onResult(RESULT_ERROR, -1);
					}
				}
			}
		});
	}

	/**
	 * Same wrapper pattern as installOrUpdateApp, leading to doOpenApp with needConfirm false.
	 */
	public void openAppByPackage(final ResultCallback callback,
			final String packageName) {
		setLoadListener(new StringCallback() {

			@Override
			public void onResult(int code, String value) {
				if (code == RESULT_OK) {
					doOpenApp(callback, packageName, false, value);
				} else {
					if (callback != null) {
						callback.onResult(RESULT_ERROR, -1);
					}
				}
			}
		});
	}

	/**
	 * Goes on to doClearAppCache, with the same RESULT_ERROR fallback as the other wrappers.
	 */
	public void uninstallApp2(final ResultCallback callback,
			final AppInfo.AppOverview overview) {
		setLoadListener(new StringCallback() {

			@Override
			public void onResult(int code, String value) {
				if (code == RESULT_OK) {
					doClearAppCache(callback, overview, false, value);
				} else {
					if (callback != null) {
						callback.onResult(RESULT_ERROR, -1);
					}
				}
			}
		});
	}

	/**
	 * Goes on to doUninstallApp; unlike the other wrappers it also reports RESULT_ERROR when
	 * overview is null.
	 */
	public void clearAppCache2(final ResultCallback callback,
			final AppInfo.AppOverview overview) {
		setLoadListener(new StringCallback() {

			@Override
			public void onResult(int code, String value) {
				if (code == RESULT_OK && overview != null) {
					doUninstallApp(callback, overview, false, value);
				} else {
					if (callback != null) {
						callback.onResult(RESULT_ERROR, -1);
					}
				}
			}
		});
	}

	/**
	 * Goes on to doGetNonsystemApps; failures are reported with a null package list instead of -1.
	 */
	public void setDeviceListListener(final PackageInfosCallback callback) {
		setLoadListener(new StringCallback() {

			@Override
			public void onResult(int code, String value) {
				if (code == RESULT_OK) {
					doGetNonsystemApps(callback, false, value);
				} else {
					if (callback != null) {
						callback.onResult(RESULT_ERROR, null);
					}
				}
			}
		});
	}

	/**
	 * Waits for the link, then asks the TV to install the app identified by the overview's
	 * updatedAt value. Progress updates go to callback.onProgress. Success, failure and error code
	 * 17 each reach postCheckWaitInstall, so a queued install can start once this one ends. A code
	 * other than RESULT_READY from the waiter is passed on unchanged.
	 */
	private void doInstallApp(final AppInfo.AppOverview overview,
			final ProgressCallback callback, final boolean needConfirm,
			final String extraData) {
		Log.i(TAG, "updateOrInstallApp called,secretData:" + extraData);
		UdtReadyWaiter waiter = new UdtReadyWaiter(this);
		waiter.start(new ReadyCallback() {
			public void onReady(int code) {
				if (code == RESULT_READY) {
					if (overview == null) {
						Log.i(TAG, "appOverview is null");
						if (callback != null) {
							callback.onResult(RESULT_FAILED, -1);
						}
					} else {
						getUdtManager().getMethodInvoker().installAppstoreApp(
								new UDTCallBack() {

									@Override
									public void onSuccess(JSONObject data,
											byte[] reserve) {
										Log.i(TAG, "install onSuccess for "
												+ overview.getPackageName());
										if (callback != null) {
											callback.onResult(RESULT_OK,
													RESULT_READY);
										}
										postCheckWaitInstall();
									}

									@Override
									public void onProgressUpdate(int progress,
											int total) {
										if (callback != null) {
											callback.onProgress(RESULT_OK,
													progress, total);
										}
									}

									@Override
									public void onFailed(JSONObject data,
											String msg) {
										Log.i(TAG,
												"intall "
														+ overview.getPackageName()
														+ "failed,error msg "
														+ msg + ",object : "
														+ data);
										String showMsg = String
												.format(getString(R.string.app_install_failed),
														overview.getPackageName());
										// A missing or unreadable errorcode falls through to the
										// generic failure toast; the exception is only printed.
										if (data != null) {
											try {
												int errorcode = data
														.getInt("errorcode");
												// Error code 17 takes the success path, reporting
												// RESULT_OK and returning before the failure toast;
												// code 16 only swaps in a different toast text.
												if (errorcode == 17) {
													if (callback != null) {
														callback.onResult(
																RESULT_OK,
																RESULT_READY);
													}
													postCheckWaitInstall();
													return;
												} else if (errorcode == 16) {
													showMsg = String
															.format(getString(R.string.app_install_failed_installing),
																	overview.getPackageName());

												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
										showToast(showMsg);
										if (callback != null) {
											callback.onResult(RESULT_FAILED, -1);
										}
										postCheckWaitInstall();
									}
								}, String.valueOf(overview.getUpdatedAt()),
								needConfirm, extraData, 120 * 1000);
					}
				} else {
					if (callback != null) {
						callback.onResult(code, -1);
					}
				}

			}
		});
	}

	/**
	 * Waits for the link, then opens packageName on the TV. An empty or null name gives
	 * RESULT_INVALID_PACKAGE, and that branch calls callback without a null check, so callers must
	 * pass one.
	 */
	private void doOpenApp(final ResultCallback callback,
			final String packageName, final boolean needConfirm,
			final String secretData) {
		Log.d(TAG, "openApp called");
		UdtReadyWaiter waiter = new UdtReadyWaiter(this);
		waiter.start(new ReadyCallback() {
			public void onReady(int code) {
				if (code == RESULT_READY) {
					if (TextUtils.isEmpty(packageName)) {
						Log.i(TAG, "packageName is null or empty");
						callback.onResult(RESULT_INVALID_PACKAGE, -1);
					} else {
						getUdtManager().getMethodInvoker().openApp(new UDTCallBack() {

							@Override
							public void onSuccess(JSONObject data, byte[] reserve) {
								Log.i(TAG, "openApp on success,object:" + data
										+ ",packagename :" + packageName);
								if (callback != null) {
									callback.onResult(RESULT_OK, RESULT_READY);
								}
							}

							@Override
							public void onProgressUpdate(int progress, int total) {

							}

							@Override
							public void onFailed(JSONObject data, String msg) {
								Log.i(TAG,
										"openApp on Failed,msg:" + msg
												+ ",packagename :" + packageName);
								if (callback != null) {
									callback.onResult(RESULT_FAILED, -1);
								}
							}
						}, packageName, needConfirm, secretData);

					}
				} else {
					if (callback != null) {
						callback.onResult(code, -1);
					}
				}
			}
		});
	}

	/**
	 * Waits for the link, then sends overview.getName() to uninstallApp. On success the name is
	 * also removed from AppOperationManager's local app set, so a later install tap sees the app
	 * as absent.
	 */
	private void doUninstallApp(final ResultCallback callback,
			final AppInfo.AppOverview overview, final boolean needConfirm,
			final String secretData) {

		UdtReadyWaiter waiter = new UdtReadyWaiter(this);
		waiter.start(new ReadyCallback() {
			public void onReady(int code) {
				if (code == RESULT_READY) {
					// getName is the value treated as the package name here; the log text says
					// packageName for that reason.
					if (overview == null
							|| TextUtils.isEmpty(overview.getName())) {
						Log.i(TAG, "packageName is null or empty");
						callback.onResult(RESULT_INVALID_PACKAGE, -1);
					} else {

						getUdtManager().getMethodInvoker().uninstallApp(new UDTCallBack() {

							@Override
							public void onSuccess(JSONObject data, byte[] reserve) {
								Log.i(TAG, "uninstallApp on success,object:"
										+ data + ",packagename :"
										+ overview.getName());
								if (callback != null) {
									callback.onResult(RESULT_OK, RESULT_READY);
								}
								AppOperationManager.getInstance().removeLocalApp(overview.getName());
							}

							@Override
							public void onProgressUpdate(int progress, int total) {

							}

							@Override
							public void onFailed(JSONObject data, String msg) {
								Log.i(TAG,
										"uninstallApp on fail,msg:" + msg
												+ ",packagename :"
												+ overview.getName());
								if (callback != null) {
									callback.onResult(RESULT_FAILED, -1);
								}
							}
						}, overview.getName(), needConfirm, secretData);
					}
				} else {
					if (callback != null) {
						callback.onResult(code, -1);
					}
				}
			}
		});
	}

	/**
	 * Same flow as doUninstallApp but calls clearAppCache and leaves the local app set untouched.
	 */
	private void doClearAppCache(final ResultCallback callback,
			final AppInfo.AppOverview overview, final boolean needConfirm,
			final String secretData) {

		UdtReadyWaiter waiter = new UdtReadyWaiter(this);
		waiter.start(new ReadyCallback() {
			public void onReady(int code) {
				if (code == RESULT_READY) {
					if (overview == null
							|| TextUtils.isEmpty(overview.getName())) {
						Log.i(TAG, "packageName is null or empty");
						callback.onResult(RESULT_INVALID_PACKAGE, -1);
					} else {

						getUdtManager().getMethodInvoker().clearAppCache(new UDTCallBack() {

							@Override
							public void onSuccess(JSONObject data, byte[] reserve) {
								Log.i(TAG, "clearAppCache on success,object:"
										+ data + ",packagename :"
										+ overview.getName());
								if (callback != null) {
									callback.onResult(RESULT_OK, RESULT_READY);
								}
							}

							@Override
							public void onProgressUpdate(int progress, int total) {

							}

							@Override
							public void onFailed(JSONObject data, String msg) {
								Log.i(TAG,
										"clearAppCache on fail,msg:" + msg
												+ ",packagename :"
												+ overview.getName());
								if (callback != null) {
									callback.onResult(RESULT_FAILED, -1);
								}
							}
						}, overview.getName(), needConfirm, secretData);
					}
				} else {
					if (callback != null) {
						callback.onResult(code, -1);
					}
				}
			}
		});
	}

	/**
	 * Does nothing without a callback. showErrorOnFail is cleared, so a connection timeout reports
	 * RESULT_UDT_INVALID silently, though refresh still runs.
	 */
	private void doGetNonsystemApps(final PackageInfosCallback callback,
			final boolean needConfirm, final String secretData) {
		if (callback != null) {
			UdtReadyWaiter waiter = new UdtReadyWaiter(this);
			waiter.showErrorOnFail = false;
			waiter.start(new ReadyCallback() {
				public void onReady(int code) {
					if (code == RESULT_READY) {
						String[] filter = {
								"system" };
						getUdtManager().getMethodInvoker().getInstalledPackages(
								new UDTCallBack() {

									@Override
									public void onSuccess(JSONObject data,
											byte[] reserve) {
										Log.i(TAG, "getTVNonsystemApp onSuccess ");
										// Parses the reply, then rebuilds a second UDTPackageInfos
										// from the first one's JSON and passes that second object
										// on; a null parse result is reported as RESULT_EMPTY.
										UDTPackageInfos infos = UDTPackageInfos.CREATOR
												.fromJSONObject(data);
										if (infos != null) {
											Log.d(TAG, "UDTPackageInfos: "
													+ infos.toJSONObject());
											UDTPackageInfos udtPackageInfos = UDTPackageInfos.CREATOR
													.fromJSONObject(infos.toJSONObject());
											callback.onResult(RESULT_OK,
													udtPackageInfos);
										} else {
											callback.onResult(RESULT_EMPTY,
													null);
										}

									}

									@Override
									public void onProgressUpdate(int progress,
											int total) {

									}

									@Override
									public void onFailed(JSONObject data,
											String msg) {
										Log.i(TAG,
												"getTVNonsystemApp failed: "
														+ msg);
										callback.onResult(RESULT_FAILED,
												null);
									}
								}, needConfirm, secretData, 30 * 1000);
					} else {
						if (callback != null) {
							callback.onResult(code, null);
						}
					}

				}
			});
		}
	}

	/**
	 * Static so any MilinkActivity can open the detail page; a null overview does nothing, and
	 * otherwise the detail visit is reported before the launch.
	 */
	public static void openAppDetail(MilinkActivity activity,
			AppEntry appEntry, AppOverview appOverview) {
		if (appOverview != null) {
			AssistantStatistics.getInstance(activity).reportAppDetail(appEntry,
					appOverview.getUpdatedAt(), activity.getConnectedMac());
			Intent intent = new Intent(activity, AppDetailActivityV2.class);
			intent.putExtra("data", appOverview);
			activity.launchIntent(intent);
		}
	}

	/**
	 * appOverview must not be null, because it is dereferenced for the log before openAppDetail's
	 * null check.
	 */
	public void handleAppItemAction(AppOverview appOverview) {
		Log.d(TAG, "handleAppItemAction app :" + appOverview.getSdkVersion());
		openAppDetail(this, resolveSourceType(), appOverview);
	}

	public void handleAppButtonAction(AppItemBaseView appItemBaseView,
			AppOverview appOverview, final ResultCallback callback,
			int displaystatus, boolean expand) {
		handleAppButtonActionWithSource(appItemBaseView, appOverview, callback,
				displaystatus, expand, null);
	}

	/**
	 * Checks run in order and the first match wins: remote selection, no device, soft AP, no
	 * control channel, then null arguments. Only when all pass does displaystatus choose the
	 * action. An expanded swipe row is closed first. In this code the overview's sdkVersion field
	 * carries the display status that is pushed back to the view.
	 */
	public void handleAppButtonActionWithSource(
			AppItemBaseView appItemBaseView, final AppOverview appOverview,
			final ResultCallback callback, int displaystatus, boolean expand,
			AppEntry from) {
		Log.i(TAG, "handleAppButtonAction ");
		if (MilinkActivity.sRemoteSelected) {
			Toast.makeText(getBaseContext(), "远程连接不支持应用安装管理功能",
					Toast.LENGTH_SHORT).show();
		} else if (!isDeviceConnected()) {
			showToastRes(R.string.projection_failed_for_disconnect);
			Log.d(TAG, "handleAppButtonAction no device ");
		} else if (isSoftApConfigured()) {
			Toast.makeText(getBaseContext(), "热点模式仅支持投照片功能",
					Toast.LENGTH_SHORT).show();
		} else if (!isCtrlConnected()) {
			showToastRes(R.string.udt_connect_failed);
			refresh();
			Log.d(TAG, "handleAppButtonAction udt invalid ");
		} else if (appOverview == null || appItemBaseView == null) {
			Log.i(TAG, "handleAppAction null value");
		} else {

			Log.d(TAG, "displaystatus: " + displaystatus + ",appstatus:"
					+ appOverview.getInstalls() + ",expand:" + expand);
			if (expand && appItemBaseView instanceof AppListItemView) {
				AppListItemView appListItemView = (AppListItemView) appItemBaseView;
				Log.d(TAG, "is shown:" + appListItemView.isSwipeOpen());
				if (appListItemView.isSwipeOpen()) {
					appListItemView.closeSwipe();
				}

			}
			switch (displaystatus) {
			// Statuses 3, 6, 9 and 11 share the install path.
			case 3:
			case 6:
			case 9:
			case 11:
				// Status 9 for an app already in the local set is not installed again. The
				// overview is set to display status 12 with installs 2, and the view is redrawn.
				if (AppOperationManager.getInstance().containsLocalApp(
						appOverview.getName())
						&& displaystatus == 9) {
					Log.i(TAG, "app has installed:(id:"
							+ appOverview.getUpdatedAt() + ",name:"
							+ appOverview.getPackageName() + ",package:"
							+ appOverview.getName()+")");
					appOverview.setSdkVersion(12);
					appOverview.setInstalls(2);
					appItemBaseView.setDisplayStatus(appOverview.getSdkVersion());
					return;
				}
				if (from == null) {
					from = resolveSourceType();
				}
				// With a free slot the install starts now, unless that updatedAt is already
				// installing. Otherwise it joins the wait queue, marked as an update when installs
				// is 3. Both branches go on to register the view below.
				if (getInstallQueue().hasFreeSlot()) {
					if (!getInstallQueue().isInstalling(
							appOverview.getUpdatedAt())) {
						installOrUpdateApp(
								appOverview,
								getInstallQueue().createInstallCallback(
										appOverview.getUpdatedAt(), from,
										appOverview, getConnectedMac()));
						Log.d(TAG, "add appid(" + appOverview.getUpdatedAt()
								+ ") in install queue");
					}
				} else {
					boolean isUpdate = (appOverview.getInstalls() == 3) ? true
							: false;
					InstallInfo installInfo = getInstallQueue()
							.createInstallInfo(appOverview, from, getConnectedMac(), isUpdate);
					getInstallQueue().enqueue(installInfo);
					Log.d(TAG, "add appid(" + appOverview.getUpdatedAt()
							+ ") in wait queue");
				}
				// The row view is held weakly so the queue can update it without keeping a
				// recycled or destroyed view alive.
				WeakReference<AppItemBaseView> viewRef = new WeakReference<AppItemBaseView>(
						appItemBaseView);
				InstallParam installParam = getInstallQueue()
						.createInstallParam(viewRef, callback,
								appOverview.getUpdatedAt());
				// Only params the queue accepted are tracked, so onDestroy destroys exactly those.
				if (getInstallQueue()
						.addInstallParam(appOverview.getUpdatedAt(),
								installParam)) {
					pendingTasks.add(installParam);
				}
				break;
			// Status 12 brings up the remote-control screen first, then opens the app; any result
			// other than RESULT_READY, including -1, shows the open-failed toast.
			case 12:
				Intent intent = new Intent(this, MiboxRCActivity.class);
				launchIntent(intent);
				openAppByPackage(new ResultCallback() {

					@Override
					public void onResult(int code, Integer result) {
						Log.d(TAG, "on result,name:"
								+ appOverview.getPackageName() + ",code:"
								+ code + ",result:" + result);
						if (result != RESULT_READY) {
							String msg = String.format(
									getString(R.string.app_open_failed),
									appOverview.getPackageName());
							showToast(msg);
						}
					}
				}, appOverview.getName());
				break;
			// Status 13 calls uninstallApp2, and its callback only logs; the caller's callback is
			// not invoked on this path.
			case 13:
				uninstallApp2(new ResultCallback() {

					@Override
					public void onResult(int code, Integer result) {
						Log.d(TAG, "result:" + result);
					}
				}, appOverview);
				break;
			// Status 10 calls clearAppCache2, and a READY result counts as success. Unless the row
			// was expanded, the overview is reset to status 9 with installs 0 and redrawn. Success
			// and failure are both reported as uninstalls, and the caller's callback always
			// receives the result.
			case 10:
				final boolean tmp = expand;
				clearAppCache2(new ResultCallback() {

					@Override
					public void onResult(int code, Integer result) {
						Log.d(TAG, "result:" + result);
						if (result == RESULT_READY) {
							if (!tmp) {
								appOverview.setSdkVersion(9);
								appOverview.setInstalls(0);
								if (appItemBaseView != null) {
									appItemBaseView
											.setDisplayStatus(appOverview
													.getSdkVersion());
								}
							}
							AssistantStatistics.getInstance(
									AppBaseActivity.this).reportAppUninstall(
									AppEntry.MYAPP, appOverview.getUpdatedAt(),
									getConnectedMac(), true);
						} else {
							AssistantStatistics.getInstance(
									AppBaseActivity.this).reportAppUninstall(
									AppEntry.MYAPP, appOverview.getUpdatedAt(),
									getConnectedMac(), false);
							String msg = String.format(
									getString(R.string.app_uninstall_failed),
									appOverview.getPackageName());
							showToast(msg);
						}
						if (callback != null) {
							callback.onResult(code, result);
						}
					}
				}, appOverview);
				break;
			default:
				break;
			}
		}
	}

	// the queue is checked once onResult, posted in turn, has freed the finished install's slot
	private void postCheckWaitInstall() {
		new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
			public void run() { checkWaitInstall(); }
		});
	}

	/**
	 * Starts at most one waiting install per pass. An entry is skipped and the next one tried, by
	 * recursion, when its stored device id differs from the current MAC, its overview is null, or
	 * its app is already installing. Device mismatches are first closed with
	 * RESULT_INVALID_PACKAGE. The recursion stops once the slots are full or the wait queue is
	 * empty.
	 */
	private void checkWaitInstall() {
		AppInstallManager installQueue = getInstallQueue();
		if (!installQueue.hasFreeSlot()) {
			Log.d(TAG, "checkWaitInstall not avaliable ");
			return;
		} else if (installQueue.hasWaitingInstall()) {
			InstallInfo installInfo = installQueue.pollInstallInfo();
			if (installInfo != null) {
				String deviceId = getConnectedMac();
				// Extra holds the device MAC saved when the entry was queued; a null extra never
				// matches, so such entries are always dropped.
				if (installInfo.getExtra() == null
						|| !installInfo.getExtra().equals(deviceId)) {
					Log.d(TAG, "checkWaitInstall deviceid not match(param:"
							+ installInfo.getExtra() + ",current:" + deviceId);
					final AppOverview appOverview = installInfo.getOverview();
					if (appOverview != null) {
						installQueue.onInstallResult(appOverview.getUpdatedAt(), appOverview, RESULT_INVALID_PACKAGE, -1);
					}
					checkWaitInstall();
					return;
				}

				final AppOverview appOverview = installInfo.getOverview();
				if (appOverview == null) {
					Log.d(TAG, "checkWaitInstall appdata is null ");
					checkWaitInstall();
					return;
				}

				if (!getInstallQueue().isInstalling(appOverview.getUpdatedAt())) {
					installOrUpdateApp(
							appOverview,
							getInstallQueue().createInstallCallback(
									appOverview.getUpdatedAt(),
									installInfo.getCallback(), appOverview,
									getConnectedMac()));
				} else {
					Log.d(TAG, "checkWaitInstall has installing ");
					checkWaitInstall();
					return;
				}
			}
		}
	}

	/**
	 * Comes from the application object, so every page shares the same install queue and slots.
	 */
	protected AppInstallManager getInstallQueue() {
		return MiTVAssistantApplication.getInstance().getHelper();
	}

	/**
	 * Maps the page kind to a statistics entry, e.g. a CATEGORY page with category_id 907 gives
	 * RECOMMEND. A SEARCH page casts this to SearchAppActivity, so only that class may return
	 * SEARCH from show2. An unmapped id or kind, such as CATEGORY without a known id, APKS, or a
	 * missing intent, ends as SEARCH.
	 */
	private AppEntry resolveSourceType() {
		AppEntry appEntry = null;
		if (show2() == AppBaseActivity.PageKind.MANAGE) {
			appEntry = AppEntry.MYAPP;
		} else if (show2() == AppBaseActivity.PageKind.DEATIL) {
			appEntry = AppEntry.DETAILRECOMMEND;
		} else if (show2() == AppBaseActivity.PageKind.SEARCH) {
			if (((SearchAppActivity) this).unregisterLocalAppReceiver()) {
				appEntry = AppEntry.SEARCHRECOMMEND;
			} else {
				appEntry = AppEntry.SEARCH;
			}
		} else if (show2() == AppBaseActivity.PageKind.CATEGORY
				&& getIntent() != null) {
			// -1 is the fallback when the extra is absent; it matches no case and ends as the
			// default below.
			switch (getIntent().getIntExtra("category_id", -1)) {
			case 907:
				appEntry = AppEntry.RECOMMEND;
				break;
			case 81:
				appEntry = AppEntry.HEALTH;
				break;
			case 19:
				appEntry = AppEntry.MEDIA;
				break;
			case 22:
				appEntry = AppEntry.EDUCATION;
				break;
			case 80:
				appEntry = AppEntry.LIFE;
				break;
			case 7:
				appEntry = AppEntry.BOOK;
				break;
			case 1:
				appEntry = AppEntry.LEISURE;
				break;
			case 90:
				appEntry = AppEntry.NEW;
				break;
			default:
				break;
			}
		}
		if (appEntry == null) {
			Log.i(TAG, "enry from invalid, set to default");
			appEntry = AppEntry.SEARCH;
		}
		return appEntry;
	}

}
