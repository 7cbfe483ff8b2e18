/*
 * Runs a four-page wizard that hands the phone's current Wi-Fi name and a typed password to
 * WifiFastLinkSender and waits for a new device to show up. The pages are intro, password, waiting
 * and failure, stored in pageViews by the same index as pageIndex, so back navigation steps to the
 * previous stored view. Pressing next or retry takes a device-count baseline, starts a 240-second
 * timer, starts a background send thread and shows the waiting page, which arms waitingForDevice
 * after 5 seconds. The first of deviceListener and the timer to act under the deviceList lock
 * clears the flag; a larger device list opens the device scan screen, while the timeout shows the
 * failure page.
 */
package com.xiaomi.mitv.phone.tvassistant.fastlink;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlerio.airkan.common.AirkanException;
import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.R;
import com.xiaomi.mitv.phone.tvassistant.ScanningDeviceActivityV42;
import com.xiaomi.mitv.phone.tvassistant.ui.PageSwitchWidget;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WifiSettingActivity extends VideoMilinkActivity2 {

  private final String TAG = "WifiSettingActivity";
  private WifiFastLinkSender fastLinkSender;
  private PageSwitchWidget pageSwitch;
  private int pageIndex = 0;
  /**
   * Indexed by pageIndex: 0 intro, 1 password, 2 waiting, 3 failure.
   */
  private View[] pageViews = new View[4];
  /**
   * Holds the largest device list seen so far and also serves as the lock guarding
   * waitingForDevice.
   */
  private List<ParcelDeviceData> deviceList = new ArrayList<ParcelDeviceData>();

  /**
   * True only between the waiting page's 5-second delay and the first of back, a new device, the
   * timeout or a new password page.
   */
  private boolean waitingForDevice = false;
  /**
   * 240000 ms is four minutes.
   */
  private final int timeoutMillis = 240_000;
  private Thread connectThread;
  private EditText passwordEdit;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "==================== onCreate");
    super.onCreate(savedInstanceState);
    setContentView(R.layout.acitivity_fastlink_wifisetting);
    fastLinkSender = new WifiFastLinkSender(this);

    pageSwitch = (PageSwitchWidget) findViewById(R.id.fastlink_wifisetting_Page);
    pageSwitch.setInitialPage(createFirstPage());

    setDeviceListListener(deviceListener);

    initTitleBar();
    Log.d(TAG, "==================== onCreate done");
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    // Stops and joins any running send thread first, so its added networks are removed before
    // leaving the page.
    stopConnectThread();
    synchronized (deviceList) {
      waitingForDevice = false;
      if (timer != null) {
        timer.cancel();
      }
    }
    if (pageIndex > 0) {
      pageIndex--;
      pageSwitch.switchToPage(pageViews[pageIndex], false, null);
    } else {
      super.onBackPressed();
    }
  }

  private View createFirstPage() {
    View page = LayoutInflater.from(this).inflate(R.layout.page_fastlink_1, null);
    pageViews[0] = page;
    TextView description = (TextView) page.findViewById(R.id.fastlink_wifisetting_description);
    TextView nextButton = (TextView) page.findViewById(R.id.fastlink_wifisetting_next);
    ImageView icon = (ImageView) page.findViewById(R.id.fastlink_wifisetting_icon);
    if (isWifiConnected()) {
      showWifiContent(description, nextButton, icon);
    } else {
      showNoWifiContent(description, nextButton, icon);
    }

    // The same handler moves to the password page whether or not Wi-Fi is connected.
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pageSwitch.switchToPage(createPasswordPage(), true, null);
        pageIndex++;
      }
    });

    return page;
  }

  private View createPasswordPage() {
    View page = LayoutInflater.from(this).inflate(R.layout.page_fastlink_2, null);
    pageViews[1] = page;

    TextView passwordTitle = (TextView) page.findViewById(R.id.fastlink_wifisetting_password_title);
    // getWifiSsid returns the name as WifiInfo reports it, which can include surrounding quotes.
    passwordTitle.setText(String.format(getResources().getString(R.string.fastlink_wifisetting_wifi_password), getWifiSsid()));

    passwordEdit = (EditText) page.findViewById(R.id.fastlink_wifisetting_password_edit);
    ImageView showPassword =
        (ImageView) page.findViewById(R.id.fastlink_wifisetting_password_show);
    showPassword.setOnClickListener(new View.OnClickListener() {
      private boolean mode = false;

      @Override
      public void onClick(View v) {
        mode = !mode;
        if (mode) {
          passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
          passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        passwordEdit.postInvalidate();

        CharSequence text = passwordEdit.getText();

        // Keep the cursor at the end after switching the transformation
        if (text instanceof Spannable) {
          Spannable spanText = (Spannable) text;
          Selection.setSelection(spanText, text.length());
        }
        v.setActivated(mode);
      }
    });

    TextView nextButton = (TextView) page.findViewById(R.id.fastlink_wifisetting_next);
    nextButton.setOnClickListener(retryClickListener);
    // Disarms the wait, so a device-list change seen on the password page only updates the
    // baseline.
    waitingForDevice = false;
    return page;
  }

  private View createWaitingPage() {
    View page = LayoutInflater.from(this).inflate(R.layout.page_fastlink_3, null);
    pageViews[2] = page;
    // For the first 5 seconds a growing device list only raises the baseline in deviceListener
    // rather than counting as a found device.
    page.postDelayed(new Runnable() {
      @Override
      public void run() {
        waitingForDevice = true;
      }
    }, 5000);
    return page;
  }

  private View createFailPage() {
    View page = LayoutInflater.from(this).inflate(R.layout.page_fastlink_4, null);
    TextView passButton = (TextView) page.findViewById(R.id.fastlink_fail_retry_pass);
    passButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Builds a fresh password page and stores it in pageViews[1], replacing the earlier one,
        // so retry reads this page's field.
        pageSwitch.switchToPage(createPasswordPage(), false, null);
        pageIndex = 1;
      }
    });
    TextView connectButton = (TextView) page.findViewById(R.id.fastlink_fail_retry_connect);
    // Retrying the connection reuses the password typed on the most recent password page.
    connectButton.setOnClickListener(retryClickListener);
    pageViews[3] = page;

    return page;
  }

  private void initTitleBar() {
    RCTitleBarV3 title = (RCTitleBarV3) findViewById(R.id.titlebar);
    title.setLeftTitleTextViewVisible(true);
    title.setLeftTitle(getResources().getString(R.string.fastlink_wifisetting_title));
    title.setLeftImageViewResId(R.drawable.title_bar_back_selector);
    title.setLeftImageViewOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    title.bringToFront();
    Log.i(TAG, "Init titlebar complete!");
  }

  @Override
  public boolean isVolumeKeyEnabled() {
    return true;
  }

  private void showNoWifiContent(TextView description, TextView button, ImageView imageView) {
    imageView.setImageResource(R.drawable.wifi_setting_no_wifi);
    description.setText(getResources().getString(R.string.fastlink_wifisetting_description_nowifi));
    button.setText(getResources().getString(R.string.fastlink_wifisetting_use_hotspot));
  }

  private void showWifiContent(TextView description, TextView button, ImageView imageView) {
    imageView.setImageResource(R.drawable.wifi_setting_send);
    description.setText(String.format(
        getResources().getString(R.string.fastlink_wifisetting_description), getWifiSsid()));
    button.setText(getResources().getString(R.string.fastlink_wifisetting_next));
  }

  @Override
  protected String getActivityName() {
    return TAG;
  }

  private boolean isWifiConnected() {
    ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    if (networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      return true;
    }
    return false;
  }

  /**
   * WifiInfo.getSSID wraps UTF-8 names in double quotes, which callers strip before sending.
   */
  private String getWifiSsid() {
    WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
    WifiInfo wifiinfo = wifiManager.getConnectionInfo();
    String wifiSsid = wifiinfo.getSSID();
    return wifiSsid;
  }

  /**
   * Joining waits for sendPackets to leave its scan loop and remove the networks it added; the
   * cancelled flag stays set until the next send.
   */
  private void stopConnectThread() {
    if (connectThread != null && connectThread.isAlive()) {
      fastLinkSender.cancel();
      try {
        connectThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private View.OnClickListener retryClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ArrayList<ParcelDeviceData> tempDeviceList = new ArrayList<ParcelDeviceData>();
      try {
        // The baseline only ever grows, so a device that was already listed is not later taken for
        // a new one.
        getDeviceManager().queryDevices(tempDeviceList);
        synchronized (deviceList) {
          if (tempDeviceList.size() > deviceList.size()) {
            deviceList.clear();
            deviceList.addAll(tempDeviceList);
          }
        }
      } catch (AirkanException e) {
        // A failed query still proceeds with the send, keeping the previous baseline.
        e.printStackTrace();
      }
      // The timer starts before the waiting page arms the flag, so cancelDeviceTimeout always
      // finds a timer when deviceListener calls it.
      startDeviceTimeout();
      connectWithPassword(passwordEdit.getText().toString());
      Log.i(TAG, "Password length " + passwordEdit.getText().length());
      pageSwitch.switchToPage(createWaitingPage(), true, null);
      pageIndex = 2;
    }
  };

  /**
   * Runs on its own thread because sendWifiInfo sleeps for seconds per packet; an empty password
   * is sent as a single space with the "NOP" flag, otherwise with "WPA".
   */
  private void connectWithPassword(final String password) {
    stopConnectThread();
    connectThread = new Thread() {
      @Override
      public void run() {
        Log.i(TAG, "Password length " + (password == null ? 0 : password.length()) + " wifiname " + getWifiSsid());
        if (password == null || password.isEmpty()) {
          fastLinkSender.sendWifiInfo(getWifiSsid().replace("\"", ""), " ", "NOP");
        } else {
          fastLinkSender.sendWifiInfo(getWifiSsid().replace("\"", ""), password, "WPA");
        }
      }
    };
    connectThread.start();
  }

  private Timer timer;

  // Shows the failure page if no new device appeared before the timeout
  private void startDeviceTimeout() {
    timer = new Timer();
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        // The check and clear happen under the same lock as deviceListener, so only one of failure
        // and success wins.
        synchronized (deviceList) {
          if (waitingForDevice) {
            waitingForDevice = false;
            WifiSettingActivity.this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                pageSwitch.switchToPage(createFailPage(), true, null);
                pageIndex = 3;
              }
            });
          }
        }

      }
    };
    timer.schedule(task, timeoutMillis);
  }

  private void cancelDeviceTimeout() {
    timer.cancel();
  }

  private AirkanClient.DeviceListListener deviceListener = new AirkanClient.DeviceListListener() {
    @Override
    public void onDeviceListChanged(List<ParcelDeviceData> deviceList2) {
      synchronized (deviceList) {
        if (waitingForDevice && deviceList2.size() > deviceList.size()) {
          Log.i(TAG, "Find new Device");
          waitingForDevice = false;
          cancelDeviceTimeout();
          fastLinkSender.cancel();
          Intent intent = new Intent(WifiSettingActivity.this, ScanningDeviceActivityV42.class);
          intent.putExtra("ShowAllDevice", true);
          startActivity(intent);
          finish();
        } else if (deviceList2.size() > deviceList.size()) {
          deviceList.clear();
          deviceList.addAll(deviceList2);
        }
      }

    }

  };
}
