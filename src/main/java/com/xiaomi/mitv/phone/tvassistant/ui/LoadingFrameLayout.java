/*
 * Abstract FrameLayout that records whether loading is active and passes start and stop requests
 * on to the loading view that a subclass supplies through getLoadingView.
 */
package com.xiaomi.mitv.phone.tvassistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.xiaomi.mitv.phone.remotecontroller.ui.LoadingBaseView;

public abstract class LoadingFrameLayout extends FrameLayout{
    private boolean loading = false;

    /**
     * Called again on every start and stop request and may return null, so the subclass must
     * return the same view each time.
     */
    public abstract LoadingBaseView getLoadingView();

    public LoadingFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void startLoading(){
        // A repeated call in the same state is ignored. The flag changes only when a loading view
        // exists, so with a null view the call does nothing and can be retried later.
        if (!loading) {
            if(getLoadingView()!=null)
            {
                loading = true;
                getLoadingView().stopLoading();
            }

        }
    }

    public void stopLoading(){
        if (loading) {
            if(getLoadingView()!=null)
            {
                loading = false;
                getLoadingView().startLoading();
            }
        }
    }
}
