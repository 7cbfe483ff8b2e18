/*
 * Runs a test screen with three buttons: the first shows and the second hides the inherited bottom
 * floating bar, and the third logs whether isDeviceConnected reports a connected device.
 * setContentView must run before the findViewById lookups, which take their ids from the
 * assistantcommon resources.
 */
package com.xiaomi.mitv.phone.tvassistant;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.xiaomi.mitv.assistantcommon.CheckConnectingMilinkActivity;

public class TestBottomBarActivity extends CheckConnectingMilinkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.xiaomi.mitv.assistantcommon.R.layout.activity_test_bottombar);
        Button button1 = (Button)this.findViewById(com.xiaomi.mitv.assistantcommon.R.id.test_bottom_button_1);
        Button button2 = (Button)this.findViewById(com.xiaomi.mitv.assistantcommon.R.id.test_bottom_button_2);
        Button button3 = (Button)this.findViewById(com.xiaomi.mitv.assistantcommon.R.id.test_bottom_button_3);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestBottomBarActivity.this.showBottomFloatingBar();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TestBottomBarActivity.this.hideBottomFloatingBar();
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(TestBottomBarActivity.this.isDeviceConnected()){
                    Log.e("TestBottomBarActivity", "Conected!");
                }else {
                    Log.e("TestBottomBarActivity", "Not Conected!");
                }
            }
        });
    }

    /**
     * Returns the fixed name this activity supplies through the superclass hook.
     */
    @Override
    protected String getActivityName() {
        return "TestBottomBarActivity";
    }
}
