/*
 * Shows a full-width popup at the bottom of the host activity that mirrors the TV's text input
 * session. Once registerListener has been called, the RemoteControlManager drives it through
 * onImeInput, onImeCompose and onImeStop; onImeInput shows a blank blur popup and then this popup
 * and starts listening. Local edits are forwarded with sendImeInput, and a confirm sends
 * sendImeCompose and dismisses. The mListening and mTvChanged flags decide which text changes go
 * to the TV, with mTvChanged keeping text that came from the TV from being echoed back. Dismissing
 * closes both popups, stops listening and tells the VisibilityListener.
 */
package com.xiaomi.mitv.phone.remotecontroller.ui.remoteinput;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evlerio.airkan.common.Logger;
import com.evlerio.remotecontroller.phone.connection.RemoteControlManager;
import com.fenrerex.assistant.tools.R;
import com.xiaomi.mitv.phone.remotecontroller.MilinkActivity;
import com.xiaomi.mitv.phone.remotecontroller.common.statistics.StatisticsManager;
import com.xiaomi.mitv.phone.remotecontroller.input.InputView;
import com.xiaomi.mitv.phone.remotecontroller.input.RcInputManager;
import com.xiaomi.mitv.phone.remotecontroller.input.VoiceInputManager;
import com.xiaomi.mitv.phone.remotecontroller.settings.RcSettings;

/**
 * RemoteInputPopup is a popup on bottom after watching action.Host the
 * inputView.
 */

public class RemoteInputPopup extends PopupWindow implements
        RemoteControlManager.ImeControlListener {

    private static final String TAG = "RemoteInputPopup";

    /**
     * Second, content-less popup shown right before this one and closed in dismiss(); its height
     * comes from remote_input_flur_popup_height.
     */
    private PopupWindow mBlurPopup;
    private InputView mInputView;
    private Activity mHostActivity;
    private RemoteControlManager mRemoteControl;
    /**
     * True from an accepted onImeInput until stopListening; while false, text changes are dropped
     * and confirms do nothing.
     */
    private boolean mListening = false;
    /**
     * Set whenever the text was just written from the TV, so the next onTextChanged is skipped
     * instead of being sent back.
     */
    private boolean mTvChanged = true;
    private StatisticsManager mStatisticsCallback;
    private VisibilityListener mVisibilityListener;

    /**
     * In order to know the popup visibility, you need to implement a callback
     * Implement this interface to register and
     * {@link #setVisibilityListener(VisibilityListener)}
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visibility);
    }

    /**
     * smartPopup selects the input view and height: false gives VoiceInputManager with
     * remote_input_popup_height, true gives RcInputManager with remote_input_popup_height_v2.
     */
    public RemoteInputPopup(final MilinkActivity context, boolean smartPopup) {
        mRemoteControl = context.getConnection();
        mHostActivity = context;
        int popHeight;
        if (!smartPopup) {
              mInputView = new VoiceInputManager(context);
              popHeight = (int) mHostActivity.getResources()
                    .getDimension(R.dimen.remote_input_popup_height);
        } else {
            //smart input
            mInputView = new RcInputManager(context);
            popHeight = (int) mHostActivity.getResources()
                    .getDimension(R.dimen.remote_input_popup_height_v2);
        }
        this.setContentView(mInputView.getView());

        mStatisticsCallback = context.getStatisticsManager();

        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(popHeight);
        this.setAnimationStyle(com.xiaomi.mitv.phone.tvassistant.R.style.remote_input_popup_anim_style);
        this.setFocusable(true);
        // A background drawable is set because PopupWindow relies on one to close on outside
        // touches and the back key.
        this.setBackgroundDrawable(new BitmapDrawable());

        // Also creates mBlurPopup, which dismiss() and onImeInput use, so it must run in the
        // constructor.
        setupListeners();
    }

    /**
     * Register listener if RemoteInputPopup has been instantiated.
     */
    public void registerListener() {
        // Until this is called, TV input events never reach onImeInput and the popup is never
        // shown.
        mRemoteControl.setImeListener(this);
    }

    /**
     * Unregister listener.
     */
    public void unregisterListener() {
        // Only stops further events; mListening and the popup's visibility are left as they are.
        mRemoteControl.setImeListener(null);
    }

    // init blur popup
    private void initBlurPopup() {
        // An empty TextView is enough because the blur popup only takes up space at the bottom of
        // the screen.
        TextView myEmptyContent5 = new TextView(mHostActivity);
        mBlurPopup = new PopupWindow(myEmptyContent5);
        mBlurPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        int blurHeight = (int) mHostActivity.getResources().getDimension(
                R.dimen.remote_input_flur_popup_height);
        mBlurPopup.setHeight(blurHeight);
        mBlurPopup.setAnimationStyle(com.xiaomi.mitv.phone.tvassistant.R.style.remote_input_popup_anim_style);
    }

    // set listeners
    private void setupListeners() {
        // refresh blur
        initBlurPopup();
        // set input keylistener
        mInputView.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                Logger.info(TAG, "keyCode :" + keyCode);
                // Returning false only logs the key and leaves it to the view's normal handling.
                return false;
            }
        });

        // Starts hidden; onImeInput shows the view when the TV opens an input session.
        mInputView.hide(false);
        mInputView.setTextListener(new InputView.TextListener() {
            @Override
            public void onTextChanged(String str) {
                if (!mListening) {
                    Logger.info(TAG, "listen not start,quit send change to tv");
                    return;
                }

                // text set by the tv is not sent back to it
                if (mTvChanged) {
                    // Only the first change after a TV update is skipped, so the user's later
                    // edits are sent normally.
                    mTvChanged = false;

                    if (str != null) {
                        int index = str.length();
                        // Puts the cursor after the TV-supplied text, e.g. "abc" places it at
                        // index 3.
                        mInputView.setSelection(index);
                    }
                    Logger.info(TAG, "come from remote,quit send change to tv:");
                } else {
                    // Sends the whole current text on every edit, not just the changed part.
                    mRemoteControl.sendImeInput(mInputView.getInputText());
                    Logger.info(TAG, "send mString");
                }
            }
        });

        mInputView.setConfirmListener(new InputView.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The statistics count runs even when onConfirmAction did nothing because
                // listening had stopped.
                onConfirmAction();
                if (mStatisticsCallback != null) {
                    mStatisticsCallback.countRcime();
                }
            }
        });

        mInputView.setEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Logger.info(TAG, "onEditorAction,actionid :" + actionId);
                // Confirms on the Done action or on any key-down event that reaches this listener,
                // such as Enter.
                if (actionId == EditorInfo.IME_ACTION_DONE //from ime
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) { // from key enter
                    onConfirmAction();
                    if(mStatisticsCallback!=null){
                        mStatisticsCallback.countRcime();
                    }
                }
                // Always returns true, so the editor action is consumed even when no confirm
                // happens.
                return true;
            }
        });
    }

    // confim action,send compose text
    private void onConfirmAction() {
        Logger.info(TAG, "on confirm action,imelistening :" + mListening);
        // Outside a session a confirm is ignored and the popup stays open.
        if (mListening) {
            mRemoteControl.sendImeCompose(mInputView.getInputText());

            dismiss();
        }
    }

    /**
     * Stop listening.
     */
    public void stopListening() {
        // The guard makes repeated calls harmless; clearing the text leaves the next session
        // starting from what onImeInput supplies.
        if (mListening) {
            mListening = false;
            mInputView.hide();
            mInputView.setInputText("");
        }
    }

    @Override
    public void dismiss() {
        // The order is: close both popups, stop listening, then notify, so the listener sees
        // listening already stopped.
        super.dismiss();
        mBlurPopup.dismiss();
        stopListening();
        if (mVisibilityListener != null) {
            mVisibilityListener.onVisibilityChanged(false);
        }
    }

    @Override
    public void onImeInput(String initText) {
        // When input is turned off in the app's settings, the TV is told to stop and nothing is
        // shown.
        if (!RcSettings.isImeEnabled(mHostActivity)) {
            mRemoteControl.sendImeStop();
        } else {
            mRemoteControl.sendImeStart();
            // Both flags are set before setInputText, so if that call fires onTextChanged, the
            // change passes the listening check but is not echoed back to the TV.
            mTvChanged = true;
            mListening = true;
            mInputView.setInputText(initText);
            mInputView.show();
            // The blur popup is shown first and then this one, both anchored to the bottom left of
            // the decor view with no offset.
            mBlurPopup.showAtLocation(mHostActivity.getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            showAtLocation(mHostActivity.getWindow().getDecorView(),
                    Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            if (mVisibilityListener != null) {
                mVisibilityListener.onVisibilityChanged(true);
            }
        }
    }

    @Override
    public void onImeStop() {
        Logger.info(TAG, "tv release ime");
        // Ending on the TV's side goes through dismiss(), so listening stops and the visibility
        // listener hears false.
        dismiss();
    }

    @Override
    public void onImeCompose(String text) {
        // Marks the following text change as coming from the TV so onTextChanged does not resend
        // it.
        mTvChanged = true;
        mInputView.setInputText(text);
    }

    /**
     * Set VisibilityListener.
     */
    public void setVisibilityListener(VisibilityListener listener) {
        mVisibilityListener = listener;
    }
}
