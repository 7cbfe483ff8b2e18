package com.xiaomi.mitv.phone.remotecontroller.common.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * A spinner with a text on its back; inverse shows the text side.
 */
public class LoadingView extends TextBackPairView {
    private ProgressBar progressBar;

    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getFrontView() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
        }
        return progressBar;
    }

    public void setInverse(boolean inverse) {
        showSide(inverse);
    }
}
