package com.xiaomi.mitv.phone.tvassistant.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xiaomi.mitv.phone.tvassistant.R;

/**
 * The pad-mode popup of the remote: touch, mouse, track pad, key pad, or the game pad.
 */
public class PadModeWindow extends PopupWindow {

    public enum PadMode {
        TOUCH(R.string.pad_mode_touch), MOUSE(R.string.pad_mode_mouse), TRACKPAD(R.string.pad_mode_trackpad),
        KEY(R.string.pad_mode_key), GAMEPAD(R.string.pad_mode_gamepad);

        final int label;

        PadMode(int label) {
            this.label = label;
        }

        /** The mode stored under this name; TOUCH for an unknown or missing name. */
        public static PadMode fromValue(String name) {
            for (PadMode mode : values()) {
                if (mode.name().equals(name)) {
                    return mode;
                }
            }
            return TOUCH;
        }
    }

    public interface PadModeListener {
        void onPadModeSelected(PadMode mode);
    }

    private final LinearLayout content;
    private PadModeListener listener;

    public PadModeWindow(Activity activity) {
        super(new LinearLayout(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setId(R.id.pad_mode_window);
        for (final PadMode mode : PadMode.values()) {
            TextView item = new TextView(activity);
            item.setText(mode.label);
            item.setTag(mode);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPadModeSelected(mode);
                    }
                }
            });
            content.addView(item);
        }
        setBackgroundDrawable(new ColorDrawable(0xf25b6274));
    }

    public void setListener(PadModeListener listener) {
        this.listener = listener;
    }

    /** Marks the selected mode. */
    public void setMode(PadMode mode) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View item = content.getChildAt(i);
            item.setSelected(item.getTag() == mode);
        }
    }
}
