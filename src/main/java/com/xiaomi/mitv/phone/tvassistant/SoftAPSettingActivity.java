/*
 * Runs a screen that turns a portable hotspot on and off with a switch and shows its name and
 * password. The hotspot SSID, security type and password, and the calls that enable or query it,
 * come from the superclass. Turning the hotspot on records in the shared WifiStateHolder flag
 * whether Wi-Fi was enabled. Turning it off, or finding it unconfigured on resume with Wi-Fi off,
 * calls restoreWifiState, which re-enables Wi-Fi once and clears the flag. A broadcast receiver
 * registered in onCreate and unregistered in onDestroy keeps the switch in step with hotspot state
 * changes made elsewhere.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evlerio.airkan.common.aidl.ParcelDeviceData;
import com.evlerio.phone.remotecontroller.airkan.AirkanClient;
import com.xiaomi.mitv.assistantcommon.VideoMilinkActivity2;
import com.xiaomi.mitv.phone.tvassistant.ui.widget.RCTitleBarV3;
import com.xiaomi.mitv.phone.tvassistant.util.SwitchView;
import com.xiaomi.mitv.phone.tvassistant.util.WifiStateHolder;

import java.util.List;

public class SoftAPSettingActivity extends VideoMilinkActivity2 {

    private static final String TAG = "SoftAPSettingActivity";
	
    private View descriptionView = null;
    private SwitchView switchView = null;
    /**
     * Compared against the superclass's security type; when the two are equal, the hotspot is
     * configured with WPA-PSK key management.
     */
    private static String securityMarker = "{1}";
    
    private AirkanClient.DeviceListListener deviceListListener = new AirkanClient.DeviceListListener() {
        @Override
        public void onDeviceListChanged(List<ParcelDeviceData> deviceList) {
        }
        
    };
    
    /* 接收BC */
    private BroadcastReceiver apStateReceiver = new BroadcastReceiver() {
        
        // Reads the wifi_state extra. A value of 11 turns the switch off, and 13 turns it on only
        // if isSoftApConfigured agrees. A missing extra reads as 14, which matches neither branch,
        // so the switch is left as it was.
        @Override
        public void onReceive(Context context, Intent intent) {
            /* log */
            Log.d(TAG, "receive BC.");
            
            /* check wifi state */
            String action = intent.getAction();
            if ( new String("android.net.wifi.WIFI_AP_STATE_CHANGED").equals(action) ) {
            	Log.w(TAG, "wifi_state : " + intent.getIntExtra("wifi_state", 14));
                
            	if ( 11 == intent.getIntExtra("wifi_state", 14) ) {
                	switchView.setOpen(false);
                } else if ( 13 == intent.getIntExtra("wifi_state", 14) ) {
                	if ( isSoftApConfigured() ) {
                		switchView.setOpen(true);
            		}            		
                }            	
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {  	
    	Log.d(TAG, "==================== onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_softapsetting);
        
        /* UI initialization */
        descriptionView = (View)findViewById(R.id.softap_description_switch);
        switchView = (SwitchView) findViewById(R.id.softap_switch_private);
        switchView.setSetStatusChangeListener(new SwitchView.OnSwitchChangeListener() {
			
			@Override
			public void onSwitchChanged(boolean isOn) {
				if ( isOn ) {
					Log.d(TAG, "SoftAP is on");
					
					/* SoftAP configuration */
					WifiConfiguration cSoftAPConf = new WifiConfiguration();
					cSoftAPConf.SSID = mSoftAPSSID;
					if ( mSoftAPSecType.equals(securityMarker) ) {
						cSoftAPConf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					}
					cSoftAPConf.preSharedKey = mSoftAPPassword;
					
					/* store wifi state */
					boolean flagWifiOn = false;
		            WifiManager wmWifiMngr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		            if (wmWifiMngr != null) {
		            	flagWifiOn = wmWifiMngr.isWifiEnabled();
		            } else {
		            	flagWifiOn = false;
		            }
					
					/* enable SoftAP */
					setSoftApEnabled(cSoftAPConf, true);
					if (true == flagWifiOn) {
						WifiStateHolder.wifiNeedsRestore = true;
					}
				} else {
					Log.d(TAG, "SoftAP is off");
					
					// Disabling passes no configuration; restoreWifiState then turns Wi-Fi back on
					// only if an earlier enable found it on.
					WifiConfiguration cSoftAPConf = null;
					setSoftApEnabled(cSoftAPConf, false);
					restoreWifiState();
				}
			}
		});
        
        /* SoftAP name */
        descriptionView = (View)findViewById(R.id.softap_description_name);
        TextView tvName = (TextView) descriptionView.findViewById(R.id.softap_name_value);
        tvName.setText(mSoftAPSSID);
        
        /* SoftAP password */
        descriptionView = (View)findViewById(R.id.softap_description_password);
        TextView tvPassword = (TextView) descriptionView.findViewById(R.id.softap_password_value);
        tvPassword.setText(mSoftAPPassword);
        
        setDeviceListListener(deviceListListener);
        registerReceiver(apStateReceiver, new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED"));
        
        initTitleBar();
        
        Log.d(TAG, "==================== onCreate done");
    }
   
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// An unconfigured hotspot shows the switch off. If Wi-Fi is also off, the hotspot is
    	// disabled and any pending Wi-Fi restore is carried out.
    	if (isSoftApConfigured() == false) {
            switchView.setOpen(false);
            if (isWifiOn() == false) {
            	setSoftApEnabled(null, false);
                restoreWifiState();
            }
        } else {
        	switchView.setOpen(true);
        }
    }
    
    /**
     * Pairs with the registerReceiver call in onCreate, so the receiver lives exactly as long as
     * the activity.
     */
    @Override
    public void onDestroy() {
    	unregisterReceiver(apStateReceiver);
    	super.onDestroy();
    }
    
    private void initTitleBar(){
        RCTitleBarV3 titleBar = (RCTitleBarV3) findViewById(R.id.titlebar);
        titleBar.setLeftTitleTextViewVisible(true);
        titleBar.setLeftTitle(this.getResources().getString(R.string.softap_setting_title));
        titleBar.setLeftImageViewResId(R.drawable.title_bar_back_selector);
        titleBar.setLeftImageViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleBar.bringToFront();
        Log.i(TAG, "Init titlebar complete!");
    }

    @Override
    protected String getActivityName() {
        return "SoftAPSettingActivity";
    }
    
    @Override
    public boolean isVolumeKeyEnabled() {
        return true;
    }
    
    private boolean isWifiOn() {
    	boolean flagResult = false;
    	
        WifiManager wmWifiMngr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wmWifiMngr == null) {
        	flagResult = false;
            Log.e(TAG, "Fail to assign wifi manager.");
        } else {
        	flagResult = wmWifiMngr.isWifiEnabled();
        }
        
        return flagResult;
    }
    
    /**
     * Clears the shared flag before turning Wi-Fi on, so repeated calls enable it at most once for
     * each recorded enable.
     */
    private void restoreWifiState() {
        if (WifiStateHolder.wifiNeedsRestore == true) {
            WifiStateHolder.wifiNeedsRestore = false;
            
            WifiManager wmWifiMngr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wmWifiMngr == null) {
                Log.e(TAG, "Fail to assign wifi manager.");
            } else {                
                wmWifiMngr.setWifiEnabled(true);
            }
        }
    }
}
