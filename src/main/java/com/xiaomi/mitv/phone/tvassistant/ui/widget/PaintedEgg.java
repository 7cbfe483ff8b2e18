package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * 彩蛋：在设置页连续检查更新三次后打开，显示开发团队的话。
 */
public class PaintedEgg extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setId(R.id.painted_egg_text);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.painted_egg_text);
        setContentView(text);
    }
}
